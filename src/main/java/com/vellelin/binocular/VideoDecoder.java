/*
 * Decodes an H.264 stream read from an H264Client onto a Surface with MediaCodec, on a background
 * Worker thread. start() creates and launches one Worker. The Worker first reads two
 * length-prefixed parameter blocks to configure the decoder. It then loops, reading
 * length-prefixed frames, queuing each into the codec and rendering every output buffer that is
 * ready. A 3-second timeout posted on the handler stops decoding and closes the client if
 * preparation has not finished by then. stop() only clears the running flag, so the thread ends
 * once its current read or codec call returns.
 */
package com.vellelin.binocular;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.vellelin.binocular.tcp.H264Client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * @desc 视频解码器
 */

public class VideoDecoder implements VideoCodec {
    private static final int HEAD_OFFSET = 512;
    private static final int NO_FRAME_DATA = -1;
    private static final int TYPE_SPS = 7;
    private static final int TYPE_PPS = 8;
    private static final int TYPE_FRAME_DATA = 5;
    private static final String TAG = "daolema";

    private Worker mWorker;
    private Surface mSurface;
    private H264Client h264Client;
    private byte[] mSps;
    private byte[] mPps;
    /**
     * Created with no Looper argument, so it is bound to the thread that builds the decoder. The
     * preparation timeout that the worker posts therefore runs on that thread, not on the worker.
     */
    private Handler handler=new Handler();
    /**
     * Wait in microseconds, 10 ms, for each input or output buffer dequeue.
     */
    private final int TIMEOUT_US = 10000;
    public VideoDecoder(Surface surface, H264Client h264Client) {
        mSurface = surface;
        this.h264Client = h264Client;
    }

    /**
     * 启动解码流程
     */
    public void start(int w,int h) {
        // Only one Worker exists at a time, so a second start() while one is running is ignored.
        // The w and h passed here become the decoder's format size.
        if (mWorker == null) {
            mWorker = new Worker(w,h);
            mWorker.setRunning(true);
            mWorker.start();
        }
    }

    /**
     * 停止解码流程
     */
    public void stop() {
        // Clearing the field lets a later start() build a fresh Worker, while the old thread winds
        // down on its own once it sees the flag.
        if (mWorker != null) {
            mWorker.setRunning(false);
            mWorker = null;
        }
    }

    /**
     * Reads the first four bytes as a little-endian int: {0x10, 0x27, 0, 0} gives 0x2710 = 10000.
     * The array needs at least four bytes. Null yields 0, which the PPS and frame reads treat as a
     * stop.
     */
    public int bytesToInt(byte[] bytes){
        if(bytes==null){
            return 0;
        }
        int addr = bytes[0] & 0xFF;
        addr |= ((bytes[1] << 8) & 0xFF00);
        addr |= ((bytes[2] << 16) & 0xFF0000);
        addr |= ((bytes[3] << 24) & 0xFF000000);
        return addr;
    }
    private class Worker extends Thread {
        private  int mWidth=1280;
        private  int mHeight=720;
        /**
         * Volatile because stop() and the timeout write it from another thread while run() polls
         * it.
         */
        volatile boolean isRunning;

        private MediaCodec decoder;
        private MediaCodec.BufferInfo mBufferInfo;

        public Worker(int w,int h) {
            mWidth=w;
            mHeight=h;
        }

