/*
 * Replacement of the app's helper toolkit (outside code, not served): files named by folder and
 * file name.
 */
package com.common.core.util;

import com.common.core.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import okio.Okio;

public class FileUtils {

    public static String getPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readFile(String dir, String name) {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        try {
            return Okio.buffer(Okio.source(file)).readUtf8();
        } catch (IOException e) {
            LogUtils.error("FileUtils", e.getMessage(), e);
            return null;
        }
    }

    public static boolean writeFile(String content, String dir, String name) {
        return writeFile(content.getBytes(StandardCharsets.UTF_8), dir, name);
    }

    /**
     * Creates the folder when it is missing and replaces the file.
     */
    public static boolean writeFile(byte[] bytes, String dir, String name) {
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            LogUtils.error("FileUtils", e.getMessage(), e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
