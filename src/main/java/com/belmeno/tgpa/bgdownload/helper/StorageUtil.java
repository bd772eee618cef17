/*
 * Eagerly created singleton that reports the free bytes on external storage by multiplying
 * available blocks by block size.
 */
package com.belmeno.tgpa.bgdownload.helper;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    private static final StorageUtil instance = new StorageUtil();

    private StorageUtil() {
    }

    public static StorageUtil getInstance() {
        return instance;
    }


    // return -1:获取sdcard路径失败
    public long getAvailableSpace() {
        try {
            File sdcardDir = Environment.getExternalStorageDirectory();
            if (sdcardDir.exists()) {
                StatFs sf = new StatFs(sdcardDir.getPath());
                // Below API 18 only the int getters exist. Either way the result is blocks × size,
                // e.g. 1,000 blocks of 4,096 bytes gives 4,096,000.
                if (Build.VERSION.SDK_INT < 18) {
                    long blockSize = sf.getBlockSize();
                    long availCount = sf.getAvailableBlocks();
                    return availCount * blockSize;
                } else {
                    long blockSize = sf.getBlockSizeLong();
                    long availCount = sf.getAvailableBlocksLong();
                    return availCount * blockSize;
                }
            }
        } catch (Exception e) {
            return -1;
        }

        return -1;
    }
}
