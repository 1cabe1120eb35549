package com.vellelin.binocular.utils;

import java.nio.charset.Charset;

/**
 * Byte helpers for the device frames: ints as bytes, byte order, GBK strings and hex text.
 */
public class ByteUtils {

    private static final Charset GBK = Charset.forName("GBK");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The value in len bytes, high byte first; 258 in two bytes is {0x01, 0x02}.
     */
    public static byte[] intToLenBytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Bytes beyond len are dropped, so 258 in one byte is {0x02}.
            bytes[len - 1 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * A new array in reverse order; the given one (a CMD constant, say) is left as it is.
     */
    public static byte[] switchToBigOrlowBytes(byte[] src) {
        byte[] bytes = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            bytes[i] = src[src.length - 1 - i];
        }
        return bytes;
    }

    /**
     * The bytes from offset to the end as one int, high byte first.
     */
    public static int bytesToInt2(byte[] src, int offset) {
        int value = 0;
        // More than four bytes keep only the last four.
        for (int i = offset; i < src.length; i++) {
            // & 0xFF stops a negative byte from filling the high bits with ones.
            value = (value << 8) | (src[i] & 0xFF);
        }
        return value;
    }

    /**
     * The string's GBK bytes in a zero-filled array of len, cut off when longer.
     */
    public static byte[] StringToLenBytes1(String str, int len) {
        byte[] bytes = new byte[len];
        if (str != null) {
            // A cut may split a two-byte GBK character and leave half of it at the end.
            byte[] src = str.getBytes(GBK);
            System.arraycopy(src, 0, bytes, 0, Math.min(src.length, len));
        }
        return bytes;
    }

    /**
     * The bytes without their trailing zeros.
     */
    public static byte[] trimBytes(byte[] src) {
        int end = src.length;
        // Only the zeros at the end go; zeros inside the data stay.
        while (end > 0 && src[end - 1] == 0) {
            end--;
        }
        byte[] bytes = new byte[end];
        System.arraycopy(src, 0, bytes, 0, end);
        return bytes;
    }

    /**
     * Hex text, two digits a byte with nothing between.
     */
    public static String byteToString1(byte[] src) {
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            // The & 0x0F drops the sign bits the shift brings in, so the byte 0xA5 gives "A5".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Hex text as byteToString1 writes it, decoded as GBK.
     */
    public static String bytesToChineseHexGbk(String hex) {
        // A last odd digit is ignored, and a non-hex pair makes parseInt throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, GBK);
    }

    /**
     * Hex for the log, bytes split by spaces.
     */
    public static String byteToString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
