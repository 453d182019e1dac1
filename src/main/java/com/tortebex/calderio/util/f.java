package com.tortebex.calderio.util;

import java.io.File;

/**
 * Deletes a directory and everything in it.
 */
public class f {

    /**
     * @return true when the directory is gone
     */
    public static boolean a(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    a(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