        /**
         * 初始化解码工作
         *
         * @return 解码器配置的状态；true-解码器配置成功；false-解码器配置失败
         */
        public boolean prepare() {
            try {
                // Armed before any blocking read. run() removes it once prepare() returns, so it
                // fires only when reading the parameter sets and configuring take over 3000 ms.
                handler.postDelayed(prepareOuttimeRun,3000);
                mBufferInfo = new MediaCodec.BufferInfo();
                int spsLength= bytesToInt(h264Client.readLength());
                byte[] spsPpsBytes = h264Client.readSPSPPS(spsLength);
                if (spsPpsBytes == null) return false;
                // Copies from index 4 up to the declared length, dropping the block's first four
                // bytes: with a length of 20, mSps holds 16 bytes. The PPS below is cut the same
                // way.
                mSps= Arrays.copyOfRange(spsPpsBytes, 4, spsLength);

                int ppsLength= bytesToInt(h264Client.readLength());
                if (ppsLength==0) return false;
                spsPpsBytes = h264Client.readSPSPPS(ppsLength);
                if (spsPpsBytes == null) return false;
                mPps=Arrays.copyOfRange(spsPpsBytes, 4, ppsLength);
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                        MIME_TYPE, mWidth, mHeight);
                // Input buffers are sized to one byte per pixel, 921600 for 1280x720, which bounds
                // the largest frame that can be queued.
                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mHeight * mWidth);
                mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, mHeight);
                mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, mWidth);
                // csd-0 and csd-1 hand the SPS and PPS to the codec as codec-specific data before
                // start().
                mediaFormat.setByteBuffer("csd-0",ByteBuffer.wrap(mSps));
                mediaFormat.setByteBuffer("csd-1",ByteBuffer.wrap(mPps));
                try {
                    decoder = MediaCodec.createDecoderByType(MIME_TYPE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Passing the Surface makes the codec render decoded frames straight to it instead
                // of returning pixel data.
                decoder.configure(mediaFormat, mSurface, null, 0);
                decoder.start();

                return true;
            }catch (Exception e){
                return false;
            }

        }

        /**
         * 标志解码流程是否允许
         */
        public void setRunning(boolean isOK) {
            isRunning = isOK;
        }

        @Override
        public void run() {
            // A failed prepare skips the loop but still reaches release(), which copes with a null
            // decoder.
            if (!prepare()) {
                isRunning = false;

            }
            handler.removeCallbacks(prepareOuttimeRun);
            // Each decode() call returns when no input buffer frees up within the timeout, so the
            // flag is rechecked between batches.
            while (isRunning) {
                decode();
            }
            release();
        }

        private void decode() {
            boolean isEOS = false;
            while (!isEOS) {
                try {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        // A zero length, including the null-bytes case, or a null frame means the
                        // stream ended and stops the worker.
                        int frameLen = bytesToInt(h264Client.readLength());
                        if (frameLen==0) {
                            isRunning=false;
                            return;
                        }
                        Frame frame = h264Client.readFrame(frameLen);
                        if (frame == null) {
                            isRunning=false;
                            return;
                        }
                        ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                        if (buffer==null){
                            return;
                        }
                        buffer.clear();
                        if (frame == null) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                            isRunning = false;
                        } else {
                            buffer.put(frame.mData,0,frame.length);
                            // put() advanced the position, so clear() and limit() rewind the
                            // buffer to span exactly frame.length bytes from offset 0.
                            buffer.clear();
                            buffer.limit(frame.length);
                            // Every frame is queued with presentation time 0 and the key-frame
                            // flag.
                            decoder.queueInputBuffer(inIndex, 0, frame.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        }
                    }else {
                        isEOS=true;
                    }
                    int outIndex = decoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
                    // Drains all output ready now, rendering each buffer to the Surface (true) and
                    // handing it back to the codec. It stops at the first negative index, such as
                    // try-again or format change.
                    while (outIndex >= 0) {
                        decoder.getOutputBuffer(outIndex);
                        decoder.releaseOutputBuffer(outIndex, true);
                        outIndex = decoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
                    }
                }catch (Exception e){
                    // A codec in an error state or a failed read ends decoding, as a lost stream does.
                    isRunning = false;
                    return;
                }
            }
        }

        /**
         * Stops, then frees the codec; errors are swallowed so run() always ends quietly.
         */
        private void release() {
            try {
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }
            }catch (Exception e){

            }

        }


    }


    /**
     * Timeout action, run on the handler's thread: it stops the worker and closes the client's
     * socket if still connected.
     */
    private Runnable prepareOuttimeRun =new Runnable() {
        @Override
        public void run() {
            stop();

            Log.e("prepareOuttimeRun", "run: "+prepareOuttimeRun );
            if(h264Client.isConnected()){
                h264Client.closeSocket();
            }
        }
    };
}
