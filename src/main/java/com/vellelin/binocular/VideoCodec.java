/*
 * Constant H.264 settings for MIME type, key-frame interval, bitrate and frame rate.
 */
package com.vellelin.binocular;

/**
 * @desc 视频编解码参数
 */

public interface VideoCodec {
    final String MIME_TYPE = "video/avc";
    final int VIDEO_I_FRAME_INTERVAL = 5;
    final int VIDEO_BITRATE = 4000000;
    final int VIDEO_FRAME_PER_SECOND = 15;
}
