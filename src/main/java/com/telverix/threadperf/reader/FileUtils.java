/*
 * Reads only the first line of a file, which is all the /proc stat files here need. An open or
 * read failure is logged and leaves the empty string as the result, and the reader is closed in
 * finally whether reading succeeded or not.
 */
package com.telverix.threadperf.reader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class FileUtils {

    // 读取文件的第一行
    public static String ReadFileFirstLine(String filePath) {
        String line = "";
        BufferedReader br = null;
        try {
            File file = new File(filePath);
            br = new BufferedReader(new FileReader(file));
            line = br.readLine();
        } catch (Exception e) {
            Log.e("ReadFileContents", e.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    Log.e("ReadFileContents", e.toString());
                }
            }
        }
        return line;
    }
}
