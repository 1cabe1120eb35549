package com.vellelin.binocular.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes the file scaled down by a power of two to about width x height, so a large photo
     * does not fill the memory; null when the file can't be decoded.
     */
    public static Bitmap getBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With only the bounds asked for, no pixels are decoded; this fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles while the image stays at least width x height after the next halving. For
        // 4000x3000 asked at 1000x700, 2 gives 2000x1500 and 4 gives 1000x750. 8 would give 500
        // wide, so the size stays 4.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
