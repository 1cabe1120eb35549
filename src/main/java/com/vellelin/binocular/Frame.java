package com.vellelin.binocular;

/**
 * One H.264 frame read from H264Client: the bytes, where they start and how many there are.
 */
public class Frame {
    /**
     * The frame is the length bytes of mData from offset on; the array may hold more than the
     * frame.
     */
    public byte[] mData;
    public int offset;
    public int length;

    public Frame(byte[] data, int offset, int length) {
        this.mData = data;
        this.offset = offset;
        this.length = length;
    }
}
