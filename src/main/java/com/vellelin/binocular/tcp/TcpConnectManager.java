/*
 * Probes a list of candidate IP addresses in parallel on one stored port to find which ones accept
 * a TCP connection, and reports through TcpConnectCallback. config must set the port before
 * startTryConnect, because every probe thread reads it. Each SocketThread connects with a 3-second
 * timeout, closes the socket at once, and posts what 0 on success or -1 on failure to myHandler.
 * The handler counts replies and calls onTryEnd once every probe has answered, then drops the
 * callback so later replies trigger nothing.
 */
package com.vellelin.binocular.tcp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class TcpConnectManager {

    // 单例模式实例
    private static TcpConnectManager mInstance;
    private TcpConnectCallback callback;
    private String ip;
    private int port;
    /**
     * trySize is how many probes were started, and crruSize is how many have reported back so far.
     */
    private int trySize;
    private int crruSize;

    private TcpConnectManager() {
    }

    public static TcpConnectManager getInstance() {
        if (mInstance == null) {
            mInstance = new TcpConnectManager();
        }
        return mInstance;
    }

    public TcpConnectManager config(String ip, int port) {
        this.ip = ip;
        this.port = port;
        return mInstance;
    }
    public TcpConnectManager setTcpConnectCallback(TcpConnectCallback callback) {
        this.callback = callback;
        Log.e("syf", "setTcpConnectCallback: "+callback );
        return mInstance;
    }
    public TcpConnectManager startTryConnect(List<String> ips) {
        // A 5-second runnable is scheduled here and removed by the first successful reply.
        myHandler.postDelayed(outTimeRun,5000);
        trySize= ips.size();
        // The reply count is reset so that a repeated probe run is not ended early by counts left
        // from an earlier run.
        crruSize=0;
        for (int i = 0; i < ips.size(); i++) {
            SocketThread socketThread = new SocketThread(ips.get(i), port);
            socketThread.start();
        }
        return mInstance;
    }

    public interface TcpConnectCallback{
        void onConnected(String ip);
        void onTryEnd();
    }

    /**
     * After this, getInstance builds a new manager, so config and setTcpConnectCallback must be
     * called again.
     */
    public void destroy(){
        if(callback!=null){
            callback=null;
        }
        mInstance=null;
    }

    // 超时后不做任何处理
    public  Runnable outTimeRun=new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so
     * callbacks run on that thread and not on the probe threads.
     */
    public   Handler myHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                //找到tcp连接,并记录ip
                if(callback!=null){
                    myHandler.removeCallbacks(outTimeRun);
                    callback.onConnected((String) msg.obj);
                }
                crruSize++;
            }else {
                crruSize++;
            }
            // For example, with three IPs where two fail and one connects, the third reply brings
            // crruSize to 3, which is at least 3, so onTryEnd fires. Every success that arrives
            // before then also gets its own onConnected.
            if (crruSize>=trySize){
                if(callback!=null){
                    callback.onTryEnd();
                    callback=null;
                }
            }
        }
    };


    private class SocketThread extends Thread{
        public String ip;
        public int port;
        private Socket socket;


        public SocketThread(String ip, int port) {
            this.ip = ip;
            this.port = port;

        }

        @Override
        public void run() {
            try {
                socket =  new Socket();
                socket.connect(new InetSocketAddress(ip, port),3000);
                if (socket != null && socket.isConnected()) {
                    InputStream is = socket.getInputStream();
                    if (is != null) {
                        Log.e("syf", "连接成功: " + ip);
                        Message message = new Message();
                        message.obj = ip;
                        message.what = 0;
                        myHandler.sendMessage(message);
                        // The flag is set before closing, so if an IOException follows the success
                        // message, the catch returns instead of also posting a failure; each probe
                        // is then counted only once.
                        isHaveClose=true;
                        closeSocket();
                    }
                }

            } catch (IOException e) {
                Log.e("syf:", "run: "+ip );
                if(isHaveClose){
                    return;
                }
                closeSocket();
                Message message=new Message();
                message.what=-1;
                message.obj=ip;
                myHandler.sendMessage(message);
            }
        }

        private boolean isHaveClose;
        /**
         * The socket field is set to null after closing, so a second call does nothing, and a
         * failing close is only logged.
         */
        public void closeSocket() {
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
        }
    }

}
