/*
 * Holds a TCP connection for an H.264 stream and lets a caller pull exact byte counts from it.
 * startSocket connects on a background thread and reports through myHandler. After that,
 * readLength, readSPSPPS and readFrame block the calling thread until the requested number of
 * bytes has arrived. A failed read, a failed send or a missing socket posts message 2, which
 * closes the socket and calls onDisconnected.
 */
package com.vellelin.binocular.tcp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vellelin.binocular.Frame;
import com.vellelin.binocular.base.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class H264Client {

    private Socket socket;
    private static H264Client h264Client;
    /**
     * The address fields are static, so config changes them for any instance, and the port starts
     * from Common.H264_PORT.
     */
    private static int port = Common.H264_PORT;
    private static String ip = "";

    private SocketThread socketThread;
    private SocketCallback callback;
    private final static String TAG = "daolema";

    public interface SocketCallback {

        void onConnected();

        void onDisconnected();
    }

    public static H264Client getInstance() {
        if (h264Client == null) h264Client = new H264Client();
        return h264Client;
    }

    public H264Client config(String ip, int port) {
        H264Client.ip = ip;
        H264Client.port = port;
        return h264Client;
    }

    public H264Client setSocketCallback(SocketCallback callback) {
        this.callback = callback;
        return h264Client;
    }

    public H264Client startSocket() {
        socketThread = new SocketThread();
        socketThread.start();
        return h264Client;
    }


    /**
     * Only connects, with a three-second timeout; reading is left to the callers of the read
     * methods.
     */
    private class SocketThread extends Thread {

        @Override
        public void run() {
            try {
                // The field is set before connecting, so a failed connect still finds a socket in
                // the handler and is reported as a disconnect.
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), 3000);
                if (socket == null || !socket.isConnected()) {
                    return;
                }
                myHandler.sendEmptyMessage(0);
            } catch (IOException e) {
                myHandler.sendEmptyMessage(2);
            }
        }
    }


    /**
     * Writes at once on the caller's thread, with no queue; a failure or a missing connection is
     * reported as a disconnect instead of being thrown.
     */
    public void send(final byte[] data) {
        if (socket != null && socket.isConnected()) {
            try {
                OutputStream ou = socket.getOutputStream();
                ou.write(data);
                ou.flush();
            } catch (IOException e) {
                myHandler.sendEmptyMessage(2);
            }
        } else {
            myHandler.sendEmptyMessage(2);
        }
    }

    public boolean isConnected() {
        if (socket != null && socket.isConnected()) {
            return true;
        }
        return false;
    }


    public void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }

    }

    public void reConnecte() {
        closeSocket();
        if (socketThread != null) {
            socketThread = null;
        }
        socketThread = new SocketThread();
        socketThread.start();
    }

    public void destroy() {
        closeSocket();
        if (socketThread != null) {
            socketThread = null;
        }
        if (callback != null) {
            callback = null;
        }
        h264Client = null;
    }

    /**
     * Returns the next 4 raw bytes, or returns null after posting a disconnect when the stream
     * ends or fails.
     */
    public byte[] readLength() {
        // The decoder's thread reads its own copy, as a disconnect on the main thread nulls the field.
        Socket socket = this.socket;
        if (socket == null || !socket.isConnected()) {
            myHandler.sendEmptyMessage(2);
            return null;
        }
        try {
            byte[] data = readBytes(socket.getInputStream(), 4);
            if (data != null) {
                return data;
            }
        } catch (IOException e) {
        }
        myHandler.sendEmptyMessage(2);
        return null;
    }


    /**
     * Reads exactly length bytes, blocking until they arrive; null means the connection was lost
     * and a disconnect was posted.
     */
    public byte[] readSPSPPS(int length) {
        Socket socket = this.socket;
        if (socket == null || !socket.isConnected()) {
            myHandler.sendEmptyMessage(2);
            return null;
        }
        try {
            Log.e("decode", "readSPSPPS-pppp: " + length);
            InputStream is = socket.getInputStream();
            byte[] data = readBytes(is, length);
            Log.e("decode", "readSPSPPS-ddd: ");
            if (data != null) {
                return data;
            }
        } catch (IOException e) {
        }
        myHandler.sendEmptyMessage(2);
        return null;
    }

    /**
     * Wraps exactly frameLength bytes in a Frame starting at offset 0; it returns null, after
     * posting a disconnect, if the stream ends first.
     */
    public Frame readFrame(int frameLength) {
        Socket socket = this.socket;
        if (socket == null || !socket.isConnected()) {
            myHandler.sendEmptyMessage(2);
            return null;
        }
        try {
            InputStream is = socket.getInputStream();
            byte[] data = readBytes(is, frameLength);
            if (data != null) {
                Frame frame = new Frame(data, 0, frameLength);
                return frame;
            }
        } catch (IOException e) {
        }
        myHandler.sendEmptyMessage(2);
        return null;
    }

    /**
     * Loops until length bytes are collected and asks for at most 1024 per read, since a read may
     * return fewer. For 2500 bytes it asks for 1024, 1024 and then 452 when each read is full. It
     * returns null on end of stream or on an IOException, and an empty array when length is 0 or
     * less.
     */
    public static byte[] readBytes(InputStream in, long length) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int cur;
        int read = 0;
        final int bufferSize = 1024;

        while (read < length) {
            long l = length - read;
            try {
                cur = in.read(buffer, 0, (int) Math.min(bufferSize, l));
            } catch (IOException e) {
                return null;
            }
            if (cur < 0) {
                return null;
            }

            read += cur;
            baos.write(buffer, 0, cur);
        }
        return baos.toByteArray();
    }

    /**
     * what 0 reports a connection. what 2 closes the socket and reports the loss only while a
     * socket is set, so repeated failures after the first one return early.
     */
    public Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (callback != null) {
                    callback.onConnected();
                }
            } else if (msg.what == 2) {
                if (socket == null) {
                    return;
                }
                closeSocket();
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        }
    };
}
