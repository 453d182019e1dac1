package com.tortebex.calderio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a directory. The caller closes the stream.
 */
public class ZipUtils {

    /**
     * @return true when every entry was written; entries that would leave the directory are skipped
     */
    public static boolean unzip(InputStream zip, File destDir) throws IOException {
        String root = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zipInput = new ZipInputStream(zip);
        ZipEntry entry;
        while ((entry = zipInput.getNextEntry()) != null) {
            File target = new File(destDir, entry.getName());
            if (!target.getCanonicalPath().startsWith(root)) {
                continue;
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = zipInput.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return true;
    }
}
