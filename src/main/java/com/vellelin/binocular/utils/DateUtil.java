package com.vellelin.binocular.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The time as yyyy-MM-dd HH:mm:ss in the phone's time zone.
     */
    public static String getDateTime(long millis) {
        // A new formatter each call, because SimpleDateFormat can't be shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
