/*
 * Small java.io file helpers. Text goes through UTF-8 bytes, and writing creates missing parent
 * folders first. Failures become a false or null result, or a printed stack trace; readBytes is
 * the only one that throws.
 */
package com.baidu.taxicomponent.state.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件读写
 */
public class FileUtils {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void ensureParentDirs(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; if the folders can't be made, the FileOutputStream
            // open fails and saveBytes returns false.
            parent.mkdirs();
        }
    }

    /**
     * Creates the parent folders first. Returns false when the file could not be written.
     */
    public static boolean saveBytes(String path, byte[] data) {
        ensureParentDirs(path);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The boolean from saveBytes is dropped, so a failed write goes unreported here.
     */
    public static void writeFile(String path, String text) {
        try {
            saveBytes(path, text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String readFile(String path) {
        try {
            return new String(readBytes(new File(path)), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the length when the file is opened; readFully fills all of
            // it or throws EOFException if the file is shorter by then.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        }
    }
}
