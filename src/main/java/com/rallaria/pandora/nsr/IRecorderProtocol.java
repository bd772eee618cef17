package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.VideoEditInfo;
import com.rallaria.pandora.srp.VideoInfo;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.GalleryUtils;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.SecurityUtil;
import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IRecorderProtocol {
    private static final String TAG = "PSR IRecorderProtocol";

    /**
     * Segments whose end minus start is below this limit become null slots in the timestamps array
     * rather than being removed, so slot indices still line up with the input segments.
     */
    private static final long DEFAULT_MIN_TIME = 3000L; //default 3s

    /**
     * Fallback for both cover width and cover height when UserSettings has no value; covers are
     * only ever scaled down toward these bounds.
     */
    private static final int DEFAULT_COVER_SIZE = 200;

    /**
     * Bytes read from each of two places in a file for the fingerprint; the read buffer is twice
     * this, 512 bytes.
     */
    private static final int DEFAULT_ENCRYPT_LENGTH = 256;

    protected static int mRecordType;

    protected OnRecordListener mSRListener;

    protected long mTraceBegin = 0;


    /**
     * Filled by executeNativeGenerate with one entry per edit info in input order, read by
     * handleTimeArray, and set back to null only once handleTimeArray has matched and reported it.
     */
    protected VideoCutAudioInfo[] mVideoCutAudioInfoArray;

    /**
     * Together with mVideoWidth, copied into each VideoInfo built by createOneVideoInfo.
     */
    protected int mVideoHeight;

    protected int mVideoWidth;

    /**
     * mAct is used for the content resolver and permission checks, so this must run before
     * createThumbnail, getVideoChanceToMD5 or scanSavedMediaFile.
     */
    public void initRecordEnv(Activity activity) {
        mAct = activity;
    }

    /**
     * Default source path for each VideoEditInfo built in generateMomentVideo; it is set to null
     * once VideoCutMerge returns without throwing.
     */
    protected String mVideoPathTmp; //video path temp


    protected static final int REQUEST_CODE_SCREEN_CAPTURE = 111;

    protected MediaProjection mMediaProjection;

    protected VirtualDisplay mDisplay;

    protected Activity mAct;

    protected Activity mGameAct;

    public IRecorderProtocol() {
    }

    /**
     * Stores the activity only in mGameAct; mAct, which the media helpers use, stays null until
     * initRecordEnv is called.
     */
    public IRecorderProtocol(Activity activity) {
        mGameAct = activity;
    }

    public void startRecord() {
    }

    public void stopServiceIfNeed() {

    }

    public abstract void prepareRecordEnv(int type);

    public abstract void pauseRecord();

    public abstract void resumeRecord();

    public abstract void stopRecord();

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * native generator video cut
     *
     * @param videoEditInfoList list
     * @param headerVideoPath   header path
     * @param tailVideoPath     tail path
     */
    private void executeNativeGenerate(List<VideoEditInfo> videoEditInfoList, String headerVideoPath, String tailVideoPath) {
        // The array size follows the input list, and entry i always describes edit info i.
        mVideoCutAudioInfoArray = new VideoCutAudioInfo[videoEditInfoList.size()];

        // The first entry is kept for picking the event id if anything below fails. An empty list
        // throws here, outside the try, but generateMomentVideo never passes one.
        VideoEditInfo tmpInfo = videoEditInfoList.get(0);

        try {
            for (int i = 0; i < videoEditInfoList.size(); i++) {
                VideoEditInfo info = videoEditInfoList.get(i);
                mVideoCutAudioInfoArray[i] = new VideoCutAudioInfo();

                String tmpDestVideoPath = info.destVideo;
                // The given destination is reused only when the event id is not -1, the path is
                // non-empty and the file exists; otherwise PathUtil makes a new path from the
                // index. Example: event 7 with a destVideo that is missing on disk gets a
                // generated path. A null destVideo throws here and is reported through the catch
                // below.
                if (info.eventID != -1 && !tmpDestVideoPath.isEmpty()) {
                    //fall back to a new path when the given file is missing
                    File tmpFile = new File(tmpDestVideoPath);
                    if (!tmpFile.exists()) {
                        tmpDestVideoPath = PathUtil.createVideoFilePath(i, 5);
                    }
                } else {
                    tmpDestVideoPath = PathUtil.createVideoFilePath(i, 5);
                }

                mVideoCutAudioInfoArray[i].eventID = info.eventID;
                mVideoCutAudioInfoArray[i].tailVideoPath = tailVideoPath;
                mVideoCutAudioInfoArray[i].speed = info.speed;
                mVideoCutAudioInfoArray[i].headerVideoPath = headerVideoPath;
                mVideoCutAudioInfoArray[i].srcVideoPath = info.srcVideo;
                mVideoCutAudioInfoArray[i].destVideoPath = tmpDestVideoPath;
                mVideoCutAudioInfoArray[i].srcAudioFilePath = info.bgmFilePath;

                // Keeps the length of the input segments. Example: segments 0 to 2000 and 5000 to
                // 9000 give [null, 5000 to 9000], because 2000 is under the 3000 limit.
                mVideoCutAudioInfoArray[i].timestamps = new Timestamp[info.tss.length];
                for (int j = 0; j < info.tss.length; j++) {
                    if (info.tss[j].endTime - info.tss[j].startTime >= DEFAULT_MIN_TIME) {
                        mVideoCutAudioInfoArray[i].timestamps[j] = new Timestamp();
                        mVideoCutAudioInfoArray[i].timestamps[j].startTime = info.tss[j].startTime;
                        mVideoCutAudioInfoArray[i].timestamps[j].endTime = info.tss[j].endTime;
                    } else {
                        LogUtil.e(TAG, "timestamp filtered by the limit of 3000");
                    }
                }
            }

            // The array stays in mVideoCutAudioInfoArray after this call, so handleTimeArray can
            // match rows of times to it by index.
            MMCodecSdk.getInstance().VideoCutMerge(mVideoCutAudioInfoArray);

            mVideoPathTmp = null;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            // Failures are reported with code -911 under the first entry's event id, or under 3
            // when that id is -1.
            int id;
            if (tmpInfo != null && tmpInfo.eventID != -1) {
                id = tmpInfo.eventID;
            } else {
                id = 3;
            }

            mSRListener.onRecordResult(id, -911, e.getMessage());
        }
    }

    /**
     * @param eventID id
     * @param jsonStr edit info
     */
    public void generateMomentVideo(int eventID, String jsonStr) {
        // Without a listener nothing is parsed or generated; the call only logs.
        if (mSRListener == null) {
            LogUtil.d(TAG, "please setScreenRecordListener first");
        } else {
            List<VideoEditInfo> videoEditInfoList = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                //ignore the tail and header
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element starts with the caller's event id and the current
                    // mVideoPathTmp, then fromJson fills it from its JSON object.
                    VideoEditInfo videoEditInfo = new VideoEditInfo(eventID, mVideoPathTmp);
                    videoEditInfo.fromJson(jsonArray.getJSONObject(i));
                    videoEditInfoList.add(videoEditInfo);
                }
                if (videoEditInfoList.isEmpty()) {
                    throw new IllegalArgumentException("video edit info is empty");
                }
            } catch (Exception e) {
                // Bad JSON and an empty array both end here with code -1; an event id of -1 is
                // reported as 3, as in the other checks in this method.
                mSRListener.onRecordResult(eventID == -1 ? 3 : eventID, -1, "video edit info invalid");
                return;
            }

            // Only the first entry's source path is checked; a missing one is reported with code
            // -2 and nothing is generated.
            if (videoEditInfoList.get(0).srcVideo == null || videoEditInfoList.get(0).srcVideo.isEmpty()) {
                LogUtil.d(TAG, "please invoke startRecord first");
                mSRListener.onRecordResult(eventID == -1 ? 3 : eventID, -2,
                        "please invoke startRecord first");
            } else {
                // Empty header and tail paths are passed, so the clips are built without a header
                // or tail.
                executeNativeGenerate(videoEditInfoList, "", "");
            }
        }
    }

    /**
     * set listener
     *
     * @param listener listener
     */
    public void setRecordListener(OnRecordListener listener) {
        // The same listener is also set on ScreenRecordService, so results sent from there reach
        // the same receiver.
        mSRListener = listener;
        ScreenRecordService.setScreenRecordListener(listener);
    }

    /**
     * Row i of timeArray and of endTimeArray hold the actual start and end times for entry i. The
     * call does anything only when timeArray is non-empty and has exactly as many rows as
     * mVideoCutAudioInfoArray; otherwise it logs and leaves the array in place.
     */
    protected void handleTimeArray(final long[][] timeArray, final long[][] endTimeArray) {
        if (timeArray != null && timeArray.length > 0) {
            if (mVideoCutAudioInfoArray != null && mVideoCutAudioInfoArray.length == timeArray.length) {
                LogUtil.d(TAG, "time array : " + Arrays.deepToString(timeArray));

                for (int i = 0; i < mVideoCutAudioInfoArray.length; i++) {
                    VideoCutAudioInfo info = mVideoCutAudioInfoArray[i];
                    long[] destArray = timeArray[i];
                    long[] destEndArray = endTimeArray[i];
                    // An entry gets actual times only when its row has at least as many values as
                    // it has planned slots. Slots that were filtered out stay null here too;
                    // example: slots [null, ts] with a row [a, b] give [null, b to its end time].
                    if (info != null && destArray != null && info.timestamps != null && info.timestamps.length <= destArray.length) {
                        info.actualTimestamps = new Timestamp[info.timestamps.length];
                        for (int j = 0; j < info.actualTimestamps.length && j < destArray.length; j++) {
                            LogUtil.d(TAG, "onVideoCutTime actualStartTime: " + destArray[j] + ", actualEndTime : " + destEndArray[j]);

                            if (info.timestamps[j] != null) {
                                long actualStartTime = destArray[j];
                                long actualEndTime = destEndArray[j];
                                info.actualTimestamps[j] = new Timestamp(actualStartTime, actualEndTime);
                            }
                        }
                    }
                }

                // The reported event id follows the same rule as in executeNativeGenerate: the
                // first entry's id, or 3 when it is -1.
                int eventID = 3;
                if (mVideoCutAudioInfoArray[0] != null && mVideoCutAudioInfoArray[0].eventID != -1) {
                    eventID = mVideoCutAudioInfoArray[0].eventID;
                }

                if (mSRListener != null) {
                    JSONArray jsonArray = new JSONArray();
                    // Entries whose VideoInfo can't be built are left out, so the JSON array can
                    // be shorter than the entry list, yet it is still reported with code 0.
                    for (int i = 0; i < mVideoCutAudioInfoArray.length; i++) {
                        VideoCutAudioInfo info = mVideoCutAudioInfoArray[i];
                        VideoInfo oneVideo = createOneVideoInfo(info);
                        if (oneVideo != null) {
                            jsonArray.put(oneVideo.toJsonObject());
                        }
                    }

                    mSRListener.onRecordResult(eventID, 0, jsonArray.toString());
                } else {
                    LogUtil.d(TAG, "listener is empty !!!");
                }

                // Clearing here means a later call with stale times finds no array and only logs.
                mVideoCutAudioInfoArray = null;
            } else {
                LogUtil.d(TAG, "onVideoCutTime video length not equals");
            }
        } else {
            LogUtil.d(TAG, "onVideoCutTime time is empty");
        }
    }


    /**
     * Takes either a content URI or a plain file path. Returns PNG bytes when shouldPersist is
     * false, or the bytes of the saved PNG's path when it is true, and null on any failure. When
     * videoInfo is given, its duration and size are filled in as a side effect.
     */
    public byte[] createThumbnail(String videoPath, long timeUs, boolean shouldPersist, VideoInfo videoInfo) {
        ParcelFileDescriptor pfd = null;
        MediaMetadataRetriever retriever = null;
        Bitmap bitmap = null;
        FileOutputStream outputStream = null;
        try {
            long fileSize;

            byte[] bytes = null;
            retriever = new MediaMetadataRetriever();
            try {
                // When opening through the content resolver fails or yields null, the string is
                // used as a file path for both the retriever and the file size.
                Uri uri = Uri.parse(videoPath);
                pfd = mAct.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    retriever.setDataSource(pfd.getFileDescriptor());
                    fileSize = pfd.getStatSize();
                } else {
                    retriever.setDataSource(videoPath);
                    File tmpFile = new File(videoPath);
                    fileSize = tmpFile.length();
                }
            } catch (Exception e) {
                retriever.setDataSource(videoPath);
                File tmpFile = new File(videoPath);
                fileSize = tmpFile.length();
            }

            // Falls back to the frame at time 0 when no frame exists at timeUs; if that also
            // fails, null is returned and the finally block still releases the retriever.
            bitmap = retriever.getFrameAtTime(timeUs);
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime(0);
                if (bitmap == null) {
                    return null;
                }
            }

            if (videoInfo != null) {
                // If duration metadata is absent, parsing it throws and the whole call returns
                // null.
                videoInfo.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                videoInfo.size = fileSize;
            }

            // Scaling happens only when both target sides are smaller than the frame, and it keeps
            // the aspect ratio by using the smaller factor. Example: a 1000x500 frame with a
            // 200x200 target gives factors 0.2 and 0.4, so it becomes 200x100; a 300x100 frame is
            // left as is because its height factor is 2.
            float newWidth = UserSettings.getInt(UserSettings.KEY_COVER_WIDTH, DEFAULT_COVER_SIZE);
            float newHeight = UserSettings.getInt(UserSettings.KEY_COVER_HEIGHT, DEFAULT_COVER_SIZE);
            // 获得图片的宽高
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // 计算缩放比例
            float scaleWidth = newWidth / width;
            float scaleHeight = newHeight / height;
            if (scaleWidth > 0 && scaleHeight > 0 && scaleWidth < 1.0f && scaleHeight < 1.0f) {
                float scale = Math.min(scaleWidth, scaleHeight);
                width = Math.round(width * scale);
                height = Math.round(height * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            if (!shouldPersist) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bytes = stream.toByteArray();
            } else {
                // The possibly scaled width and height go into the image path. An existing file is
                // overwritten, and a failed createNewFile is only logged before opening the stream
                // is tried anyway.
                String dstPath = PathUtil.createImgPathFromVideoFile(videoPath, width, height);
                if (dstPath != null) {
                    File file = new File(dstPath);
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            LogUtil.e(TAG, "can not create file " + file.getAbsolutePath());
                        }
                    }
                    outputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    // The caller gets the path's bytes, not the image; callers turn them back into
                    // a String.
                    bytes = dstPath.getBytes();
                } else {
                    LogUtil.d(TAG, "can not create thumbnail path");
                }
            }
            return bytes;
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
            return null;
        } finally {
            // Runs on every exit path, including the early null return, so the descriptor, bitmap,
            // stream and retriever are released once each.
            try {
                if (pfd != null) {
                    pfd.close();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (outputStream != null) {
                    outputStream.close();
                }

                retriever.release();
            } catch (Exception e2) {
                LogUtil.d(TAG, e2.getMessage());
            }
        }
    }

    /**
     * Builds a VideoInfo for one file: it saves a cover at timeUs to disk, fills duration and
     * size, and adds the fingerprint, the recorder's video size and both timestamp arrays. It
     * returns null if any step throws.
     */
    protected VideoInfo createOneVideoInfo(String videoPath, Timestamp[] originalTimeStamp, Timestamp[] actualTimeStamp, long timeUs) {
        VideoInfo videoInfo = new VideoInfo();
        try {
            byte[] bytes = createThumbnail(videoPath, timeUs, true, videoInfo);

            videoInfo.md5 = getVideoChanceToMD5(videoPath);
            videoInfo.videoWidth = mVideoWidth;
            videoInfo.videoHeight = mVideoHeight;

            // createThumbnail can return null. Here that throws, and null is returned instead of
            // a partly filled VideoInfo.
            videoInfo.cover = new String(bytes);
            videoInfo.localVideoPath = videoPath;
            videoInfo.originalTimeStamp = originalTimeStamp;
            videoInfo.trueTimeStamp = actualTimeStamp;
        } catch (Exception mp) {
            LogUtil.e(TAG, "createOneVideoInfo : \r\n" + mp.getMessage());
            return null;
        }

        return videoInfo;
    }

    /**
     * Uses the entry's destination path with its planned and actual timestamps, taking the cover
     * from the first frame.
     */
    public VideoInfo createOneVideoInfo(VideoCutAudioInfo info) {
        if (info == null) {
            return null;
        }

        return createOneVideoInfo(info.destVideoPath, info.timestamps, info.actualTimestamps, 0);
    }

    /**
     * native merge of header, source video and tail
     */
    public native void VideoMergeNdk(int eventID, String srcPath, String destPath, String header, String tail);


    /**
     * Fingerprint made by passing 512 bytes to SecurityUtil.encrypt. A file of 512 bytes or less
     * is read into the buffer from the start, and the unused part stays zero. For a larger file it
     * reads the first 256 bytes, skips the remaining available count less 512, and then reads 256
     * more. Returns null for a null path and an empty string on any read or encrypt error.
     */
    public String getVideoChanceToMD5(String videoPath) {
        if (videoPath == null) {
            LogUtil.e(TAG, "filePath is null");
            return null;
        }

        FileInputStream inputStream = null;
        ParcelFileDescriptor pfd = null;
        try {
            try {
                Uri uri = Uri.parse(videoPath);
                try {
                    pfd = mAct.getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        inputStream = new FileInputStream(pfd.getFileDescriptor());
                    } else {
                        File file = new File(videoPath);
                        inputStream = new FileInputStream(file);
                    }
                } catch (Exception ex) {
                    File file = new File(videoPath);
                    inputStream = new FileInputStream(file);
                }

                byte[] bytes = new byte[DEFAULT_ENCRYPT_LENGTH * 2];
                int total = inputStream.available();
                // available() here gives the bytes left in the file, which decides between the
                // short-file and long-file branches.
                if (total <= DEFAULT_ENCRYPT_LENGTH * 2) {
                    inputStream.read(bytes);
                } else {
                    inputStream.read(bytes, 0, DEFAULT_ENCRYPT_LENGTH);
                    inputStream.skip(inputStream.available() - DEFAULT_ENCRYPT_LENGTH * 2);
                    inputStream.read(bytes, DEFAULT_ENCRYPT_LENGTH, DEFAULT_ENCRYPT_LENGTH);
                }

                return SecurityUtil.encrypt(bytes);
            } catch (Exception e3) {
                LogUtil.e(TAG, "getVideoChanceToMD5 : " + e3.getMessage());
                return "";
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (pfd != null) {
                    pfd.close();
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * create
     *
     * @param eventID eventID
     * @param jsonStr json
     * @param cover   true or false
     */
    public void generatePandoraJson(int eventID, String jsonStr, boolean cover) {
        // Expects an object with a "paths" array and an optional "timeUs" array matched to it by
        // index. With cover true the result is an array of one-key objects mapping each path to
        // its saved cover path; with cover false it is one object mapping each path to its
        // fingerprint. Example: paths ["a.mp4"] with cover false gives {"a.mp4": fingerprint}. A
        // failed thumbnail, or a timeUs array shorter than paths, throws and is reported as code
        // -1.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("paths");
            JSONArray jsonArrayObj = null;

            if (jsonObject.has("timeUs")) {
                jsonArrayObj = jsonObject.getJSONArray("timeUs");
            }

            JSONArray result = new JSONArray();
            JSONObject finalResultObj = null;

            for (int i = 0; i < jsonArray.length(); i++) {
                String videoPath = jsonArray.getString(i);

                if (cover) {
                    JSONObject coverResultObj = new JSONObject();
                    // 获取指定时间的视频帧作缩略图
                    byte[] bytes = createThumbnail(videoPath, jsonArrayObj == null ? 0 : jsonArrayObj.getLong(i), true, null);
                    String coverPath = new String(bytes);
                    coverResultObj.put(videoPath, coverPath);
                    result.put(coverResultObj);
                } else {
                    if (finalResultObj == null) {
                        finalResultObj = new JSONObject();
                    }
                    String md5 = getVideoChanceToMD5(videoPath);
                    finalResultObj.put(videoPath, md5);
                }
            }

            // With cover false and no paths, finalResultObj is never created, so an empty JSON
            // array is reported.
            mSRListener.onRecordResult(eventID, 0, finalResultObj == null ? result.toString() : finalResultObj.toString());
        } catch (Exception e) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1, e.getMessage());
            }
        }
    }

    /**
     * 生成视频列表
     *
     * @param eventID  eventID
     * @param jsonPath video path
     */
    public void generateVideoInfoJson(int eventID, String jsonPath) {
        // Takes the same "paths" and optional "timeUs" input as generatePandoraJson. Each path
        // becomes a full VideoInfo without timestamps; a path that fails is skipped and logged
        // instead of failing the whole call.
        try {
            JSONObject jsonObject = new JSONObject(jsonPath);
            JSONArray jsonPaths = jsonObject.getJSONArray("paths");
            JSONArray jsonTimes = null;
            if (jsonObject.has("timeUs")) {
                jsonTimes = jsonObject.getJSONArray("timeUs");
            }

            JSONArray jsonResult = new JSONArray();
            for (int i = 0; i < jsonPaths.length(); i++) {
                String videoPath = jsonPaths.getString(i);
                long timeUs = 0;
                if (jsonTimes != null) {
                    timeUs = jsonTimes.getLong(i);
                }

                VideoInfo videoInfo = createOneVideoInfo(videoPath, null, null, timeUs);
                if (videoInfo != null) {
                    jsonResult.put(videoInfo.toJsonObject());
                } else {
                    LogUtil.d(TAG, "create video info error : " + videoPath);
                }
            }

            mSRListener.onRecordResult(eventID, 0, jsonResult.toString());
        } catch (Exception e) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1, e.getMessage());
            }
        }
    }

    /**
     * When the gallery is not supported, code 0 is reported with the message moveVideoToAlbum and
     * nothing is copied. Otherwise the copy runs on a new thread, and callback receives its
     * completion; if storage permission has to be requested and is denied, code -17 is reported
     * instead.
     */
    public void scanSavedMediaFile(final int eventID, final String path, final String albumName, final MediaScannerConnection.OnScanCompletedListener callback) {
        if (!DefaultSettings.getInstance().getSupportGallery()) {
            dispatchResult(eventID, 0, "moveVideoToAlbum");
        } else {
            if (PermissionUtil.hasPermission(mAct, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                            }
                        }
                ).start();
            } else {
                PermissionUtil.checkSystemPermission(
                        mAct,
                        new PermissionUtil.OnCheckPermissionListener() {
                            @Override
                            public void onResult(String permission, boolean result) {
                                if (result) {
                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                                                }
                                            }
                                    ).start();
                                } else {
                                    dispatchResult(eventID, -17, "WRITE_EXTERNAL_STORAGE denied");
                                }
                            }
                        }, "android.permission.WRITE_EXTERNAL_STORAGE"
                );
            }
        }
    }


    /**
     * inner merge video cut
     *
     * @param eventID   eventID
     * @param videoPath video path
     * @param headerImg header
     * @param tailImg   tail
     */
    public void videoMergeInner(final int eventID, final String videoPath, final String headerImg, final String tailImg) {
        // An empty source is reported with code -2, and a missing header and tail with -1. Both
        // checks call mSRListener directly, not dispatchResult.
        if (videoPath == null || videoPath.isEmpty()) {
            mSRListener.onRecordResult(eventID, -2, "src path is empty");
        } else if ((headerImg == null || headerImg.isEmpty()) && (tailImg == null || tailImg.isEmpty())) {
            mSRListener.onRecordResult(eventID, -1, "header and tail both empty");
        } else {
            // The output sits in the source's directory under the source's name with a merge_
            // prefix, using the directory and name that PathUtil returns.
            final String destPath = PathUtil.getFileDir(videoPath);
            final String destName = PathUtil.getFileName(videoPath);
            final StringBuffer destBF = new StringBuffer();
            destBF.append(destPath).append(File.separator).append("merge_").append(destName);
            final File destFile = new File(destBF.toString());
            // An existing merged file is reported right away with code 0 and its absolute path,
            // and no merge is run.
            if (destFile.exists()) {
                dispatchResult(eventID, 0, destFile.getAbsolutePath());
            } else {
                // One-element arrays let the anonymous listeners store their results. The init
                // marker means a side has not finished, so whichever transcode finishes second
                // starts VideoMergeNdk with both paths.
                final String[] header = new String[]{"init"};
                final String[] tail = new String[]{"init"};

                //invoke cut merge
                try {
                    //VideoUtilExt is optional, so it is looked up by reflection
                    Class cl = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
                    // The same method is called twice: once for headerImg with true and once for
                    // tailImg with false. If the class or method is not found, the error is only
                    // logged and no result is dispatched.
                    Method method = cl.getMethod("transCoder", String.class, String.class, VideoUtil.OnTransCodeListener.class, boolean.class);
                    //header
                    method.invoke(null, headerImg, videoPath, new VideoUtil.OnTransCodeListener() {
                        @Override
                        public void onTransResult(String path) {
                            header[0] = path;
                            if (!"init".equals(tail[0])) {
                                VideoMergeNdk(eventID, videoPath, destBF.toString(), header[0], tail[0]);
                            }
                        }
                    }, true);

                    //tail
                    method.invoke(null, tailImg, videoPath, new VideoUtil.OnTransCodeListener() {
                        @Override
                        public void onTransResult(String path) {
                            tail[0] = path;
                            if (!"init".equals(header[0])) {
                                VideoMergeNdk(eventID, videoPath, destBF.toString(), header[0], tail[0]);
                            }
                        }
                    }, false);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "not found VideoUtilExt and ignore header and tail operate : " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Null-safe way to send a result; nothing happens when no listener has been set.
     */
    public void dispatchResult(int eventID, int errorCode, String msg) {
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, errorCode, msg);
        }
    }

    /**
     * Callback taking a two-dimensional long array, the same shape as the timeArray that
     * handleTimeArray takes.
     */
    public interface CutMergeListener {
        void onCutMergeResult(long[][] result);
    }
}
