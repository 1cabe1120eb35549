package com.vellelin.binocular.utils;

public class StringUtil {

    /**
     * True for a string that is neither null nor "".
     */
    public static boolean isNotEmpty(String str) {
        // A string of spaces counts as not empty.
        return str != null && str.length() > 0;
    }
}
