/*
 * Path-based file helpers: finding the app's files folder, and testing, reading, writing, creating
 * and deleting files. Reads go through file2ByteArray, which sizes its buffer from the file
 * length. Writes call createFile first, so missing folders exist before the stream opens.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * The app's external files dir, or its internal one when there is no external storage.
     */
    public static String getExFileDir(Context context) {
        // getExternalFilesDir gives null when shared storage is not available, hence the fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String getStringFromFile(String path) {
        try {
            // Decoded as UTF-8 to match what saveFile writes.
            return new String(file2ByteArray(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e("ENQSDK", "read file failed:" + e);
            return null;
        }
    }

    public static void saveFile(String path, String content) throws IOException {
        createFile(path);
        // Opening the stream truncates old content, so the file holds only the new text.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Creates the file, and its folders, when it is missing.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            // If mkdirs fails, createNewFile then throws and the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // An existing file counts as success and is left untouched.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            LogUtil.e("ENQSDK", "create file failed:" + e);
            return false;
        }
    }

    public static byte[] file2ByteArray(String path) throws IOException {
        File file = new File(path);
        // The array is sized from the length read before opening; bytes appended later are not
        // read, and a file that got shorter throws below.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so the loop keeps filling from the offset
            // until the array is full.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("file shrank while read: " + path);
                }
                read += n;
            }
        }
        return data;
    }

    public static boolean deleteFile(String path) {
        // Gives false both for a missing file and for a failed delete; a non-empty directory is
        // not removed.
        return new File(path).delete();
    }
}
