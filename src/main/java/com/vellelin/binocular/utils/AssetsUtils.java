/*
 * Copies one bundled asset to a file path, with both streams closed by try-with-resources; a
 * failure is only logged, so the caller gets no sign of it.
 */
package com.vellelin.binocular.utils;

import android.content.Context;
import android.util.Log;

import com.vellelin.binocular.ftp.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    /**
     * Copies the asset assetName to the file toPath.
     */
    public static void rwData(Context context, String assetName, String toPath) {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(toPath)) {
            FileUtils.copy(in, out);
        } catch (IOException e) {
            Log.e("AssetsUtils", "rwData: " + assetName + " -> " + toPath, e);
        }
    }
}
