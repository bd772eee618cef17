package com.rallaria.pandora.srp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Copies src to dst. An existing dst is replaced only when overwrite is set; otherwise it is
     * kept and nothing is copied. A missing src throws.
     */
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        File to = new File(dst);
        if (to.exists() && !overwrite) {
            return;
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean isExistFile(String path) {
        return path != null && new File(path).isFile();
    }
}
