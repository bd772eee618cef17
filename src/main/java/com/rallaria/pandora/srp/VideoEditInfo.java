/*
 * Holds the parameters of one video edit job and fills them from a JSON object. The constructor
 * sets the event ID and source path, then fromJson overlays the optional speed, music, header and
 * tail values and reads the required timestamp list into tss. Source and destination paths from
 * the JSON are honoured only when eventID is not -1. Any parse error is logged and stops fromJson,
 * leaving fields set before the failure in place.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEditInfo {
  public static final String EDIT_PARAM_SOURCE_VIDEO = "srcVideo";
  public static final String EDIT_PARAM_DESTINATION_VIDEO = "destVideo";
  public static final String EDIT_PARAM_TIMESTAMPS = "timestamps";
  public static final String EDIT_PARAM_HEADER = "header";
  public static final String EDIT_PARAM_TAIL = "tail";
  public static final String EDIT_PARAM_SPEED = "speed";
  public static final String EDIT_PARAM_BGM_FILE_PATH = "bgmFilePath";

  public Timestamp[] tss;
  public float speed;
  public String bgmFilePath;
  public String header;
  public String tail;

  public int eventID;
  public String srcVideo;
  public String destVideo;

  /**
   * Starts destVideo as an empty string, so later code sees "" rather than null when the JSON
   * gives no destination.
   */
  public VideoEditInfo(int eventID, String srcVideoPath) {
    this.srcVideo = srcVideoPath;
    this.eventID = eventID;
    destVideo = "";
  }

  public void fromJson(JSONObject info) {
    try {
      if (info.has(EDIT_PARAM_SPEED)) {
        speed = (float) info.getDouble(EDIT_PARAM_SPEED);
      }
      if (info.has(EDIT_PARAM_BGM_FILE_PATH)) {
        bgmFilePath = info.getString(EDIT_PARAM_BGM_FILE_PATH);
      }
      if (info.has(EDIT_PARAM_HEADER)) {
        header = info.getString(EDIT_PARAM_HEADER);
      }
      if (info.has(EDIT_PARAM_TAIL)) {
        tail = info.getString(EDIT_PARAM_TAIL);
      }
      // An eventID of -1 keeps the constructor's source path and the empty destination, whatever
      // the JSON contains.
      if (eventID != -1 && info.has(EDIT_PARAM_SOURCE_VIDEO)) {
        srcVideo = info.getString(EDIT_PARAM_SOURCE_VIDEO);
      }
      if (eventID != -1 && info.has(EDIT_PARAM_DESTINATION_VIDEO)) {
        destVideo = info.getString(EDIT_PARAM_DESTINATION_VIDEO);
        try {
          // Creates the destination file ahead of time, plus any missing parent directories, but
          // only for a path with a parent. A failure here is logged and parsing carries on with
          // the timestamps.
          if (destVideo != null && !destVideo.isEmpty()) {
            File destFile = new File(destVideo);
            if (!destFile.exists()) {
              File parentFile = destFile.getParentFile();
              if (parentFile != null) {
                if (!parentFile.exists()) {
                  parentFile.mkdirs();
                }
                destFile.createNewFile();
              }
            }
          }
        } catch (Exception e) {
          LogUtil.e("PSR VideoEditInfo", e.getMessage());
        }
      }

      // The timestamps array is required, because getJSONArray throws when the key is missing. The
      // outer catch then leaves tss as it was before the call.
      JSONArray tsArray = info.getJSONArray(EDIT_PARAM_TIMESTAMPS);

      tss  = new Timestamp[tsArray.length()];

      // Each element must be an object with long "start" and "end". For example,
      // [{"start":1000,"end":5000}] gives one Timestamp from 1000 to 5000. If a later element
      // fails, tss has already been replaced, and the entries it did not reach stay null.
      for ( int i = 0; i < tsArray.length(); ++i) {
        tss[i] = new Timestamp();
        tss[i].startTime = tsArray.getJSONObject(i).getLong("start");
        tss[i].endTime = tsArray.getJSONObject(i).getLong("end");
      }
    } catch (Exception e) {
      LogUtil.e("PSR VideoEditInfo", e.getMessage());
    }
  }
}
