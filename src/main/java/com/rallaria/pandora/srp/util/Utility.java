/*
 * Static helpers covering quiet closing, reading the value stored under WX_APP_ID in the
 * "shareAuth" preferences, and thread description strings. It also builds a fixed JSON config,
 * logs collections and arrays, and through Space reports free external storage. Most logging goes
 * through LogUtil with this class's TAG, but the float and int printers write their null case to
 * System.out. Space returns -1 bytes or blocks when StatFs fails. The rounded KB, MB and GB
 * conversions turn that -1 into a negative zero.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.Closeable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

public class Utility {
    public static final String WX_APP_ID = "WX_APP_ID";
    private static final String TAG = "PSR " + Utility.class.getSimpleName();

    /**
     * Returns true only when close completes. A null argument or any Throwable from close gives
     * false.
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();

                return true;
            } catch (Throwable ex) {
                return false;
            }
        }
        return false;
    }

    public static String getWX_APPID(Context mContext) {
        // Mode 0 is MODE_PRIVATE. The result is null when nothing is stored under the key.
        SharedPreferences preferences = mContext.getSharedPreferences("shareAuth", 0);
        return preferences.getString(WX_APP_ID, null);
    }

    public static String getThreadInfo() {
        // Example output for thread id 1234 named main: "Thread：1234name:main:".
        return new StringBuffer("Thread：")
                .append(Process.myTid())
                .append("name:").append(Thread.currentThread().getName() + ":").toString();
    }

    /**
     * Always returns the same JSON text:
     * {"szFilepath":"/sdcard/mmcodec/gamejoy_logo.png","nOffsetX":1,"nOffsetY":2,"MovieType":".png"}.
     */
    public static String getWaterConfig() {
        StringBuilder builder = new StringBuilder();
        int nOffsetX = 1;
        int nOffsetY = 2;

        String szFilepath = "/sdcard/mmcodec/gamejoy_logo.png";
        String MovieType = ".png";

        builder.append("{\"")
                .append("szFilepath")
                .append("\":\"")
                .append(szFilepath)
                .append("\",\"")
                .append("nOffsetX")
                .append("\":")
                .append( String.valueOf(nOffsetX))
                .append(",\"")
                .append("nOffsetY")
                .append("\":")
                .append(String.valueOf(nOffsetY))
                .append(",\"")
                .append("MovieType")
                .append("\":\"")
                .append(MovieType)
                .append("\"}");
        return builder.toString();
    }

    /**
     * Logs one line per element, using its toString. A null collection logs "<tag> is null"
     * instead.
     */
    public static <T> void printCollection(Collection<T> in,String tag){
        if(in != null) {
            for (T e: in) {
                LogUtil.i(TAG,tag + ": " + e);
            }
        }else{
            LogUtil.i(TAG, tag + " is null");
        }
    }

    public static void printObjectArray(Object[] in,String tag){
        // Arrays.toString renders a null array as "null", so no null check is needed here.
        LogUtil.i(TAG, tag + ": " + Arrays.toString(in));
    }

    public static void printStringArray(String in[], String nameString){
        if(in != null){
            for(String count: in)
            {
                LogUtil.i(TAG, nameString + ":" + count);
            }
        }else{
            LogUtil.i(TAG, nameString + " is null");
        }
    }
    public static void printFloatArray(float in[], String nameString){
        if(in != null){
            for(float count: in)
            {
                LogUtil.i(TAG, nameString + ":" + count);
            }
        }else{
            System.out.println(nameString + " is null");
        }
    }

    public static void printIntArray(int in[], String nameString){
        if(in != null){
            for(int count: in)
            {
                LogUtil.i(TAG, nameString + ":" + count);
            }
        }else{
            System.out.println(nameString + " is null");
        }
    }
    public static void printLongArray(long in[], String nameString){
        if(in != null){
            for(long count: in)
            {
                LogUtil.i(TAG, nameString + ":" + count);
            }
        }else{
            LogUtil.i(TAG, nameString + " is null");
        }
    }

    /**
     * Pairs start[i] with end[i] up to the shorter array's length and ignores the extra entries of
     * the longer one. For example, start {10} and end {25} logs "mType:tag[10,25]distance[15]".
     */
    public static void printLongArray(long start[], long end[], String tag) {
        if(start != null && end != null) {
            int count = Math.min(start.length, end.length);
            // With zero pairs it logs this note and the loop below does nothing.
            if(count == 0){
                LogUtil.i(TAG, tag + ": length is 0!");
            }
            for (int i = 0; i < count; ++i) {
                LogUtil.i(TAG, String.format("mType:%s[%d,%d]distance[%d]", tag, start[i], end[i], end[i] - start[i]));
            }
        }else{
            LogUtil.i(TAG, tag + " is null");
        }
    }

    public static class Space {
        /**
         * Binary units: 1024, 1024² and 1024³ bytes.
         */
        public static final double SIZE_KB = 1024.0D;
        public static final double SIZE_MB = 1048576.0D;
        public static final double SIZE_GB = 1073741824.0D;

        /**
         * An exception leaves the status as "", which never equals MEDIA_MOUNTED, so failure reads
         * as unavailable.
         */
        public static boolean isExternalAvailable() {
            String externalStatus = "";
            try {
                externalStatus = Environment.getExternalStorageState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Environment.MEDIA_MOUNTED.equals(externalStatus);
        }

        public static long getExternalAvailableSpaceInBytes() {
            long availableSpace = -1L;
            try {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The cast to long comes before the multiply to avoid int overflow. For example,
                // 1,000,000 blocks × 4096 bytes = 4,096,000,000, which is beyond
                // Integer.MAX_VALUE.
                availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return availableSpace;
        }

        public static double getExternalAvailableSpaceInKB() {
            double space_kb = getExternalAvailableSpaceInBytes() / SIZE_KB;
            // Rounds half-up to two decimals. For example, 1536 bytes gives 1.5, and the -1
            // failure value gives -0.0.
            return new BigDecimal(space_kb).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        /**
         * Delegates to getFileSize, which converts bytes to MB.
         */
        public static double getExternalAvailableSpaceInMB() {
            return getFileSize(getExternalAvailableSpaceInBytes());
        }

        public static double getExternalAvailableSpaceInGB() {
            double space_gb = getExternalAvailableSpaceInBytes() / SIZE_GB;
            return new BigDecimal(space_gb).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        public static long getExternalStorageAvailableBlocks() {
            long availBlock = -1L;
            try {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                availBlock = statFs.getAvailableBlocks();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return availBlock;
        }

        /**
         * For example, 5,242,880 bytes / 1,048,576 = 5.0 MB, and 1,572,864 bytes gives 1.5.
         */
        public static double getFileSize(long size) {
            double f_size = size / SIZE_MB;
            return new BigDecimal(f_size).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
    }
}
