/*
 * File helpers that log failures through XDLog instead of throwing: one reads a whole file into a
 * string, one overwrites a file with a string, and one prunes the files in a directory whose names
 * contain a pattern.
 */
package com.tencent.monitor;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileUtils {
    /**
     * Returns "" on any failure, the same as for an empty file; UnityMonitor treats "" as nothing
     * read. FileReader decodes with the platform default charset.
     */
    public static String ReadFileContents(String filePath)
    {
        FileReader reader = null;

        StringBuilder fileContents = new StringBuilder();
        try
        {
            File file = new File(filePath);
            reader = new FileReader(file);

            char[] buffer = new char[4096];
            int charsRead = 0;

            // The loop ends when read returns -1 at end of stream.
            while ((charsRead = reader.read(buffer)) > 0)
            {
                fileContents.append(new String(buffer, 0, charsRead));
            }

            return fileContents.toString();
        }
        catch (Exception e) {
            XDLog.e("ReadFileContents",e.toString());
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    XDLog.e("ReadFileContents",e.toString());

                }
            }
        }

        return "";
    }

    public static void WriteFileConents(String filePath, String content)
    {
        FileWriter writer = null;
        try {
            // FileWriter truncates an existing file, so the old contents are replaced and not
            // appended to.
            writer = new FileWriter(new File(filePath));
            writer.write(content.toCharArray());
        } catch (IOException e) {
            XDLog.e("WriteFileConents",e.toString());
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    XDLog.e("WriteFileConents",e.toString());
                }
            }
        }
    }

    /**
     * Sorts the matching names in ascending order and deletes the first count minus maxFileCount,
     * keeping the names that sort last. For example, 5 matches with a max of 3 delete the 2 lowest
     * names; if the max is greater than or equal to the count, nothing is deleted.
     */
    public static void ControlFileCount(String fileDir, final String namePattern, int maxFileCount) {
        File dir = new File(fileDir);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(namePattern);
            }
        });

        // listFiles returns null when the path is missing or is not a directory.
        if (files == null) {
            return;
        }

        ArrayList<String> fileNameList = new ArrayList<String>();

        for(int i = 0; i < files.length; i ++){
            fileNameList.add(files[i].getName());
        }

        Collections.sort(fileNameList, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return s.compareTo(t1);
            }
        });

        for(int i = 0; i < fileNameList.size() - maxFileCount; i++) {
            // The name is appended to fileDir directly, so fileDir must end with a separator.
            File file = new File(fileDir + fileNameList.get(i));
            file.delete();
        }
    }
}
