/*
 * Registers a fake H.264 decoder with Robolectric's MediaCodec shadow that records each input
 * buffer and the format it is configured with. It then sets the app's TCP flag and connects to the
 * simulated device. One case checks that the TCP client is connected, that the SurfaceView is
 * shown in place of the TextureView, and that parameter sets and a keyframe reach the decoder. The
 * other makes the codec throw after a set count and checks that the decoder's worker thread ends.
 */
package com.vellelin.binocular;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;

import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.tcp.H264Client;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** TCP live view, H.264 from the device on 12580 into MediaCodec. */
public class TcpLiveViewTest extends DeviceTestBase {
    /**
     * A copy of each input buffer in arrival order. The codec thread appends while the test thread
     * reads, hence the copy-on-write list.
     */
    private final List<byte[]> fed = new CopyOnWriteArrayList<>();
    /**
     * Written by the codec when it is configured and read by the test thread, hence volatile.
     */
    private volatile MediaFormat format;
    /**
     * Count of recorded frames at which process starts throwing; MAX_VALUE means it never does.
     */
    private volatile int failAfter = Integer.MAX_VALUE;

    @Before
    public void codec() {
        ShadowMediaCodec.addDecoder(VideoCodec.MIME_TYPE, new ShadowMediaCodec.CodecConfig(640 * 480, 640 * 480, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The throw comes before the frame is recorded, so failAfter = 3 leaves exactly
                // three frames in fed.
                if (fed.size() >= failAfter) throw new IllegalStateException("codec in an error state");
                // The bytes are copied out because the codec's buffer is not kept after process
                // returns.
                byte[] frame = new byte[in.remaining()];
                in.get(frame);
                fed.add(frame);
            }

            @Override
            public void onConfigured(MediaFormat f, Surface surface, MediaCrypto crypto, int flags) {
                format = f;
            }
        }));
        // A static flag, set before each test's connect so the connection takes the TCP path.
        Common.IS_USE_TCP = true;
    }

    @Test
    public void tcpModeStreamsH264IntoTheDecoder() throws Exception {
        connect();
        assertTrue(H264Client.getInstance().isConnected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgv_wifi).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.texture_view).getVisibility());
        assertNull(ReflectionHelpers.getField(main, "client"));
        waitFor("frames fed to the decoder", () -> fed.size() >= 5);
        // The first bytes of csd-0 and csd-1 are the H.264 NAL headers of a sequence parameter set
        // (type 7) and a picture parameter set (type 8).
        assertEquals(0x67, format.getByteBuffer("csd-0").get(0));
        assertEquals(0x68, format.getByteBuffer("csd-1").get(0));
        // The first frame begins with the Annex B start code 00 00 00 01, followed by an IDR slice
        // header (type 5).
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, Arrays.copyOf(fed.get(0), 5));
    }

    @Test
    public void aCodecErrorEndsTheDecoding() throws Exception {
        failAfter = 3;
        connect();
        waitFor("decoder started", () -> ReflectionHelpers.getField(main, "videoDecoder") != null);
        // Reaches the decoder's private worker thread by reflection, so the wait below can watch
        // it finish.
        Thread worker = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "videoDecoder"), "mWorker");
        waitFor("decoding ended", () -> !worker.isAlive());
        assertEquals(3, fed.size());
    }
}
