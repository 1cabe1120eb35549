/*
 * Uploads and downloads single files over FTP on background threads using Apache Commons Net, and
 * reports each step as a status string to listener callbacks through an Android Handler. The host,
 * port and credentials are static and shared by every transfer. uploadFile and downloadFile each
 * start a thread that runs ftpUpload or downloadSingleFile, which keep their client and streams in
 * fields so that stopUpload or stopDownload, called from another thread, can close them to abort
 * the transfer. The handler sends what 0 to the upload listener and what 1 to the download
 * listener. getConnectedIP separately lists the IP addresses in the device's ARP table.
 */
package com.vellelin.binocular.ftp.ftp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A single shared instance, obtained through getInstance, so the listeners and connection state
 * are common to all callers.
 */
public class FtpClientManager {

    /**
     * These strings travel as msg.obj and reach the listeners as currentStep, so callers compare
     * against these constants to tell the steps apart.
     */
    public static final String FTP_CONNECT_SUCCESSS = "ftp连接成功";
    public static final String FTP_CONNECT_FAIL = "ftp连接失败";
    public static final String FTP_DISCONNECT = "ftp断开连接";
    public static final String FTP_UPLOAD_SUCCESS = "ftp文件上传成功";
    public static final String FTP_UPLOAD_FAIL = "ftp文件上传失败";
    public static final String FTP_UPLOAD_LOADING = "ftp文件正在上传";
    public static final String FTP_DOWN_LOADING = "ftp文件正在下载";
    public static final String FTP_DOWN_SUCCESS = "ftp文件下载成功";
    public static final String FTP_DOWN_FAIL = "ftp文件下载失败";
    /**
     * Sent with the server file size in arg1, capped at Integer.MAX_VALUE because arg1 is an int.
     */
    public static final String FTP_DOWN_FILE_LEN = "ftp下载文件大小";
    public static final String FTP_FILE_NOTEXISTS = "ftp上文件不存在";

    /**
     * The host stays empty until setUrl is called; the port is parsed with Integer.parseInt on
     * every connect.
     */
    private static String url="";
    private static String port="8888";
    private static String username="ftpuser";
    private static String password="YOUR_FTP_PASSWORD";

    private static FtpClientManager ftpManager;
    /**
     * The current download's client and streams are kept here only so that stopDownload can reach
     * them; the worker thread reads through its own local copies.
     */
    private FTPClient downloadFtpClient;
    private OutputStream out;
    private InputStream input;

    public DownLoadProgressListener downLoadProgressListener;


    /**
     * The current upload's client and file stream, shared between the worker thread and
     * stopUpload.
     */
    private FTPClient updateFtpClient;
    private BufferedInputStream buffIn;

    public interface UploadProgressListener{
        void onUploadProgress(String currentStep, long uploadSize, File file);
    }

