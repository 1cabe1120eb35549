package com.vellelin.binocular.ftp;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the file from to the file to, making to's folder when it is missing.
     */
    public static void copyFile(String from, String to) {
        File parent = new File(to).getParentFile();
        // The result of mkdirs is not checked. If the folder is still missing, opening to throws
        // and that is logged.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        } catch (IOException e) {
            Log.e("FileUtils", "copyFile: " + from + " -> " + to, e);
        }
    }

    /**
     * Copies all of in to out; neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // Stops at -1, the end of the stream, and also on a read that returns 0.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }
}
