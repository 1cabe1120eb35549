/*
 * Runs a TCP server on a fixed port and turns a client's byte stream into framed requests.
 * startServerSocket accepts clients on a background thread. Each accepted client becomes the
 * current socket and gets a reading SocketThread, which cuts frames out of its buffer, and a
 * SendThread, which writes the replies queued by sendData. Connect, request and disconnect events
 * are posted to myHandler and reach the OnServiceListener on the handler's thread. stopSocket ends
 * the current client, while stopService also closes the listening socket.
 */
package com.vellelin.binocular.tcp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vellelin.binocular.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectServer {

    /**
     * startServerSocket starts a listener only while this is null; stopService clears it so the
     * server can be started again.
     */
    private ServerSocket mServerSocket;
    private SendThread sendThread;
    private SocketThread socketThread;

    private static ConnectServer server;
    /**
     * The client currently served; each accept replaces it, and the reader, the sender and
     * sendData all go through this field.
     */
    private Socket socket;
    public OnServiceListener serviceListener;
    /**
     * Message codes for myHandler: CONNECTED carries the client's address as text, ONREQUEST
     * carries a RequestBean, and DISCONNECTED carries nothing.
     */
    private static final int CONNECTED = 0;
    private static final int ONREQUEST = 1;
    private static final int DISCONNECTED = 2;
    private static final String TAG = "syf";
    private static final int SERVER_HOST_PORT = 12583;

    public static ConnectServer getInstance() {
        if (server == null) {
            server = new ConnectServer();
        }
        return server;
    }

    public ConnectServer setServiceListener(OnServiceListener listener) {
        serviceListener = listener;
        return this;
    }

    public void startServerSocket() {
        if (mServerSocket == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Binding happens on the background thread, so a bind failure, like any
                        // other exception in this loop, ends the thread without a report.
                        mServerSocket = new ServerSocket(SERVER_HOST_PORT);
                        while (true) {
                            // accept blocks until a client connects; closing the server socket in
                            // stopService makes it throw, which ends this loop.
                            Socket client = mServerSocket.accept();
                            if (client != null && client.isConnected()) {
                                // The client is served: its requests are read and sendData writes to it.
                                socket = client;
                                socketThread = new SocketThread();
                                socketThread.start();
                                sendThread = new SendThread();
                                sendThread.start();
                                Message message = new Message();
                                message.what = CONNECTED;
                                message.obj = client.getInetAddress().getHostAddress();
                                myHandler.sendMessage(message);
                                Log.e(TAG, "run: getInetAddress->" + client.getInetAddress().getHostAddress() + "  " + client.getInetAddress().getAddress());
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }).start();
        }
    }

    /**
     * Stops both worker threads, then closes the current client and the listening socket. It does
     * nothing when the server is not listening.
     */
    public void stopService() {
        Log.e(TAG, "stopService: ");
        if (mServerSocket != null) {
            try {
                if (socketThread != null) {
                    socketThread.stopRun();
                }
                if (sendThread != null) {
                    sendThread.stopRun();
                }
                if (socket != null && socket.isConnected()) {
                    socket.close();
                }
                mServerSocket.close();
                mServerSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads from the current client until it is stopped, disconnected or failing, and parses
     * frames as they complete; every way out of run posts DISCONNECTED.
     */
    public class SocketThread extends Thread {

        private boolean isRun = true;
        /**
         * Unparsed bytes that belong to this reader only, so each new client starts with an empty
         * buffer.
         */
        public byte[] byteArray;

        /**
         * Only clears the flag; a read that is already blocked returns when data arrives or the
         * socket is closed.
         */
        public void stopRun() {
            isRun = false;
        }

        @Override
        public void run() {
            super.run();
            try {
                InputStream is = socket.getInputStream();  //得到输入流
                if (is == null || socket == null || !socket.isConnected()) {
                    Log.e(TAG, "cmd : DISCONNECTED 0");
                    isRun = false;
                    myHandler.sendEmptyMessage(DISCONNECTED);
                    return;
                }
                byte[] buffer = new byte[900];
                int len = 0;
                // The flag and the socket are checked again after each read, so stopRun takes
                // effect once the current read returns.
                while (isRun && socket != null && socket.isConnected()) {
                    len = is.read(buffer);
                    if (len > 0) {
                        if (byteArray == null) {
                            byteArray = new byte[len];
                            System.arraycopy(buffer, 0, byteArray, 0, len);
                        } else {
                            byte[] datas = new byte[byteArray.length + len];
                            System.arraycopy(byteArray, 0, datas, 0, byteArray.length);
                            System.arraycopy(buffer, 0, datas, byteArray.length, len);
                            byteArray = datas;
                        }
                        dealWithData();
                    } else if (len < 0) {
                        // End of stream is raised as an exception so it reaches the same
                        // disconnect report as a read error.
                        throw new IOException();
                    }

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
                Log.e(TAG, "cmd : DISCONNECTED 0");
                isRun = false;
                myHandler.sendEmptyMessage(DISCONNECTED);

            } catch (Exception e) {
                isRun = false;
                Log.e(TAG, "cmd : DISCONNECTED-e=" + e.toString());
                myHandler.sendEmptyMessage(DISCONNECTED);
            }
        }

        /**
         * Cuts one request frame from byteArray and recurses on what remains. The frame begins
         * with the three header bytes, and the two bytes at offsets 8 and 9, decoded by ByteUtils,
         * plus 10 give its full size. Its payload runs from offset 10 to two bytes before the end.
         * With a decoded value of 20, the frame is 30 bytes and the payload is bytes 10 to 27.
         */
        private void dealWithData() {
            byte[] head = new byte[]{0x1a, 0x72, 0x73,};
            if (byteArray.length < 10) {
                return;
            }
            boolean hasHead = false;
            int headPostion = 0;
            for (int i = 0; i < byteArray.length; i++) {
                if (byteArray[i] == head[0] && i + 1 < byteArray.length && byteArray[i + 1] == head[1]
                        && i + 2 < byteArray.length && byteArray[i + 2] == head[2]) {
                    headPostion = i;
                    hasHead = true;
                    break;
                }
            }

            // Nothing is consumed until a header and at least 10 bytes from it are present.
            if (!hasHead || byteArray.length < headPostion + 10) {
                return;
            }
            byte[] lenData = new byte[]{byteArray[headPostion + 8], byteArray[headPostion + 9]};
            int len = ByteUtils.bytesToInt2(ByteUtils.switchToBigOrlowBytes(lenData), 0) + 10;
            // An incomplete frame is left in place; the next read appends to it, and the header
            // search starts again from the beginning of the buffer.
            if (byteArray.length < headPostion + len) {
                return;
            }
            // Sizes of 10 or 11 produce no request, yet the frame is still removed below.
            if (len >= 12) {
                byte[] datas = new byte[len];
                System.arraycopy(byteArray, headPostion, datas, 0, len);
                // cmd holds the bytes at offsets 5 and 4, in that order.
                byte[] cmd = new byte[]{datas[5], datas[4]};
                byte[] bs = new byte[]{datas[7], datas[6]};
                byte[] returnData = new byte[datas.length - 12];
                System.arraycopy(datas, 10, returnData, 0, returnData.length);

                Log.e(TAG, "dealWithData-cmd: " + ByteUtils.byteToString(cmd));
                RequestBean bean = new RequestBean();
                bean.cmd = cmd;
                bean.data = returnData;

                // Posting through the handler moves onRequest off this reading thread.
                Message mm = Message.obtain();
                mm.what = ONREQUEST;
                mm.obj = bean;
                myHandler.sendMessage(mm);
            }


            // Bytes before the header leave with the frame. A non-empty rest is parsed at once, so
            // several frames from one read each become a request.
            if (byteArray.length == headPostion + len) {
                byteArray = null;
            } else {
                byte[] leftdatas = new byte[byteArray.length - headPostion - len];
                System.arraycopy(byteArray, headPostion + len, leftdatas, 0, leftdatas.length);
                byteArray = leftdatas;
                dealWithData();
            }
        }
    }

    /**
     * Stops the reader and sender for the current client and closes its socket, while the
     * listening socket keeps accepting. The field is cleared after a close or a failed close, but
     * a socket that was not connected is left as it is.
     */
    public void stopSocket() {
        try {
            if (socketThread != null) {
                socketThread.stopRun();
            }
            if (sendThread != null) {
                sendThread.stopRun();
            }
            if (socket != null && socket.isConnected()) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            socket = null;
        }

    }

    /**
     * Queues the reply for the sender thread; it is dropped without notice when no client is
     * connected.
     */
    public void sendData(final byte[] data) {
        if (socket != null && socket.isConnected() && sendThread != null) {
            sendThread.addData(data);
        }
    }

    /**
     * Writes queued replies, oldest first, to whichever socket the field holds at the time, and
     * sleeps 5 ms whenever the queue is empty.
     */
    public class SendThread extends Thread {

        private boolean isRun = true;
        private List<byte[]> sendDatas;

        public SendThread() {
            // Callers add from any thread while this thread takes.
            sendDatas = Collections.synchronizedList(new ArrayList<byte[]>());
        }

        /**
         * Unsent replies are discarded, and the loop stops at its next check.
         */
        public void stopRun() {
            isRun = false;
            sendDatas.clear();
        }

        public void addData(byte[] data) {
            sendDatas.add(data);
        }

        @Override
        public void run() {
            super.run();
            while (isRun) {
                try {
                    if (sendDatas.size() > 0) {
                        if (socket != null) {
                            OutputStream ou = socket.getOutputStream();
                            // remove(0) takes the packet off the queue before writing, and
                            // exceptions are ignored, so one failed write does not end the loop.
                            ou.write(sendDatas.remove(0));
                            ou.flush();
                        }
                    } else {
                        Thread.sleep(5);
                    }
                } catch (Exception e) {

                }
            }
        }
    }


    /**
     * Built with the no-argument Handler constructor, so listener callbacks run on the Looper of
     * the thread that created the singleton.
     */
    public Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONNECTED) {
                if (serviceListener != null) {
                    serviceListener.onConnected((String) msg.obj);
                }
            } else if (msg.what == ONREQUEST) {
                if (serviceListener != null) {
                    serviceListener.onRequest((RequestBean) msg.obj);
                }
            } else if (msg.what == DISCONNECTED) {
                // The client's threads and socket are shut down before the listener is told.
                stopSocket();
                if (serviceListener != null) {
                    serviceListener.onDisconnectd();
                }
            }
        }
    };

    /**
     * Callbacks run on myHandler's thread; onConnected receives the client's address as text.
     */
    public interface OnServiceListener {

        void onConnected(String ip);

        void onRequest(RequestBean bean);

        void onDisconnectd();
    }

}