    public interface DownLoadProgressListener{
        void onDownLoadProgress(String currentStep, long downProcess, File file);
    }


    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * manager, so callbacks run there rather than on the transfer threads.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (uploadProgressListener != null) {
                    // Upload steps carry no size or file, so the listener always gets -1 and null
                    // here.
                    uploadProgressListener.onUploadProgress((String) msg.obj, -1, null);
                }
            }else if (msg.what == 1){
                // Every download step comes here, on the handler's thread; arg1 carries the value
                // of a step that has one (the size, the percentage while loading).
                if (downLoadProgressListener != null) {
                    downLoadProgressListener.onDownLoadProgress((String) msg.obj, msg.arg1, null);
                }
            }
        }
    };

    private  FtpClientManager() {
    }

    /**
     * Lazily created on first call; every later call returns the same object.
     */
    public static FtpClientManager getInstance(){
        if (ftpManager == null) {
            ftpManager = new FtpClientManager();
        }
        return ftpManager;
    }

    /**
     * Returns this for chaining; since url is static, it changes the host for every later upload
     * and download.
     */
    public FtpClientManager setUrl(String mUrl){
        FtpClientManager.url = mUrl;
        return this;
    }

    private UploadProgressListener uploadProgressListener;

    public void setUploadProgressListener(UploadProgressListener litener){
        uploadProgressListener = litener;
    }

    /**
     * Replaces the shared upload listener, then runs the whole upload on a new thread so the
     * caller's thread is not blocked by network I/O.
     */
    public void uploadFile(final String filePath, final String remotePath, final UploadProgressListener listener){
        uploadProgressListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
               FtpClientManager.this.ftpUpload(filePath,remotePath);
            }
        }).start();
    }

    /**
     * Aborts a running upload by closing the stream and client that the worker is using; the
     * worker then finishes through its catch and finally blocks.
     */
    public void stopUpload(){
        try {
            if (buffIn != null) {
                buffIn.close();
                buffIn = null;
            }
            if (updateFtpClient != null) {
                updateFtpClient.disconnect();
                updateFtpClient = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects with a 5 second timeout, logs in, creates and enters remotePath, switches to
     * passive binary mode, and stores the local file under its base name, posting a what 0 message
     * for each outcome.
     */
    private void ftpUpload(String filePath,String remotePath){
        updateFtpClient = new FTPClient();
        buffIn = null;
        try {
            //连接超时5秒设置
            updateFtpClient.setConnectTimeout(5000);
            //连接ip地址
            updateFtpClient.connect(url, Integer.parseInt(port));

            boolean flag = updateFtpClient.login(username, password);
            int reply = updateFtpClient.getReplyCode();
            if (flag && FTPReply.isPositiveCompletion(reply)){
                Message message = new Message();
                message.what = 0;
                message.obj = FTP_CONNECT_SUCCESSS;
                handler.sendMessage(message);
                // makeDirectory results are ignored, so a level that already exists just returns
                // false and the loop goes on to the next one.
                String[] dirs = remotePath.split("/");
                if (dirs.length == 1) {
                    updateFtpClient.makeDirectory(remotePath);
                }else {
                    for (int i = 0; i < dirs.length; i++) {
                        if (dirs[i] != null && !dirs[i].equals("")) {
                            // "a/b" makes a and a/b; "/a/b" makes /a and /a/b.
                            String str = dirs[0];
                            for (int j =1; j <= i; j++) {
                                str = str + "/" + dirs[j];
                            }
                            updateFtpClient.makeDirectory(str);
                        }

                    }
                }
                // The result is ignored; if the change fails, storeFile writes into the login
                // directory.
                updateFtpClient.changeWorkingDirectory(remotePath);

                updateFtpClient.setBufferSize(1024 * 5);
                updateFtpClient.setControlEncoding("UTF-8");
                updateFtpClient.enterLocalPassiveMode();  /**进入被动数据模式*/
                updateFtpClient.setFileType(FTP.BINARY_FILE_TYPE);  /*设置上传文件的格式*/

                buffIn = new BufferedInputStream(new FileInputStream(filePath));
                ProgressInputStream progressInput = new ProgressInputStream(buffIn,uploadProgressListener,new File(filePath));
                // The remote name is the text after the last '/', so "/sdcard/x.jpg" is stored as
                // "x.jpg"; a path without '/' gives lastIndexOf -1 and keeps the whole string.
                boolean success = updateFtpClient.storeFile(filePath.substring(filePath.lastIndexOf("/") + 1),progressInput);
                if (success) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = FTP_UPLOAD_SUCCESS;
                    handler.sendMessage(msg);
                }else {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = FTP_UPLOAD_FAIL;
                    handler.sendMessage(msg);
                }
            }else {
                Message message = new Message();
                message.what = 0;
                message.obj = FTP_CONNECT_FAIL;
                handler.sendMessage(message);
            }
        } catch (IOException e) {
            Message msg1 = new Message();
            msg1.what = 0;
            msg1.obj = FTP_DISCONNECT;
            handler.sendMessage(msg1);
        } finally {
            // Runs on every path, including the login failure branch, and nulls the fields so
            // stopUpload finds nothing left to close.
            try {
                if (buffIn != null) {
                    buffIn.close();
                    buffIn = null;
                }
                if (updateFtpClient != null) {
                    updateFtpClient.disconnect();
                    updateFtpClient = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDownLoadProgressListener(DownLoadProgressListener downLoadProgressListener) {
        this.downLoadProgressListener = downLoadProgressListener;
    }

    /**
     * Sets the shared download listener and runs the transfer on a new thread; progress reaches
     * the listener only through the handler.
     */
    public void downloadFile(final String serverPath, final String localPath, final String fileName, final DownLoadProgressListener listener){
        downLoadProgressListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadSingleFile(serverPath, localPath, fileName,listener);
            }
        }).start();

    }

    public void stopDownload(){
        try {
            if (out != null) {
                out.close();
                out = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (downloadFtpClient != null) {
                downloadFtpClient.disconnect();
                downloadFtpClient = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in, checks that serverPath exists, resumes or restarts the local copy, streams the data
     * while posting percentages, then confirms the transfer with the server; each outcome is
     * posted as a what 1 message.
     */
    public void downloadSingleFile(String serverPath, String localPath, String fileName, DownLoadProgressListener listener) {

        // The worker uses its own references; stopDownload closes them from the UI thread and nulls
        // only the fields.
        FTPClient downloadFtpClient = this.downloadFtpClient = new FTPClient();
        OutputStream out = null;
        InputStream input = null;
        try {
            //连接超时5秒设置
            downloadFtpClient.setConnectTimeout(5000);
            //连接ip地址
            Log.e("syf", "downloadSingleFile:url= " + url);
            downloadFtpClient.connect(url, Integer.parseInt(port));
            //用户管理登陆
            boolean flag = downloadFtpClient.login(username, password);
            // 获取响应码
            int reply = downloadFtpClient.getReplyCode();
            // A failed login returns early, but the finally block still disconnects the client.
            if (!flag || !FTPReply.isPositiveCompletion(reply)) {
                Log.e("syf", "downloadSingleFile FTP_CONNECT_FAIL: " );
                Message msg1 = new Message();
                msg1.what = 1;
                msg1.obj = FTP_CONNECT_FAIL;
                handler.sendMessage(msg1);
                return;
            }
            Message msg1 = new Message();
            msg1.what = 1;
            msg1.obj = FTP_CONNECT_SUCCESSS;
            handler.sendMessage(msg1);
            downloadFtpClient.setBufferSize(1024 * 5);
            downloadFtpClient.setControlEncoding("UTF-8");
            downloadFtpClient.enterLocalPassiveMode();  /**进入被动数据模式*/
            downloadFtpClient.setFileType(FTP.BINARY_FILE_TYPE);//二进制读取  /*设置下载文件的格式*/
            //获取到FPT上要下载的文件，在进行操作
            Log.e("syf", "downloadSingleFile--serverPath: " + serverPath);
            FTPFile[] files = downloadFtpClient.listFiles(serverPath);
            Log.e("syf", "downloadSingleFile: " + files.length);
            // An empty listing is taken to mean that the remote file does not exist.
            if (files.length == 0) {
                handler.obtainMessage(1, FTP_FILE_NOTEXISTS).sendToTarget();
                return;
            }
            File dir = new File(localPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The path is plain concatenation, so localPath must end with a separator:
            // "/sdcard/dl/" plus "a.bin" gives "/sdcard/dl/a.bin".
            String filePath = localPath + fileName;
            // The first listed entry's size is taken as the total for the resume check and the
            // percentages.
            long serverSize = files[0].getSize(); //获取文件大小
            handler.obtainMessage(1, (int) Math.min(serverSize, Integer.MAX_VALUE), 0, FTP_DOWN_FILE_LEN).sendToTarget();
            File localFile = new File(filePath);
            long localSize = 0;
            if (localFile.exists()) {
                localSize = localFile.length(); //如果本地文件存在，获取本地文件大小
                // A shorter local file is kept and resumed; an equal or longer one is deleted and
                // fetched again. With a server size of 1000, a local size of 400 resumes at offset
                // 400, while a local size of 1000 restarts at 0.
                if (localSize >= serverSize) {//大于等于服务器文件大小
                    File file = new File(filePath);
                    file.delete();//删除文件
                    localSize = 0;
                }
            }
            // One percent of the file, for example 20000 bytes for a 2000000 byte file.
            long step = serverSize / 100;
            long process = 0;
            // A resumed download counts the bytes already here.
            long currentSize = localSize;
             // Opens in append mode and sets the restart offset so that the server skips the bytes
             // already saved and the new bytes follow them.
             out = this.out = new FileOutputStream(localFile, true);
             downloadFtpClient.setRestartOffset(localSize);
             input = this.input = downloadFtpClient.retrieveFileStream(serverPath);
            if (input == null) {
                // The server refused the transfer.
                handler.obtainMessage(1, FTP_DOWN_FAIL).sendToTarget();
                return;
            }
            byte[] b = new byte[1024];
            int len;
            while ((len = input.read(b)) != -1) {
                out.write(b, 0, len);
                currentSize = currentSize + len;
                // files under 100 bytes have no percent step
                if (step > 0 && currentSize / step != process) {
                    process = currentSize / step;
                    if (process % 5 == 0) {  //每隔%5才告诉界面一次
                        handler.obtainMessage(1, (int) process, 0, FTP_DOWN_LOADING).sendToTarget();
                    }
                }
            }
            // The streams are closed before completePendingCommand, which reads the server's final
            // reply only after the data connection ends.
            out.flush();
            out.close();
            input.close();
            //此方法是来确保流处理完毕，如果没有此方法，可能会造成现程序死掉
            if (downloadFtpClient.completePendingCommand()) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = FTP_DOWN_SUCCESS;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = FTP_DOWN_FAIL;
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            // Any I/O failure, including streams closed by stopDownload, is reported as
            // FTP_DISCONNECT.
            Log.e("syf", "downloadSingleFile IOException: " + e.toString() );
            Message msg1 = new Message();
            msg1.what = 1;
            msg1.obj = FTP_DISCONNECT;
            handler.sendMessage(msg1);
        } finally {
            // Also runs after each early return, so the client is disconnected on every path.
            try {
                if (out != null) {
                    out.close();
                }
                if (input != null) {
                    input.close();
                }
                if (downloadFtpClient != null) {
                    downloadFtpClient.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取ip列表
     */
    public ArrayList<String> getConnectedIP() {
        // Reads the kernel ARP table and keeps the first column, the IP address, of each row that
        // has at least four space-separated fields. Any error stops the reading and returns what
        // was collected so far, which may be an empty list.
        ArrayList<String> connectedIP = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // the first line is the column header
            String line = br.readLine();
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    String ip = splitted[0];
                    connectedIP.add(ip);
                    Log.e("syf", "getConnectedIP: " + ip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectedIP;
    }
}
