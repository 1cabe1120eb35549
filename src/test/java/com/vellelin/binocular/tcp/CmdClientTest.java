/*
 * Opens a loopback server socket, points the CmdClient singleton at it, and accepts the client's
 * connection before each test. The peer then writes frames built by the app's own factories in
 * three ways: split across writes, two joined in one write, and preceded by junk bytes. The
 * callback must receive four whole frames with the right commands and payloads. Other cases check
 * that a peer close is reported as one disconnect and that reconnecting keeps the new socket. The
 * singleton is destroyed after each test, since it outlives the test instance.
 */
package com.vellelin.binocular.tcp;

import android.os.Looper;

import com.vellelin.binocular.tcp.base.BaseDataBean;
import com.vellelin.binocular.tcp.base.CMD;
import com.vellelin.binocular.tcp.base.ResponseBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frames written by a peer on this machine reach CmdClient's callback whole, however the bytes arrive. */
@RunWith(RobolectricTestRunner.class)
public class CmdClientTest {
    /**
     * Filled by the callback in arrival order, and read by the waits and asserts.
     */
    private final List<ResponseBean> received = new ArrayList<>();
    private boolean connected;
    private int disconnects;
    private ServerSocket server;
    private Socket peer;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port, and binding only to loopback keeps the peer on this machine.
        // The five-second timeout makes accept fail instead of hanging if the client never
        // connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        CmdClient.getInstance().config("127.0.0.1", server.getLocalPort()).setSocketCallback(new CmdClient.SocketCallback() {
            public void onConnected() { connected = true; }
            public void onReceive(ResponseBean bean) { received.add(bean); }
            public void onDisconnected() { disconnects++; }
        }).startSocket();
        peer = server.accept();
        waitFor(() -> connected);
    }

    @After
    public void close() throws Exception {
        CmdClient.getInstance().destroy();
        peer.close();
        server.close();
    }

    @Test
    public void splitJoinedAndPrefixedFramesArriveWhole() throws Exception {
        byte[] listing = new byte[1000];
        for (int i = 0; i < listing.length; i++) listing[i] = (byte) i;
        // The payload is i cast to byte, so the values run 0 to 255 and wrap, and every byte value
        // appears inside the data.
        byte[] big = new BaseDataBean().getSendData(CMD.CMD_QUERY_IMAGE, listing);
        byte[] function = SendDataFactory.setFunctionState((byte) 2, (byte) 1);
        byte[] progress = SendDataFactory.updateProgressInfo(1000, 250);
        byte[] sure = SendDataFactory.sendUpdateSure();
        byte[] junk = {0x00, 0x1A, 0x72, 0x05, (byte) 0xFF};
        OutputStream out = peer.getOutputStream();
        // Only the first 12 bytes go out first, the length of a whole frame with no payload, as
        // the reconnect test reads. The rest follows after a pause, so the reader must hold a
        // partial frame across reads.
        out.write(big, 0, 12);
        out.flush();
        Thread.sleep(100);
        out.write(big, 12, big.length - 12);
        out.flush();
        Thread.sleep(100);
        // Two frames sent in one write must come out as two callbacks.
        out.write(join(function, progress));
        out.flush();
        Thread.sleep(100);
        // The junk holds 0x1A 0x72 followed by a byte other than 0x73, so the reader must match
        // the full three-byte start before taking a frame.
        out.write(join(junk, sure));
        out.flush();
        waitFor(() -> received.size() == 4);
        assertFrame(new byte[]{0x20, 0x04}, listing, received.get(0));
        assertFrame(new byte[]{0x20, 0x21}, new byte[]{2, 1}, received.get(1));
        // The progress payload is two big-endian ints: 1000 is 00 00 03 E8 and 250 is 00 00 00 FA.
        assertFrame(new byte[]{0x00, 0x01}, new byte[]{0, 0, 0x03, (byte) 0xE8, 0, 0, 0, (byte) 0xFA}, received.get(2));
        // The update-sure frame carries an empty payload.
        assertFrame(new byte[]{0x20, 0x18}, new byte[0], received.get(3));
    }

    @Test
    public void peerClosingReportsDisconnected() throws Exception {
        peer.close();
        waitFor(() -> disconnects == 1);
        assertFalse(CmdClient.getInstance().isConnected());
        assertTrue(received.isEmpty());
    }

    @Test
    public void reconnectingKeepsTheNewConnection() throws Exception {
        connected = false;
        CmdClient.getInstance().reConnecte();
        try (Socket second = server.accept()) {
            waitFor(() -> connected);
            // The heartbeat thread writes to the new connection too, so its frame may come first
            // with another sequence byte: only the command is compared.
            CmdClient.getInstance().send(SendDataFactory.sendHeart());
            second.setSoTimeout(3000);
            // Reads one whole empty-payload frame. Bytes 0 to 2 are the start marker, and the
            // command sits at indexes 4 and 5 in the reverse of CMD_HEART's order, hence the swap.
            byte[] frame = second.getInputStream().readNBytes(12);
            assertArrayEquals(new byte[]{0x1A, 0x72, 0x73}, Arrays.copyOfRange(frame, 0, 3));
            assertArrayEquals(CMD.CMD_HEART, new byte[]{frame[5], frame[4]});
            // Replacing the connection must not be reported as a disconnect.
            assertEquals(0, disconnects);
        }
    }

    private static void assertFrame(byte[] cmd, byte[] payload, ResponseBean bean) {
        assertArrayEquals(cmd, bean.cmd);
        assertArrayEquals(payload, bean.data);
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 250 × 20 ms, about five seconds, idling the main looper each round so
        // that work posted there runs. The final assert reports a timeout as a failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
