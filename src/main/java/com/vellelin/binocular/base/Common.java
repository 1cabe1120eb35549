/*
 * Holds app-wide values: media directory paths built from external storage when the class loads,
 * the access point name and password, and socket ports. It also holds mutable statics, IP,
 * IS_USE_TCP and UPDATE_PATH, that other code sets and reads.
 */
package com.vellelin.binocular.base;

import android.os.Environment;

/**
 * 常量
 * 
 */
public class Common {
    public static final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
    public static final String PHOTO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/camera/Pictures";
    public static final String VIDEO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/camera/Videos";
    /**
     * DeviceListDialog compares this with a device's ip to tell whether the live H264Client is on
     * that device.
     */
    public static       String IP;

    public static boolean IS_USE_TCP = false;

    public static String UPDATE_PATH;

    public static final String  AP_NAME = "GEMINI_XXXXXXXXX";
    public static final String  AP_PWD  = "87654321";
    public static final int     H264_PORT = 12580;
    public static final int     H264_ID   = 12580;
    public static final int     CMD_PORT  = 12581;
}
