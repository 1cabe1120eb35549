/*
 * Keeps one TCP connection to a command port and turns its byte stream into framed responses.
 * startSocket runs a thread that connects, reads into the shared byteArray buffer and cuts
 * complete frames out of it. Each frame, the connect event and any failure are posted to
 * myHandler, which calls the SocketCallback on the handler's thread. When the connect event
 * arrives, the handler starts a SendThread that drains a queue of outgoing packets and a
 * HeartThread that queues a heartbeat every two seconds. config and setSocketCallback must come
 * before startSocket, since the thread reads ip and port when it runs.
 */
package com.vellelin.binocular.tcp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vellelin.binocular.tcp.base.ResponseBean;
import com.vellelin.binocular.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CmdClient {

    /**
     * Bytes received but not yet parsed into frames; it is static, so it is one buffer for every
     * instance, and the reading thread appends to it and trims it.
     */
    public static byte[] byteArray;
    /**
     * The current connection; send, isConnected, SendThread and the handler all go through this
     * field, and a reconnection replaces it.
     */
    private Socket socket;
    private static CmdClient mInstance;
    private String ip;
    private int port;

    private SocketThread socketThread;
    private SendThread sendThread;
    private HeartThread heartThread;
    private SocketCallback callback;


    private CmdClient() {
    }

    public interface SocketCallback {

        void onConnected();

        void onReceive(ResponseBean bean);

        void onDisconnected();
    }

    /**
     * Lazily creates the single instance without locking; after destroy, the next call builds a
     * fresh one.
     */
    public static CmdClient getInstance() {
        if (mInstance == null) mInstance = new CmdClient();
        return mInstance;
    }

    /**
     * Only stores the address used by the next connect; it does not reconnect by itself.
     */
    public CmdClient config(String ip, int port) {
        this.ip = ip;
        this.port = port;
        return mInstance;
    }

    public CmdClient setSocketCallback(SocketCallback callback) {
        this.callback = callback;
        return mInstance;
    }

    /**
     * Connecting happens on a new thread, so the result arrives later through the callback rather
     * than on return.
     */
    public CmdClient startSocket() {
        socketThread = new SocketThread();
        socketThread.start();
        return mInstance;
    }


    /**
     * Connects with a three-second timeout, then reads until the stream ends or fails.
     */
    private class SocketThread extends Thread {

        private Socket own;

        @Override
        public void run() {
            try {
                // Senders use the field; own stays fixed for this thread even after the field is
                // replaced or nulled.
                socket = own = new Socket();
                own.connect(new InetSocketAddress(ip, port), 3000);
                if (own == null || !own.isConnected()) {
                    return;
                }
                // A new connection starts with no bytes left from the last one.
                byteArray = null;
                InputStream is = own.getInputStream();  //得到输入流
                if (is != null) {
                    Log.e("syf", "run: is!=null");
                    // Message 0 tells the handler the link is up, and the handler then starts the
                    // send and heartbeat threads; send drops data until that has happened.
                    Message msg = new Message();
                    msg.what = 0;
                    myHandler.sendMessage(msg);
                }
                // Each read appends up to 900 bytes to byteArray by copying it into a larger
                // array, then parses as many whole frames as are present.
                byte[] buffer = new byte[900];
                int len = 0;
                while (true) {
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
                        // End of stream is turned into an exception, so a closed peer takes the
                        // same disconnect path as a read error.
                        throw new IOException();
                    }

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }

            } catch (IOException e) {
                Log.e("syf", "run: " + e.toString());
                Message msg = new Message();
                msg.what = 2;
                msg.obj = own;
                myHandler.sendMessage(msg);
            }
        }

        /**
         * Parses one frame from byteArray and recurses on any bytes left over. A frame starts with
         * the three header bytes, and its two bytes at offsets 8 and 9, decoded by ByteUtils, plus
         * 10 give its total size. Its payload starts at offset 10 and leaves out the last two
         * bytes. For example, a decoded value of 6 gives a 16-byte frame whose payload is bytes 10
         * to 13.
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

            // Without a header, or with fewer than 10 bytes from it, nothing is removed, and the
            // next read's bytes are appended before trying again.
            if (!hasHead || byteArray.length < headPostion + 10) {
                return;
            }
            byte[] lenData = new byte[]{byteArray[headPostion + 8], byteArray[headPostion + 9]};
            int len = ByteUtils.bytesToInt2(ByteUtils.switchToBigOrlowBytes(lenData), 0) + 10;
            // An incomplete frame stays in the buffer; parsing restarts from the first header once
            // more bytes arrive.
            if (byteArray.length < headPostion + len) {
                return;
            }
            // Frames of 10 or 11 bytes (decoded value 0 or 1) post nothing but are still removed
            // below.
            if (len >= 12) {
                byte[] datas = new byte[len];
                System.arraycopy(byteArray, headPostion, datas, 0, len);
                // The command bytes at offsets 4 and 5 are stored in reverse order.
                byte[] cmd = new byte[]{datas[5], datas[4]};
                byte[] bs = new byte[]{datas[7], datas[6]};
                byte[] returnData = new byte[datas.length - 12];
                System.arraycopy(datas, 10, returnData, 0, returnData.length);
                ResponseBean bean = new ResponseBean();
                bean.cmd = cmd;
                bean.data = returnData;

                // The bean is handed to the handler, so onReceive runs on the handler's thread,
                // not on this reading thread.
                Message mm = Message.obtain();
                mm.what = 1;
                mm.obj = bean;
                myHandler.sendMessage(mm);
            }


            // Any bytes before the header are dropped together with the frame. The rest is parsed
            // again at once, which handles several frames arriving in one read.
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
     * Only queues the packet; it is silently dropped when there is no connection or when the
     * connect message has not yet started the send thread.
     */
    public void send(final byte[] data) {
        if (socket != null && socket.isConnected() && sendThread != null) {
            sendThread.addData(data);
        }
    }

    public boolean isConnected() {
        if (socket != null && socket.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Closing the socket makes a blocked read on the reading thread throw, which ends that thread.
     * The sender and heartbeat loops stop on their next check of isRun.
     */
    public void closeSocket() {
        if (socketThread != null) {
            socketThread = null;
        }
        if (sendThread != null) {
            sendThread.stopRun();
        }
        if (heartThread != null) {
            heartThread.stopRun();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }

    }

    /**
     * Tears down the current link and starts a fresh connect on a new thread; the address and
     * callback are kept.
     */
    public void reConnecte() {
        closeSocket();
        if (socketThread != null) {
            socketThread = null;
        }
        socketThread = new SocketThread();
        socketThread.start();
    }

    /**
     * Clears the singleton, so getInstance afterwards returns a new object with no address or
     * callback.
     */
    public void destroy() {
        closeSocket();
        if (callback != null) {
            callback = null;
        }
        mInstance = null;
    }


    /**
     * Writes queued packets in order on its own thread and polls every 5 ms while the queue is
     * empty.
     */
    public class SendThread extends Thread {

        private boolean isRun = true;
        private List<byte[]> sendDatas;
        private int timers;

        public SendThread() {
            // The heartbeat and UI threads add while this thread takes.
            sendDatas = Collections.synchronizedList(new ArrayList<byte[]>());
        }

        /**
         * Pending packets are discarded; the loop ends at its next check of isRun.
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
                            // The packet is taken off the queue before it is written, and any
                            // exception is swallowed, so the loop goes on with the next one.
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
     * Queues a heartbeat packet from SendDataFactory every two seconds for as long as isRun stays
     * true.
     */
    public class HeartThread extends Thread {

        private boolean isRun = true;

        public void stopRun() {
            isRun = false;
        }

        @Override
        public void run() {
            super.run();
            while (isRun) {
                try {
                    if (sendThread != null) {
                        sendThread.addData(SendDataFactory.sendHeart());
                    }
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that created the instance, and every callback runs there. what 0 means connected, 1 carries
     * a ResponseBean, and 2 carries the socket that failed.
     */
    public Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Stopping the earlier sender and heartbeat first means new packets go only to the
                // new sender's queue.
                if (sendThread != null) {
                    sendThread.stopRun();
                }
                sendThread = new SendThread();
                sendThread.start();
                if (heartThread != null) {
                    heartThread.stopRun();
                }
                heartThread = new HeartThread();
                heartThread.start();
                if (callback != null) {
                    callback.onConnected();
                }
            } else if (msg.what == 1) {
                if (callback != null) {
                    callback.onReceive((ResponseBean) msg.obj);
                }
            } else if (msg.what == 2) {
                // A thread whose socket was already replaced by a reconnection reports nothing.
                if (socket != null && socket != msg.obj) {
                    return;
                }
                // closeSocket also stops the sender and heartbeat, so nothing is queued until the
                // next connect message.
                closeSocket();
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        }
    };


}
