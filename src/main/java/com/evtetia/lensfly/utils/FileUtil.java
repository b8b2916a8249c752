package com.evtetia.lensfly.utils;

import java.io.File;

public class FileUtil {
    /**
     * Deletes the file at that path; false when there was none to delete.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
