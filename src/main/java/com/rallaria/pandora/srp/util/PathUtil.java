/*
 * Builds storage paths for recordings and their images, and loads bitmaps. Recording paths sit
 * under the app-specific external files directory named by SCREEN_RECORD_ROOT, with one subfolder
 * per recording type, an optional TMP level, and file names taken from the current time to the
 * second. Asking for a path creates any missing directories as a side effect. Other helpers derive
 * an image path next to a video, split names and parents from paths, empty a directory tree of
 * files, and decode bitmaps from assets or files, returning null when that fails.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil {
    private static String TAG = "PSR PathUtil";

    private static final String SCREEN_RECORD_ROOT = "GameJoyRecorder";
    private static final String MOMENT_FILE_NAME = "ScreenRecord";
    private static final String MANUAL_FILE_NAME = "ManualScreenRecord";
    private static final String JUDGEMENT_FILE_NAME = "JudgementScreenRecord";
    private static final String AR_FILE_NAME = "ArRecord";
    private static final String CUT_MERGE_FILE_NAME = "CutMerge";
    private static final String COMMON_DATE = "yyyyMMddHHmmss";
    private static final String IMAGE_FILE_NAME = "ScreenRecordImg";
    private static final String IMAGE_FILE_NAME_OLD = "ScreenRcordImg";

    public static final String SUFFIX_TMP_MP4 = "_tmp.mp4";
    public static final String DEFAULT_TMP = "TMP";
    public static final String SUFFIX_MP4 = ".mp4";
    public static final String SUFFIX_TMP = ".tmp";

    /**
     * path is appended straight onto the storage root, so it needs a leading "/". The result
     * always ends with "/". When external storage is unmounted or not writable, path is ignored
     * and the internal files directory is returned.
     */
    public static String getStorePath(Context context, String path) {
        String dirname = "";
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().canWrite()==true) {
            File file = new File(Environment.getExternalStorageDirectory().getPath() + path);
            if (!file.exists()) {
                file.mkdirs();
            }
            dirname = file.getAbsolutePath();
            if (!dirname.endsWith("/")) {
                dirname += "/";
            }
        } else { //　当sd卡不存在时，以免崩溃存到手机固定存储区域
            dirname = context.getFilesDir().getAbsolutePath();
            if (!dirname.endsWith("/")) {
                dirname += "/";
            }
        }
        return dirname;
    }

    public static String getQTVideoRootPath() {
        String RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File RootFile = new File(RootPath+File.separator+"tencent");
        String tencentName = "Tencent";
        // An existing lowercase folder is used; otherwise the capitalised name is used and
        // created.
        if(RootFile.exists()){
            tencentName = "tencent";
        }
        String videoRootPath = RootPath + File.separator +tencentName+ File.separator;
        File VideoRootFile = new File(videoRootPath);
        if (!VideoRootFile.exists()) {
            if (!VideoRootFile.mkdirs()) {
                LogUtil.e(TAG, "create video root path failed :" + videoRootPath);
            }
        }
        return videoRootPath;
    }


    public static String getVideoRootPath() {
        File filesDir = SRCommon.getContext().getExternalFilesDir(SCREEN_RECORD_ROOT);
        assert filesDir != null;
        // The returned root always ends with the platform separator.
        return filesDir.getAbsolutePath() + File.separator;
    }


    /**
     * Type 1 to 5 and 7 each pick a named subfolder, and any other value falls to the default. For
     * example, type 2 with isTmp true gives <root>/ManualScreenRecord/TMP/, and the directory is
     * created if missing.
     */
    public static String getVideoPathDir(int type, boolean isTmp) {
        StringBuilder videoPath = new StringBuilder(getVideoRootPath());
        switch (type) {
            case 1:
                videoPath.append(MOMENT_FILE_NAME);
                break;
            case 2:
                videoPath.append(MANUAL_FILE_NAME);
                break;
            case 3:
                videoPath.append(JUDGEMENT_FILE_NAME);
                break;
            case 4:
                videoPath.append(AR_FILE_NAME);
                break;
            case 5:
                videoPath.append(CUT_MERGE_FILE_NAME);
                break;
            case 7:
                videoPath.append(IMAGE_FILE_NAME);
                break;
            default:
                // 未知类型的目录名为 "6"
                videoPath.append(6);
                break;
        }
        videoPath.append(File.separator);
        if (isTmp) {
            videoPath.append(DEFAULT_TMP).append(File.separator);
        }
        File videoPathFile = new File(videoPath.toString());
        if (!videoPathFile.exists()) {
            if (!videoPathFile.mkdirs()) {
                LogUtil.e(TAG, "create source video file path fail : " + videoPath);
            }
        }
        return videoPath.toString();
    }

    /**
     * 删除目录下的文件（递归子目录，目录本身保留）
     *
     * @param file 被删除目录的文件路径
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    // Files are deleted and the result is ignored. Since the argument is already
                    // known to be a directory, every non-file entry is recursed into, which
                    // empties nested folders but leaves the folders themselves.
                    if (f.isFile()) {
                        boolean delete = f.delete();
                    } else if (file.isDirectory()) {
                        deleteFile(f);
                    }
                }
            }
        }
    }

    /**
     * 生成视频文件路径（按时间命名）
     *
     * @return 文件路径
     */
    public static String createVideoFilePath(int type, boolean isTmp) {


        // yyyyMMddHHmmss yields a 14-digit name, so two calls in the same second with the same
        // type and isTmp return the same path.
        SimpleDateFormat sDateFormat = new SimpleDateFormat(COMMON_DATE);
        String fileName = sDateFormat.format(new Date(System.currentTimeMillis()));

        String videoPath = getVideoPathDir(type, isTmp);

        return videoPath + fileName + SUFFIX_MP4;
    }

    public static String createVideoFilePathTmp(int type) {
        return createVideoFilePath(type, true);
    }

    public static String createVideoFilePath(int index, int type) {
        String videoPath = createVideoFilePath(type, false);
        int lastIndex = videoPath.lastIndexOf(".");
        // Inserts "_index" before the extension: a base "X.mp4" with index 3 becomes "X_3.mp4";
        // this always uses the non-temporary directory.
        return videoPath.substring(0, lastIndex) + "_" + index + SUFFIX_MP4;
    }

    public static String createImgPathFromVideoFile(String videoPath, int w, int h) {
        if (videoPath == null) {
            return null;
        }

        String videoName = getFileName(videoPath);
        if (videoName == null) {
            return null;
        }

        // Example: "a.mp4" with w 320 and h 180 gives "a-320x180.png". The name must contain a
        // ".", and videoPath must contain a separator for the next line.
        String imgName = videoName.substring(0, videoName.lastIndexOf(".")) + "-" + w + "x" + h + ".png";

        //saved video folder
        String imgRoot = videoPath.substring(0, videoPath.lastIndexOf(File.separator)) + File.separator + IMAGE_FILE_NAME;

        //creat img folder in saved video folder
        try {
            // mkdir reports failure by returning false rather than throwing, so the fallback to
            // the type-7 folder applies only when it throws.
            new File(imgRoot).mkdir();
        } catch (Exception ex) {
            //if failed, creat img folder in default videoroot
            imgRoot = getVideoPathDir(7, false);
        }

        //check img folder exist
        new File(imgRoot).mkdir();

        return imgRoot + File.separator + imgName;
    }
    /**
     * 获得文件名称
     *
     * @return 文件名称
     */
    public static String getFileName(String filePath) {
        // For an existing file this returns File.getName. Otherwise it returns the text after the
        // last separator, so a bare name with no separator returns null.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                return file.getName();
            } else {
                if (filePath.contains(File.separator)) {
                    return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                }
            }
        }
        return null;
    }

    public static String getFileDir(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            // Only existing files give a parent; any other path returns null.
            if (file.exists()) {
                return file.getParent();
            }
        }
        return null;
    }

    /**
     * 从assets目录中读取图片
     * @param fileName  如：bitmap.png
     */
    public static final Bitmap getImageFromAsset(Context context, String fileName){
        // Stays null when the asset is missing or cannot be decoded, because every exception is
        // swallowed.
        Bitmap image = null;
        InputStream is = null;
        try{
            is = context.getResources().getAssets().open(fileName);
            image = BitmapFactory.decodeStream(is);
        }catch (Exception ex){
        }finally {
            if (is!=null){
                try{
                    is.close();
                }catch (Exception ex){
                }
            }
        }
        return image;
    }

    /**
     * 从SDCard中读取图片
     * @param absFilePath   如：/sdcard/imgs/bitmap.png
     */
    public static final Bitmap getImageFromExtStorage(Context context, String absFilePath){
        Bitmap image = null;
        InputStream is = null;
        File file = new File(absFilePath);
        try{
            // A missing file returns null without opening anything; decode or read errors are
            // swallowed the same way.
            if (file.exists()){
                is = new FileInputStream(file);
                image = BitmapFactory.decodeStream(is);
            }
        }catch (Exception ex){
        }finally {
            if (is!=null){
                try{
                    is.close();
                }catch (Exception ex){
                }
            }
        }
        return image;
    }


}
