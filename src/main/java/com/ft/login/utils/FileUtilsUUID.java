package com.ft.login.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the small text file that holds the device id.
 */
public class FileUtilsUUID {
    private static final String TAG = "FileUtilsUUID";

    /**
     * Returns "" when the file cannot be read, so a caller treats it like a missing id.
     */
    public static String getFileContent(File file) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "getFileContent: " + e.getMessage());
            return "";
        } finally {
            close(reader);
        }
        return content.toString();
    }

    /**
     * Replaces the whole file with the text; the folder is created when missing.
     */
    public static void writeTxtToFile(String strContent, String filePath, String fileName) {
        File dir = new File(filePath);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "writeTxtToFile: cannot create " + filePath);
            return;
        }
        File file = new File(dir, fileName);
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
            writer.write(strContent);
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "writeTxtToFile: " + e.getMessage());
        } finally {
            close(writer);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
