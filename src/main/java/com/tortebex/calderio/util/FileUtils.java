package com.tortebex.calderio.util;

import java.io.File;

/**
 * Deletes a directory and everything in it.
 */
public class FileUtils {

    /**
     * @return true when the directory is gone
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
