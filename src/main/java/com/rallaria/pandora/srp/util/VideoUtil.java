/*
 * Video-file helpers: registering a file with the media scanner, deleting a file, pruning a cache
 * directory to its newest files, and estimating recording time from a size. It also makes random
 * ids and reads a video's dimensions to rate its quality. keepVideoPoolCache relies on
 * listFileSortByModifyTime, which collects every regular file under a directory tree through
 * recursive getFiles and sorts them newest first. getVideoQualityByPath relies on
 * getRetrieverVideoWidthHeight, which yields null whenever the dimensions cannot be read.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class VideoUtil {

    private static final String TAG = "PSR " + VideoUtil.class.getSimpleName();

    /**
     * The scan runs asynchronously, and completion is only logged.
     */
    public static void scanFile(Context context, String hasCopyVideoPath) {
        MediaScannerConnection.scanFile(context, new String[]{hasCopyVideoPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "scanFile completed " + path + "-> uri=" + uri);
                    }
                });
    }

    /**
     * 删除视频文件
     */
    public static boolean deleteVideoByPath(final String path) {
        // Returns false for a null path, a missing file, or a failed delete.
        boolean isDeleted = false;
        if (path != null) {
            File deleteFile = new File(path);
            if (deleteFile.exists()) {
                isDeleted = deleteFile.delete();
            }
        }
        return isDeleted;
    }

    /**
     * Keeps the newest saveCount files under cachePath and deletes the rest.
     */
    private static void keepVideoPoolCache(String cachePath, int saveCount) {
        // Files from every subdirectory are ranked together, not per directory.
        List<File> files = listFileSortByModifyTime(cachePath);
        int length = files.size();
        for (int i = 0; i < length; i++) {
            // For example, with 5 files and saveCount 3, indices 3 and 4 (the two oldest) are
            // deleted. Failed deletes are ignored.
            if (i >= saveCount) {
                File fileOld = files.get(i);
                if (fileOld.exists()) {
                    fileOld.delete();
                }
            }
        }
    }

    /**
     * 根据修改时间排序
     * <pre>
     *     List<File> files = listFileSortByModifyTime("/sdcard");
     * </pre>
     *
     * @param path 路径
     * @return 已排序的文件列表
     */
    private static List<File> listFileSortByModifyTime(String path) {
        List<File> list = getFiles(path, new ArrayList<File>());
        if (list != null && list.size() > 0) {
            // Orders by descending lastModified, so index 0 is the newest file; equal times
            // compare as 0.
            Collections.sort(list, new Comparator<File>() {
                public int compare(File file, File newFile) {
                    if (file.lastModified() > newFile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

        }
        return list;
    }

    /**
     * 获取目录下所有文件
     */
    private static List<File> getFiles(String realPath, List<File> files) {

        // A path that is not a directory adds nothing. The same list is passed down the recursion
        // and collects results from every level.
        File realFile = new File(realPath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    public static interface OnTransCodeListener{
        void onTransResult(String outPath);
    }

    public static String getAvailableTime(double totalSize) {
        String time = "";
        // Quality flag 2 is used when no setting is stored.
        VideoQuality videoQuality = new VideoQuality(UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2));
        int curBitRate = MediaInfo.getBitRate(videoQuality.mType);
        // Converts bits per second into megabytes per minute, so totalSize is expected in
        // megabytes. For example, 4,000,000 bps × 60 / 8,000,000 = 30 MB per minute.
        float totalSizePerMinutes = curBitRate * 60.0f / 8E06f;

        double minutes = new BigDecimal(totalSize / totalSizePerMinutes).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Under one minute the value is shown in seconds. For example, 15 MB at 30 MB per minute
        // gives 0.5 minutes, shown as "30.0秒".
        if (minutes < 1) {
            double second = minutes * 60;
            time += second + "秒";
        } else {
            time += minutes + "分钟";
        }
        return time;
    }

    public static String getUUID() {
        // Removing the dashes leaves a 32-character hex string.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static Point getRetrieverVideoWidthHeight(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Point size = null;
        // Below GINGERBREAD_MR1 the retriever is not used and the result is null.
        if (PlatformUtil.version() >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String w = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // A missing metadata value makes parseInt throw; the catch below leaves size null.
                size = new Point(Integer.parseInt(w), Integer.parseInt(h));
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                // release() declares IOException on newer SDKs
                try { retriever.release(); } catch (Exception ignored) { }
            }
        }
        return size;
    }

    // by shorter edge: 3 for >= 720, 2 for >= 540, 1 otherwise
    public static int getVideoQualityByPath(String videoPath) {
        // Stays -1 for an empty path or unreadable dimensions.
        int quality = -1;

        if(!TextUtils.isEmpty(videoPath)){
            Point size = VideoUtil.getRetrieverVideoWidthHeight(videoPath);

            if(size!=null){
                // Using the shorter edge makes orientation irrelevant, so 1280×720 and 720×1280
                // both rate 3.
                int minEdge = Math.min(size.x, size.y);
                quality = (minEdge>=720)? 3 :
                        (minEdge>=540)? 2 : 1;
            }
        }
        return quality;
    }

}
