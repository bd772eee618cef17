/*
 * Describes a finished screen recording and serializes it to JSON through toJsonObject.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录屏结束后，录屏产生的录屏文件
 */
public class VideoInfo {
  // 视频类型
  public int type;
  public String albumVideoPath;// 视频保存到相册之后的视频路径
  public String localVideoPath;// 视频保存到本地视频路径
  // 视频真正的时间戳
  public Timestamp[] trueTimeStamp;
  // 视频原始的时间戳
  public Timestamp[] originalTimeStamp;
  // 视频的md5
  public String md5;
  // 视频封面
  public String cover;
  // 视频文件大小
  public long size;
  // 视频时长
  public long duration;
  // 视频宽
  public int videoWidth;
  // 视频高
  public int videoHeight;
  // 序列化成json,备用
  public String extraJson;

  /**
   * 将VideoInfo序列化为json对象
   */
  public JSONObject toJsonObject() {
    // Writes the scalar fields under their own names. Under org.json, a null string field produces
    // no key at all.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("type", type);
      jsonObject.put("albumVideoPath", albumVideoPath);
      jsonObject.put("localVideoPath", localVideoPath);
      jsonObject.put("md5", md5);
      jsonObject.put("cover", cover);
      jsonObject.put("duration", duration);
      jsonObject.put("size", size);
      jsonObject.put("videoWidth", videoWidth);
      jsonObject.put("videoHeight", videoHeight);

      // Both timestamp lists are written only when trueTimeStamp is non-null. They are walked by
      // the same index, so originalTimeStamp must be at least as long as trueTimeStamp. If the
      // loop throws, neither array is added, and the partly filled object is still returned.
      JSONArray trueTimeStampJson = new JSONArray();
      JSONArray originalTimeStampJson = new JSONArray();
      if (trueTimeStamp != null) {
        for (int i = 0; i < trueTimeStamp.length; ++i) {
          trueTimeStampJson.put(trueTimeStamp[i].toJsonObject());
          originalTimeStampJson.put(originalTimeStamp[i].toJsonObject());
        }
        jsonObject.put("trueTimeStamp", trueTimeStampJson);
        jsonObject.put("originalTimeStamp", originalTimeStampJson);
      }
    } catch (Exception e) {
      LogUtil.e("VideoInfo", e.getMessage());
    }
    return jsonObject;
  }
}
