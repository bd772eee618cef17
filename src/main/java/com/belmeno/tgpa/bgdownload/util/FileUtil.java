/*
 * Static file helpers: the MD5 of a file as hex text, an existence test by path, and the total
 * size of a file or a whole folder tree.
 */
package com.belmeno.tgpa.bgdownload.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileUtil {

    /**
     * Returns the uppercase hex MD5 of the file, or null if it cannot be opened or read.
     */
    public static String getFileMd5(File tempfile) {
        String result = null;
        FileInputStream fis = null;
        try {
            // Any failure, from a missing MD5 provider to a read error, is caught below and leaves
            // result null.
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(tempfile);
            // Reads in 8 KB blocks, so a large file is hashed without loading it whole.
            byte[] buf = new byte[8192];
            int read = 0;
            // Stops at end of stream, where read returns -1.
            while ((read = fis.read(buf)) > 0) {
                md.update(buf, 0, read);
            }
            result = toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    // A close error is ignored, so a hash already computed is still returned.
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (byte b : data)
            result.append(HEX_CHARS[b >> 4 & 0xF]).append(HEX_CHARS[b & 0xF]);
        return result.toString();
    }

    public static boolean isFileExists(String filepath) {
        // A null path counts as missing instead of throwing.
        if (filepath == null) {
            return false;
        }
        File file = new File(filepath);
        boolean result = file.exists();
        return result;
    }

    /**
     * Sums file lengths, recursing into subdirectories.
     */
    public static long getFileSize(final File file)
    {
        long size = 0;
        if (file.isDirectory()){
            final File[] fileList = file.listFiles();
            // listFiles gives null for a folder it cannot list, which then adds 0 instead of
            // throwing.
            for (final File each : fileList != null ? fileList : new File[0]) {
                size += getFileSize(each);
            }
        }
        else{
            // A path that does not exist has length 0, so it adds nothing.
            size += file.length();
        }
        return size;
    }
}
