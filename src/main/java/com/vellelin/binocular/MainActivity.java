/*
 * Runs the main screen of a phone client for a networked device that streams live video. It checks
 * that the phone is on a 192.168.43.x network, lets the user pick a device, opens a command socket
 * to it and shows its video. The video comes either from an H264 TCP stream decoded onto the
 * SurfaceView or from an RTSP stream played in the TextureView, as Common.IS_USE_TCP chooses. Menu
 * picks build command frames with SendDataFactory and send them through the shared CmdClient.
 * Replies come back through cmdCallback.onReceive, which fills the file list, storage, function,
 * compass and version views. Chosen photos and videos are fetched over FTP, copied to DCIM and
 * added to the media store.
 */
package com.vellelin.binocular;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.bean.DeviceInfoBean;
import com.vellelin.binocular.bean.FileInfoBean;
import com.vellelin.binocular.dialog.DeviceListDialog;
import com.vellelin.binocular.dialog.DownloadProgressDialog;
import com.vellelin.binocular.dialog.MyProgressDialog;
import com.vellelin.binocular.dialog.SureDialog;
import com.vellelin.binocular.dialog.TwoBtnMessageDialog;
import com.vellelin.binocular.dialog.UpdateInfoDialog;
import com.vellelin.binocular.ftp.FileUtils;
import com.vellelin.binocular.ftp.ftp.FtpClientManager;
import com.vellelin.binocular.tcp.CmdClient;
import com.vellelin.binocular.tcp.H264Client;
import com.vellelin.binocular.tcp.SendDataFactory;
import com.vellelin.binocular.tcp.base.CMD;
import com.vellelin.binocular.tcp.base.ResponseBean;
import com.vellelin.binocular.utils.AssetsUtils;
import com.vellelin.binocular.utils.ByteUtils;
import com.vellelin.binocular.utils.ScreenUtils;
import com.vellelin.binocular.utils.SpUtil;
import com.vellelin.binocular.utils.ToastUtil;
import com.vellelin.binocular.widget.ArcView;
import com.vellelin.binocular.widget.BatteryStateView;
import com.vellelin.binocular.widget.CampassController;
import com.vellelin.binocular.widget.FileController;
import com.vellelin.binocular.widget.FunctionController;
import com.vellelin.binocular.widget.MenuController;
import com.vellelin.binocular.widget.StoreController;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jalrinix.video.EasyPlayerClient;

import static com.vellelin.binocular.base.Common.DCIM_PATH;
import static com.vellelin.binocular.base.Common.IP;
import static com.vellelin.binocular.base.Common.PHOTO_DIR;
import static com.vellelin.binocular.base.Common.VIDEO_DIR;

public class MainActivity extends AppCompatActivity {

    /**
     * The 4:3 aspect used to size the video view from the screen height. The multiply runs before
     * the divide, so rounding happens only once. For example, a 768-pixel-tall screen gives 768 *
     * 1024 / 768 = 1024 pixels of width.
     */
    private static final int WIDTH = 1024, HEIGHT = 768;
    /**
     * Cap in pixels on the settings column beside the video. In onCreate, a 2000 by 768 screen
     * gives video width 1024, leaving 976. That is over 400, so the column and the video's left
     * margin are both 400, and the 576 left over becomes the title bar's right margin.
     */
    private static final int SETTNG_MAX_WIDTH = 400;
    /**
     * Values for crruType. PHOTO picks the image query and delete commands. Every other value,
     * including the initial 0, falls to the video commands in the else branches.
     */
    private static final int PHOTO = 1, VIDEO = 2;

    /**
     * Width in pixels of whichever video view is visible, set once in onCreate. A third of it is
     * the swipe threshold, and it is also the width of the file, storage and function panels laid
     * over the video.
     */
    private int sfvWidth;
    private RelativeLayout lay_setting;
    private RelativeLayout lay_title;
    private ImageView imgv_setting;
    private ImageView imgv_wifi;

    private static String TAG = "syf";
    /**
     * Request code sent with the Wi-Fi settings intent. No result handler for it appears here;
     * only the isRequestWifiAp flag affects what happens next.
     */
    private static final int WIFI_AP_REQUEST = 66;

    /**
     * Built while the activity is constructed on the main thread. Every delayed runnable posted to
     * it therefore runs on the UI thread, including the 1 s time send and the connect-time UI
     * updates.
     */
    private Handler commonHandler = new Handler();

    /**
     * Top-level menu entries in display order. onClickTitleItem indexes this list with the index
     * that MenuController reports.
     */
    private List<MenuController.Title> title1List;
    /**
     * Maps a top-level Title to its sub-entries. Only the image-mode entry, at index 1, is given
     * sub-entries. The same Title object is used both to store and to look up, so lookups do not
     * depend on how Title defines equality.
     */
    private HashMap<MenuController.Title, List<MenuController.Title>> hashMap;
    private MenuController menuController;
    /**
     * surfaceView shows the TCP stream through VideoDecoder, and textureView shows the RTSP stream
     * through EasyPlayerClient. onCreate hides whichever one the mode does not use.
     */
    private SurfaceView surfaceView;
    private TextureView textureView;
    private EasyPlayerClient client;
    private CmdClient cmdClient;
    private H264Client h264Client;
    private VideoDecoder videoDecoder;
    private FileController fileController;
    /**
     * Remote folder now being listed: "" for the root, or "/name" after opening a folder. It is
     * added to local paths (PHOTO_DIR or VIDEO_DIR plus crrDir) and to remote paths for downloads,
     * deletes and queries, and passed to FileController when a list arrives.
     */
    private String crrDir;
    /**
     * PHOTO or VIDEO, set by the menu's photo and video entries. The file list reads it to choose
     * between image and video commands when opening folders and deleting entries that are neither
     * .jpg nor .mp4.
     */
    private int crruType;
    private FunctionController functionController;
    private CampassController campassController;
    private StoreController storeController;
    private BatteryStateView imgv_dl;
    private ArcView imgv_sotre;
    private WifiManager wifiManager;
    private TwoBtnMessageDialog openWifiDialog;
    private DownloadProgressDialog downloadprogressDialog;
    /**
     * Filled from the device-info reply and reset to null on every disconnect. The about entry
     * treats null as "not known yet" and asks the device again.
     */
    public static String deviceVersion, deviceUpdateVersion;
    private UpdateInfoDialog updateInfoDialog;
    /**
     * Set just before opening Wi-Fi settings, so that the onStop caused by leaving for settings
     * neither sends close nor finishes. onStop clears it, so it covers only one stop.
     */
    private boolean isRequestWifiAp = false;
    /**
     * Created the first time it is needed and then reused for every later message. Connect
     * callbacks and the menu's send path dismiss it.
     */
    public MyProgressDialog progressDialog;
    /**
     * Whether this dialog is still showing tells the connect and disconnect callbacks that a
     * user-picked connection is in progress. That decides between the "connected", "connect
     * failed" and "disconnected" notices.
     */
    private DeviceListDialog deviceListDialog;
    private String requstTitle;


    /**
     * 点按、滑动/拖拽
     */
    private float x, y;
    /**
     * On down, it stores the touch point and closes the menu. On up, it first acts as a tap on the
     * settings panel, then checks for a horizontal swipe longer than a third of the video width.
     * Returning true consumes every event, so the view's own click handling is skipped; that is
     * why the tap is forwarded by hand through performClick.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = motionEvent.getX();
                    y = motionEvent.getY();
                    menuController.hideMenuController();
                    break;
                case MotionEvent.ACTION_UP:
                    lay_setting.performClick();
                    if (CmdClient.getInstance ().isConnected()) {
                        // sfvWidth / 3 is integer division. With sfvWidth 1024 the threshold is
                        // 341, so a 400-pixel drag to the right sends mode 1, the same drag to the
                        // left sends mode 0, and a 300-pixel drag sends nothing. Vertical movement
                        // is ignored.
                        if ((motionEvent.getX() - x) > (sfvWidth / 3)) {
                            CmdClient.getInstance().send(SendDataFactory.addReduceImgModle((byte) 1));
                        } else if ((x - motionEvent.getX()) > (sfvWidth / 3)) {
                            CmdClient.getInstance().send(SendDataFactory.addReduceImgModle((byte) 0));
                        }
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * Posted 10 s after each connect and removed on each disconnect. Its body does nothing when it
     * runs.
     */
    private Runnable searchRun = new Runnable() {
        @Override
        public void run() {
        }
    };


    /**
     * Only the scan-results action is acted on. The other action registered in registerReceiver,
     * network state change, matches none of the branches and is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 扫描结果返回后，按当前连接wifi的信号强度刷新图标
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = wifiManager.getScanResults();
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                for (int i = 0; i < results.size(); i++) {
                    // WifiInfo.getSSID wraps a UTF-8 network name in double quotes while
                    // ScanResult.SSID does not, so quotes are added before comparing. Only the
                    // scan entry for the network the phone is joined to sets the icon.
                    if ((wifiInfo != null) && wifiInfo.getSSID().equals("\"" + results.get(i).SSID + "\"")) {
                        int level = results.get(i).level;
                        // RSSI is in dBm. 0 to -50 gives four bars, -51 to -70 three, -71 to -80
                        // two, and anything lower, or any positive value, one. For example, -75
                        // gives level2 and -85 gives level1.
                        if (level <= 0 && level >= -50) {
                            imgv_wifi.setImageResource(R.drawable.wifi_level4);
                        } else if (level < -50 && level >= -70) {
                            imgv_wifi.setImageResource(R.drawable.wifi_level3);
                        } else if (level < -70 && level >= -80) {
                            imgv_wifi.setImageResource(R.drawable.wifi_level2);
                        } else {
                            imgv_wifi.setImageResource(R.drawable.wifi_level1);
                        }
                        // Stops at the first matching scan entry, so a duplicate SSID later in the
                        // list is never looked at.
                        return;
                    }
                }


            }
            else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {

            }
        }
    };

    private MenuController.OnMenuControllerListener onMenuControllerListener = new MenuController.OnMenuControllerListener() {
        @Override
        public void onClickSetting() {

        }


        @Override
        public void onClickTitleItem(int title1ItemIndex, int title2ItemIndex) {
            fileController.hideController();
            MenuController.Title tmpTitle;
            if (title2ItemIndex == -1) {
                tmpTitle = title1List.get(title1ItemIndex);
            } else {
                // Only index 1, image mode, has a list in hashMap, so only that top-level item can
                // report a sub index.
                tmpTitle = hashMap.get(title1List.get(title1ItemIndex)).get(title2ItemIndex);
            }
            if (tmpTitle != null) {
                byte[] sendDatas = null;
                if (getResources().getString(R.string.setting_connect_device).equals(tmpTitle.titleName)) {
                    // WifiManager is fetched again from the application context before searching.
                    // tryFindDevice reads this field.
                    wifiManager = (WifiManager) MainActivity.this.getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wifiManager != null) {
                        tryFindDevice();
                    }

                } else if (getResources().getString(R.string.setting_photo).equals(tmpTitle.titleName)) {
                    // Resets to the remote root. The matching reply (CMD_QUERY_IMAGE in
                    // cmdCallback.onReceive) opens the file panel with crrDir, so crrDir must be
                    // set before the send.
                    crruType = PHOTO;
                    crrDir = "";
                    sendDatas = SendDataFactory.queryImage(crrDir);
                    // 发送读取照片指令

                } else if (getResources().getString(R.string.setting_video).equals(tmpTitle.titleName)) {
                    crruType = VIDEO;
                    crrDir = "";
                    sendDatas = SendDataFactory.queryVideo(crrDir);
                    // 发送读取视频指令

                } else if (getResources().getString(R.string.setting_modle1).equals(tmpTitle.titleName)) {
                    // The nine mode entries map in order to mode bytes 0 to 8. The
                    // CMD_GET_IMG_MODLE reply maps them back with the same offset, showing byte +
                    // 1 as the mode number.
                    sendDatas = SendDataFactory.setImgModel((byte) 0);

                } else if (getResources().getString(R.string.setting_modle2).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 1);

                } else if (getResources().getString(R.string.setting_modle3).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 2);

                } else if (getResources().getString(R.string.setting_modle4).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 3);

                } else if (getResources().getString(R.string.setting_modle5).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 4);

                } else if (getResources().getString(R.string.setting_modle6).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 5);

                } else if (getResources().getString(R.string.setting_modle7).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 6);

                } else if (getResources().getString(R.string.setting_modle8).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 7);

                } else if (getResources().getString(R.string.setting_modle9).equals(tmpTitle.titleName)) {
                    sendDatas = SendDataFactory.setImgModel((byte) 8);

                } else if (getResources().getString(R.string.setting_store_info).equals(tmpTitle.titleName)) {
                    // Works as a toggle. Opening requires a connection, hides the other panels,
                    // shows the storage panel and then requests the data. The reply only fills the
                    // panel while it is still showing.
                    if (storeController.isShowing()) {
                        storeController.hideController();
                    } else {
                        if (CmdClient.getInstance().isConnected()) {
                            functionController.hide();
                            fileController.hideController();
                            menuController.hideMenuController();
                            storeController.showController();
                            sendDatas = SendDataFactory.getStoreInfo();
                        } else {
                            showToast(getResources().getString(R.string.please_connect_device));
                        }
                    }

                } else if (getResources().getString(R.string.setting_function).equals(tmpTitle.titleName)) {
                    // Same toggle pattern as storage. The function-state reply fills the panel
                    // whether or not it is showing.
                    if (functionController.isShowing()) {
                        functionController.hide();
                    } else {
                        if (CmdClient.getInstance().isConnected()) {
                            storeController.hideController();
                            fileController.hideController();
                            menuController.hideMenuController();
                            functionController.show();
                            sendDatas = SendDataFactory.getFunctionState();
                        } else {
                            showToast(getResources().getString(R.string.please_connect_device));
                        }

                    }
                } else if (getResources().getString(R.string.setting_about).equals(tmpTitle.titleName)) {
                    // A new dialog is built on every tap and kept in updateInfoDialog. If the
                    // version is not known yet, the request goes out at once and the
                    // CMD_SEND_DEVICE_INFO reply fills this same dialog later. Otherwise the
                    // cached strings are shown straight away.
                    if (cmdClient.isConnected()) {
                        updateInfoDialog = new UpdateInfoDialog(MainActivity.this, null);
                        if (deviceVersion == null) cmdClient.send(SendDataFactory.getDeviceversionInfo());
                        else {
                            updateInfoDialog.updateVersionInfo(deviceVersion, deviceUpdateVersion);
                        }
                        updateInfoDialog.setIp(Common.IP).show();
                    } else {
                        showToast(getResources().getString(R.string.please_connect_device));
                    }
                }

                // Shared send path. When there is no connection, any waiting progress dialog is
                // closed and the user is told to connect, so the entries above never check the
                // connection for these simple commands themselves.
                if (sendDatas != null) {
                    if (cmdClient.isConnected()) {
                        CmdClient.getInstance().send(sendDatas);
                    } else {
                        dismissProgressDialog();
                        showToast(getResources().getString(R.string.please_connect_device));
                    }
                }
            }
        }
    };
    private int OUTIIME = 3;
    /**
     * When run, it closes the progress dialog and shows the timeout notice on the UI thread.
     */
    private Runnable requstOutimeRun = new Runnable() {
        @Override
        public void run() {
            dismissProgressDialog();
            showToast(getResources().getString(R.string.notify_timeout));
        }
    };

    private FileController.onClickFileListener fileListener = new FileController.onClickFileListener() {

        @Override
        public void onLongClickFile(final int index, final String fileName, final int length) {
            if (index > 0) {
                new SureDialog(MainActivity.this, getResources().getString(R.string.dialog_msg_sure_delete_file), (new SureDialog.OnClickListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSure() {
                        // Local copies in PHOTO_DIR + crrDir and in DCIM are deleted only when the
                        // file exists and its canonical path stays inside its base folder. After
                        // that, the device is told to delete crrDir + "/" + name; in the root that
                        // is "/name.jpg".
                        if (fileName.endsWith(".jpg")) {
                            File file = new File(PHOTO_DIR + crrDir + "/" + fileName);
                            if (file.exists() && isInsideDir(PHOTO_DIR, file.getPath())) file.delete();
                            file = new File(DCIM_PATH + "/" + fileName);
                            if (file.exists() && isInsideDir(DCIM_PATH, file.getPath())) file.delete();
                            Log.e(TAG, "onLongClickFile: " + crrDir + "/" + fileName);
                            CmdClient.getInstance().send(SendDataFactory.deletePhoto(crrDir + "/" + fileName));
                        } else if (fileName.endsWith(".mp4")) {
                            // For videos, only the DCIM copy is removed here; the copy under
                            // VIDEO_DIR is only checked and logged. The device delete uses the
                            // same crrDir-based path as for photos.
                            File file = new File(VIDEO_DIR + crrDir + "/" + fileName);
                            if (file.exists()) Log.e(TAG, "onClickFile: " + "true");
                            file = new File(DCIM_PATH + "/" + fileName);
                            if (file.exists() && isInsideDir(DCIM_PATH, file.getPath())) file.delete();
                            Log.e(TAG, "onLongClickFile: " + crrDir + "/" + fileName);
                            CmdClient.getInstance().send(SendDataFactory.deleteVideo(crrDir + "/" + fileName));
                        } else {
                            // Names without .jpg or .mp4 are treated as folders and deleted by "/"
                            // + name from the root, whatever crrDir is. crruType picks the photo
                            // or video command.
                            if (crruType == PHOTO) {
                                CmdClient.getInstance().send(SendDataFactory.deletePhoto("/" + fileName));
                            } else
                                CmdClient.getInstance().send(SendDataFactory.deleteVideo("/" + fileName));
                        }
                        // The entry leaves the list right away, without waiting for any reply from
                        // the device.
                        fileController.deleteFile(index);
                    }
                }), false).show();
            }
        }

        @Override
        public void onClickFile(int index, final String fileName, int length) {
            if (index == 0) {
                if (fileName.equals("")) {
                    fileController.hideController();
                    return;
                } else {
                    crrDir = fileName.substring(0, fileName.indexOf("/"));
                }
                if (crruType == PHOTO)
                    CmdClient.getInstance().send(SendDataFactory.queryImage(crrDir));
                else CmdClient.getInstance().send(SendDataFactory.queryVideo(crrDir));
            } else if (fileName.endsWith(".jpg")) {
                // Both local targets must resolve inside their base folders. A name whose ".."
                // segments would leave PHOTO_DIR or DCIM makes the click do nothing.
                if (!isInsideDir(PHOTO_DIR, PHOTO_DIR + crrDir + "/" + fileName) || !isInsideDir(DCIM_PATH, DCIM_PATH + "/" + fileName)) {
                    return;
                }
                final File file = new File(PHOTO_DIR + crrDir + "/" + fileName);
                // A cached copy is shown only when it exists and its size equals the length the
                // device reported. A copy of any other size is deleted and fetched again from
                // scratch.
                if (file.exists() && file.length() == length) {
                    fileController.showPhoto(PHOTO_DIR + crrDir + "/" + fileName);
                } else {
                    if (file.exists()) file.delete();
                    downloadprogressDialog = new DownloadProgressDialog(MainActivity.this, getResources().getString(R.string.dialog_msg_getting_file) + fileName, new DownloadProgressDialog.OnButtonClickListener() {
                        @Override
                        public void cancel() {
                            FtpClientManager.getInstance().stopDownload();
                        }
                    });
                    downloadprogressDialog.show();
                    // The remote path is the last two segments of PHOTO_DIR plus crrDir and the
                    // name. For a base of /a/b/c, the inner lastIndexOf finds the slash before
                    // "b", giving "b/c" + crrDir + "/" + name. The file is saved under PHOTO_DIR +
                    // crrDir + "/".
                    FtpClientManager.getInstance().setUrl(IP).downloadFile(PHOTO_DIR.substring(PHOTO_DIR.lastIndexOf("/", PHOTO_DIR.lastIndexOf("/") - 1) + 1) + crrDir + "/" + fileName, PHOTO_DIR + crrDir + "/", fileName, new FtpClientManager.DownLoadProgressListener() {
                        @Override
                        public void onDownLoadProgress(String currentStep, final long downProcess, File file) {
                            // Steps are FtpClientManager's step names. Steps that match none of
                            // these branches are ignored.
                            if (FtpClientManager.FTP_DOWN_FILE_LEN.equals(currentStep)) {


                            } else if (FtpClientManager.FTP_DOWN_LOADING.equals(currentStep)) {
                                if (downloadprogressDialog != null) {
                                    // Progress steps arrive on the UI thread through
                                    // FtpClientManager's handler. The total is always passed as
                                    // 100, so downProcess is treated as a percentage.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadprogressDialog.updateProgress(100, (int) downProcess);
                                        }
                                    });
                                }

                            } else if (FtpClientManager.FTP_DOWN_SUCCESS.equals(currentStep)) {
                                // After a successful download, the file is copied to DCIM and the
                                // copy under PHOTO_DIR, not the DCIM one, is registered with the
                                // media store. It is then shown in the panel and the progress
                                // dialog is closed.
                                FileUtils.copyFile(PHOTO_DIR + crrDir + "/" + fileName, DCIM_PATH + "/" + fileName);
                                addImage2Gallery(new File(PHOTO_DIR + crrDir + "/" + fileName));
                                fileController.showPhoto(PHOTO_DIR + crrDir + "/" + fileName);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            } else if (FtpClientManager.FTP_DOWN_FAIL.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            } else if (FtpClientManager.FTP_CONNECT_SUCCESSS.equals(currentStep)) {


                            } else if (FtpClientManager.FTP_CONNECT_FAIL.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            } else if (FtpClientManager.FTP_DISCONNECT.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            } else if (FtpClientManager.FTP_FILE_NOTEXISTS.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            }
                        }

                    });
                }
            } else if (fileName.endsWith(".mp4")) {
                // Same guard, cache check and download flow as for photos, using VIDEO_DIR and
                // showVideo.
                if (!isInsideDir(VIDEO_DIR, VIDEO_DIR + crrDir + "/" + fileName) || !isInsideDir(DCIM_PATH, DCIM_PATH + "/" + fileName)) {
                    return;
                }
                final File file = new File(VIDEO_DIR + crrDir + "/" + fileName);
                if (file.exists() && file.length() == length) {
                    fileController.showVideo(VIDEO_DIR + crrDir + "/" + fileName);
                } else {
                    if (file.exists()) file.delete();
                    downloadprogressDialog = new DownloadProgressDialog(MainActivity.this, getResources().getString(R.string.dialog_msg_getting_file) + fileName, new DownloadProgressDialog.OnButtonClickListener() {
                        @Override
                        public void cancel() {
                            FtpClientManager.getInstance().stopDownload();
                        }
                    });
                    downloadprogressDialog.show();
                    // Remote path built the same way as for photos, from the last two segments of
                    // VIDEO_DIR.
                    FtpClientManager.getInstance().setUrl(IP).downloadFile(VIDEO_DIR.substring(VIDEO_DIR.lastIndexOf("/", VIDEO_DIR.lastIndexOf("/") - 1) + 1) + crrDir + "/" + fileName, VIDEO_DIR + crrDir + "/", fileName, new FtpClientManager.DownLoadProgressListener() {
                        @Override
                        public void onDownLoadProgress(String currentStep, final long downProcess, File file) {
                            if (FtpClientManager.FTP_DOWN_FILE_LEN.equals(currentStep)) {

                            } else if (FtpClientManager.FTP_DOWN_LOADING.equals(currentStep)) {
                                if (downloadprogressDialog != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadprogressDialog.updateProgress(100, (int) downProcess);
                                        }
                                    });
                                }

                            } else if (FtpClientManager.FTP_DOWN_SUCCESS.equals(currentStep)) {
                                // Copies the video to DCIM, registers the VIDEO_DIR copy as
                                // video/mp4 and plays it in the panel.
                                FileUtils.copyFile(VIDEO_DIR + crrDir + "/" + fileName, DCIM_PATH + "/" + fileName);
                                addVideo2Gallery(new File(VIDEO_DIR + crrDir + "/" + fileName));
                                fileController.showVideo(VIDEO_DIR + crrDir + "/" + fileName);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }


                            } else if (FtpClientManager.FTP_DOWN_FAIL.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            } else if (FtpClientManager.FTP_CONNECT_SUCCESSS.equals(currentStep)) {
                            } else if (FtpClientManager.FTP_CONNECT_FAIL.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            } else if (FtpClientManager.FTP_DISCONNECT.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            } else if (FtpClientManager.FTP_FILE_NOTEXISTS.equals(currentStep)) {
                                showToast(currentStep);
                                if (downloadprogressDialog != null) {
                                    downloadprogressDialog.dismiss();
                                }

                            }
                        }

                    });
                }
            } else {
                // Opening a folder replaces crrDir rather than adding to it. From "/a", clicking
                // "b" lists "/b", so paths built from crrDir are only ever one level deep.
                crrDir = "/" + fileName;
                if (crruType == PHOTO)
                    CmdClient.getInstance().send(SendDataFactory.queryImage(crrDir));
                else CmdClient.getInstance().send(SendDataFactory.queryVideo(crrDir));
            }
        }
    };
    private DecimalFormat df = new DecimalFormat("0.00");


    /**
     * Callbacks for the command socket. In RTSP mode they handle the whole connection life cycle.
     * In TCP mode the H264 socket's callbacks do the UI work and this callback only forwards
     * disconnects to them.
     */
    private CmdClient.SocketCallback cmdCallback = new CmdClient.SocketCallback() {

        @Override
        public void onConnected() {
            cmdClient.send(SendDataFactory.getDeviceversionInfo());
            commonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 连接一秒后把系统时间发给设备
                    cmdClient.send(SendDataFactory.sendSystemTime());
                }
            }, 1000);

            if (!Common.IS_USE_TCP) {
                /**
                 * 保存本次连接的ip
                 */
                SpUtil.saveLastIp(IP);

                commonHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (imgv_wifi != null) {
                            imgv_dl.setVisibility(View.VISIBLE);
                            imgv_wifi.setVisibility(View.VISIBLE);
                            imgv_sotre.setVisibility(View.VISIBLE);
                            imgv_wifi.setImageResource(R.drawable.wifi_level4);
                            commonHandler.postDelayed(searchRun, 10000);
                        }
                        // Any earlier player is stopped and dropped before a new one is built, so
                        // reconnecting never leaves two streams drawing into textureView.
                        if (client != null) {
                            client.stop();
                            client = null;
                        }
                        if (client == null) {
                            Log.e(TAG, "run: client.play" + String.format("rtsp://%s:%s/%s", IP, Common.H264_PORT, Common.H264_ID));
                            client = new EasyPlayerClient(MainActivity.this, textureView, null, null);
                            client.play(String.format("rtsp://%s:%s/%s", IP, Common.H264_PORT, Common.H264_ID));
                        }
                        // A showing device list means the user just picked this device, so the
                        // list is closed and a notice confirms the connection.
                        if (deviceListDialog != null && deviceListDialog.isShowing()) {
                            deviceListDialog.dismiss();
                            showToast(getResources().getString(R.string.notify_connected));
                        }
                    }
                }, 200);

            }


        }

        @Override
        public void onDisconnected() {
            //需要响应断开事件
            Log.e(TAG, "onDisconnected: -cmdCallback");
            deviceVersion = null;
            deviceUpdateVersion = null;
            if (Common.IS_USE_TCP) {
                if (h264Client != null) h264Client.closeSocket();
                h264Callback.onDisconnected();
            } else {
                Common.IP = "";
                dismissProgressDialog();
                if (imgv_wifi != null) {
                    imgv_dl.setVisibility(View.GONE);
                    imgv_wifi.setVisibility(View.GONE);
                    imgv_sotre.setVisibility(View.GONE);
                    commonHandler.removeCallbacks(searchRun);
                }
                if (client != null) {
                    client.stop();
                    client = null;
                }
                // A device list still showing means the connection attempt itself failed, so only
                // the failure is reported. Otherwise a running session dropped, and the search
                // starts again by itself.
                if (deviceListDialog != null && deviceListDialog.isShowing()) {
                    showToast(getResources().getString(R.string.notify_connect_failed));
                } else {
                    showToast(getResources().getString(R.string.notify_disconnected));
                    tryFindDevice();
                }
            }
        }

        @Override
        public void onReceive(ResponseBean responseBean) {

            if (responseBean != null) {
                if (Arrays.equals(CMD.CMD_QUERY_IMAGE, responseBean.cmd)) {
                    // An empty or missing payload means the folder has no files. A notice is shown
                    // and the panel is not opened.
                    if (responseBean.data != null && responseBean.data.length != 0) {
                        fileController.showController();
                        fileController.updateView(crrDir, FileInfoBean.parse(responseBean.data));
                    } else
                        showToast(getResources().getString(R.string.not_photos));
                } else if (Arrays.equals(CMD.CMD_QUERY_VIDEO, responseBean.cmd)) {
                    if (responseBean.data != null && responseBean.data.length != 0) {
                        fileController.showController();
                        fileController.updateView(crrDir, FileInfoBean.parse(responseBean.data));
                    } else
                        showToast(getResources().getString(R.string.not_videos));
                } else if (Arrays.equals(CMD.CMD_GET_STORE_INFO, responseBean.cmd)) {
                    if (storeController.isShowing()) {
                        // The payload is trimmed, turned into a string and decoded as GBK. It must
                        // then split into at least five comma-separated numbers, which go to the
                        // panel in the order received.
                        String str = ByteUtils.bytesToChineseHexGbk(ByteUtils.byteToString1(ByteUtils.trimBytes(responseBean.data)));
                        String[] strs = str.split(",");
                        storeController.updateView(Float.valueOf(strs[0]), Float.valueOf(strs[1]), Float.valueOf(strs[2]), Float.valueOf(strs[3]), Float.valueOf(strs[4]));
                    }
                } else if (Arrays.equals(CMD.CMD_GET_FUNCTION_STATE, responseBean.cmd)) {
                    byte[] datas = responseBean.data;
                    // Reads the first five bytes as on/off flags, where exactly 0x01 means on and
                    // any other value means off.
                    functionController.updateView(datas[0] == 0x01, datas[1] == 0x01, datas[2] == 0x01, datas[3] == 0x01, datas[4] == 0x01);
                } else if (Arrays.equals(CMD.CMD_SEND_COMPASS_DATAS, responseBean.cmd)) {

                    // The payload holds two 4-byte integers, at offsets 0 and 4, which
                    // ByteUtils.bytesToInt2 decodes. The same 4-byte buffer is reused for both.
                    byte[] direction = new byte[4];
                    System.arraycopy(responseBean.data, 0, direction, 0, 4);
                    int xdirec = ByteUtils.bytesToInt2(direction, 0);
                    System.arraycopy(responseBean.data, 4, direction, 0, 4);
                    int ydirec = ByteUtils.bytesToInt2(direction, 0);
                    // The compass starts hidden in onCreate and shows once the device sends data.
                    campassController.showController();
                    campassController.updataView(xdirec, ydirec);
                } else if (Arrays.equals(CMD.CMD_SEND_DEVICE_INFO, responseBean.cmd)) {
                    // Two fixed 10-byte fields, at offsets 0 and 10, each trimmed and decoded to a
                    // string. Any about dialog created earlier is updated even if it has already
                    // been closed, since the field keeps the last one built.
                    byte[] version = new byte[10];
                    System.arraycopy(responseBean.data, 0, version, 0, 10);
                    deviceVersion = ByteUtils.bytesToChineseHexGbk(ByteUtils.byteToString1(ByteUtils.trimBytes(version)));
                    byte[] updateVersion = new byte[10];
                    System.arraycopy(responseBean.data, 10, updateVersion, 0, 10);
                    deviceUpdateVersion = ByteUtils.bytesToChineseHexGbk(ByteUtils.byteToString1(ByteUtils.trimBytes(updateVersion)));
                    Log.e(TAG, "deviceVersion: " + deviceVersion + "-" + deviceUpdateVersion);
                    if (updateInfoDialog != null)
                        updateInfoDialog.updateVersionInfo(deviceVersion, deviceUpdateVersion);
                } else if (Arrays.equals(CMD.CMD_GET_IMG_MODLE, responseBean.cmd)) {
                    // The mode byte is sign-extended to int, and only 0 to 8 have names. For
                    // example, byte 2 gives the mode label, then "3: ", then the setting_modle3
                    // text. Any other value shows just the label and number.
                    int modle = responseBean.data[0];
                    String str_modlename = getResources().getString(R.string.setting_img_modle) + (modle + 1) + ": ";
                    switch (modle) {
                        case 0:
                            str_modlename += getResources().getString(R.string.setting_modle1);
                            break;
                        case 1:
                            str_modlename += getResources().getString(R.string.setting_modle2);
                            break;
                        case 2:
                            str_modlename += getResources().getString(R.string.setting_modle3);
                            break;
                        case 3:
                            str_modlename += getResources().getString(R.string.setting_modle4);
                            break;
                        case 4:
                            str_modlename += getResources().getString(R.string.setting_modle5);
                            break;
                        case 5:
                            str_modlename += getResources().getString(R.string.setting_modle6);
                            break;
                        case 6:
                            str_modlename += getResources().getString(R.string.setting_modle7);
                            break;
                        case 7:
                            str_modlename += getResources().getString(R.string.setting_modle8);
                            break;
                        case 8:
                            str_modlename += getResources().getString(R.string.setting_modle9);
                            break;
                        default:
                            break;
                    }
                    showToast(str_modlename);
                }
            }

        }

    };

    /**
     * Shows setup help with the hotspot name and password filled into the format string. The
     * button labelled as already set does nothing. The other button sets isRequestWifiAp and then
     * opens system Wi-Fi settings, so the onStop that follows keeps the session. The local dialog
     * shadows the field of the same name, which stays untouched.
     */
    public void gotoOpenWifi() {
        TwoBtnMessageDialog openWifiDialog = new TwoBtnMessageDialog(this, String.format(getResources().getString(R.string.dialog_msg_tip_set_wifi_ap), Common.AP_NAME, Common.AP_PWD), new TwoBtnMessageDialog.OnButtonClickListener() {
            @Override
            public void sure() {
                // The public action: the settings class itself is not exported on every phone.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                isRequestWifiAp = true;
                startActivityForResult(intent, WIFI_AP_REQUEST);
            }

            @Override
            public void cancel() {

            }
        });
        openWifiDialog.setBtn_cancel(getResources().getString(R.string.dialog_btn_already_set));
        openWifiDialog.setBtn_sure(getResources().getString(R.string.dialog_btn_to_set));
        openWifiDialog.show();
    }

    /**
     * Same dialog and actions as gotoOpenWifi. tryFindDevice calls this one when the phone is not
     * on the expected network.
     */
    public void toSetWifiAp() {
        TwoBtnMessageDialog messageDialog = new TwoBtnMessageDialog(this, String.format(getResources().getString(R.string.dialog_msg_tip_set_wifi_ap), Common.AP_NAME, Common.AP_PWD), new TwoBtnMessageDialog.OnButtonClickListener() {
            @Override
            public void sure() {
                // The public action: the settings class itself is not exported on every phone.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                isRequestWifiAp = true;
                startActivityForResult(intent, WIFI_AP_REQUEST);
            }

            @Override
            public void cancel() {

            }
        });
        messageDialog.setBtn_cancel(getResources().getString(R.string.dialog_btn_already_set));
        messageDialog.setBtn_sure(getResources().getString(R.string.dialog_btn_to_set));
        messageDialog.show();
    }

    /**
     * Requires wifiManager to be set, which onCreate does before calling this. A phone whose
     * address contains 192.168.43 gets the device list; any other address gets the Wi-Fi setup
     * prompt instead. Picking a device shows a progress dialog, sets the shared IP, stops any TCP
     * decoder and drops existing sockets, then reconnects 500 ms later.
     */
    public void tryFindDevice() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (intToIp(wifiInfo.getIpAddress()).contains("192.168.43")) {
            deviceListDialog = new DeviceListDialog(this, new DeviceListDialog.Callback() {
                @Override
                public void onItem(DeviceInfoBean deviceInfoBean) {
                    showProgressDialog(getResources().getString(R.string.dialog_msg_connete_device_ing));
                    IP = deviceInfoBean.ip;
                    if (videoDecoder != null) {
                        videoDecoder.stop();
                        videoDecoder = null;
                    }
                    // Both sockets are destroyed only when the command socket reports itself
                    // connected. If it does not, neither is destroyed here.
                    if (cmdClient.isConnected()) {
                        cmdClient.destroy();
                        h264Client.destroy();
                    }
                    // The reconnect runs on the main thread through commonHandler. Both clients
                    // are singletons, so config rebinds the same objects to the new IP and to the
                    // callbacks in this activity.
                    commonHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The command channel uses CMD_PORT. In TCP mode a separate H264
                            // socket opens on H264_PORT.
                            cmdClient = CmdClient.getInstance().config(Common.IP, Common.CMD_PORT).setSocketCallback(cmdCallback).startSocket();
                            if (Common.IS_USE_TCP) {
                                h264Client = H264Client.getInstance().config(Common.IP, Common.H264_PORT).setSocketCallback(h264Callback).startSocket();
                            }
                        }
                    }, 500);
                }
            });
            deviceListDialog.show();
        } else {
            toSetWifiAp();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ToastUtil.init(this);
        SpUtil.init(getApplicationContext());
        wifiManager = (WifiManager) MainActivity.this.getApplicationContext().getSystemService(WIFI_SERVICE);
        registerReceiver();
        surfaceView = findViewById(R.id.surfaceView);
        textureView = findViewById(R.id.texture_view);

        int scwidth = ScreenUtils.getScreenWidth(this);
        int scheight = ScreenUtils.getScreenHeight(this);
        // Only the view for the current mode is kept; the other is set to GONE. Both are sized the
        // same way: full screen height, 4:3 width, and a left margin of whatever space is left,
        // capped at 400.
        if (Common.IS_USE_TCP) {
            textureView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams sfvparams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            sfvparams.width = scheight * WIDTH / HEIGHT;
            sfvparams.height = scheight;

            Log.e(TAG, "onCreate---: " + sfvparams.width + "-" + scwidth + "-" + scheight);
            sfvWidth = sfvparams.width;
            if((scwidth - sfvWidth) > SETTNG_MAX_WIDTH) {
                sfvparams.leftMargin = SETTNG_MAX_WIDTH ;
            } else {
                sfvparams.leftMargin = (scwidth - sfvWidth);
            }
            surfaceView.setLayoutParams(sfvparams);
            surfaceView.setOnTouchListener(onTouchListener);
        } else {
            surfaceView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams tvparams = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
            tvparams.width = scheight * WIDTH / HEIGHT;
            tvparams.height = scheight;

            Log.e(TAG, "onCreate---: " + tvparams.width + "-" + scwidth + "-" + scheight);
            sfvWidth = tvparams.width;
            if((scwidth - sfvWidth) > SETTNG_MAX_WIDTH) {
                tvparams.leftMargin = SETTNG_MAX_WIDTH ;
            } else {
                tvparams.leftMargin = (scwidth - sfvWidth);
            }
            textureView.setLayoutParams(tvparams);
            textureView.setOnTouchListener(onTouchListener);
        }

        // The settings column takes the space left beside the video, up to 400. On a
        // 1300-pixel-wide screen with a 1024-pixel video it gets 276, and the title margin below
        // is 0.
        RelativeLayout.LayoutParams sparams = (RelativeLayout.LayoutParams) (lay_setting = findViewById(R.id.lay_setting)).getLayoutParams();
        if((scwidth - sfvWidth) > SETTNG_MAX_WIDTH) {
            sparams.width = SETTNG_MAX_WIDTH;
        } else {
            sparams.width = (scwidth - sfvWidth) ;
        }

        int setWidth = sparams.width;
        lay_setting.setLayoutParams(sparams);
        initSettingView();
        menuController.initWidthSize(sparams.width);
        int swidth = sparams.width;

        RelativeLayout.LayoutParams tparams = (RelativeLayout.LayoutParams) (lay_title = findViewById(R.id.lay_title)).getLayoutParams();
        // The title bar's right margin is whatever is left after the video and the settings
        // column. It is nonzero only when the 400 cap is reached.
        tparams.rightMargin = (scwidth - sfvWidth - swidth);
        lay_title.setLayoutParams(tparams);

        imgv_wifi = findViewById(R.id.imgv_wifi);
        imgv_sotre = findViewById(R.id.imgv_store);
        // Sets the storage arc's maximum to 2 and gives it two colors.
        imgv_sotre.setMaxNum(2);
        imgv_sotre.setColors(new int[]{getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white)});
        imgv_dl = findViewById(R.id.imgv_dl);
        cmdClient = CmdClient.getInstance();
        h264Client = H264Client.getInstance();
        (campassController = findViewById(R.id.view_sctrl1)).hideController();
        (fileController = findViewById(R.id.view_file_ctrl)).setOnClicKFileListener(fileListener);
        fileController.hideController();
        (storeController = findViewById(R.id.view_store_ctrl)).init(this);
        storeController.hideController();
        (functionController = findViewById(R.id.view_fun_ctrl)).hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The file, storage and function panels share the video's width and the title's right
        // margin, so they sit exactly over the video area.
        tparams = (RelativeLayout.LayoutParams) fileController.getLayoutParams();
        tparams.width = sfvWidth;
        tparams.rightMargin = (scwidth - sfvWidth - setWidth);
        fileController.setLayoutParams(tparams);
        tparams = (RelativeLayout.LayoutParams) storeController.getLayoutParams();
        tparams.width = sfvWidth;
        tparams.rightMargin = (scwidth - sfvWidth - setWidth);
        storeController.setLayoutParams(tparams);
        RelativeLayout lay_fun = findViewById(R.id.lay_function);
        tparams = (RelativeLayout.LayoutParams) lay_fun.getLayoutParams();
        tparams.width = sfvWidth;
        tparams.rightMargin = (scwidth - sfvWidth - setWidth);
        lay_fun.setLayoutParams(tparams);
        // The APK copy runs on its own thread, so onCreate goes straight on to the device search.
        loadUpdateApk();
        tryFindDevice();
    }

    public static String intToIp(int ip) {
        String ipStr = (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
        return ipStr;
    }

    /**
     * Runs on a background thread. It points Common.UPDATE_PATH at gemini.apk in the cache folder,
     * deletes any old copy and copies the bundled asset there. Code on other threads may see the
     * path set before the copy has finished.
     */
    public void loadUpdateApk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.UPDATE_PATH = getCacheDir().getAbsolutePath() + "/gemini.apk";
                if (new File(Common.UPDATE_PATH).exists())
                    new File(Common.UPDATE_PATH).delete();
                AssetsUtils.rwData(MainActivity.this, "gemini.apk", Common.UPDATE_PATH);
            }
        }).start();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        }
        return super.onKeyDown(keyCode, event);
    }




    /**
     * A tap on the settings panel closes the file panel and the menu. The touch listener reuses
     * this tap through performClick, and surfaceView taps are forwarded to it as well. The seven
     * top-level entries must stay in this order, because hashMap attaches the mode sub-menu to
     * index 1.
     */
    public void initSettingView() {
        (lay_setting = findViewById(R.id.lay_setting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileController.isShowing()) {
                    fileController.hideController();
                }
                menuController.hideMenuController();
            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lay_setting.performClick();
            }
        });
        title1List = new ArrayList<MenuController.Title>();
        title1List.add(new MenuController.Title(R.drawable.device, getResources().getString(R.string.setting_connect_device)));
        title1List.add(new MenuController.Title(R.drawable.modle, getResources().getString(R.string.setting_img_modle)));
        title1List.add(new MenuController.Title(R.drawable.function, getResources().getString(R.string.setting_function)));
        title1List.add(new MenuController.Title(R.drawable.img, getResources().getString(R.string.setting_photo)));
        title1List.add(new MenuController.Title(R.drawable.video, getResources().getString(R.string.setting_video)));
        title1List.add(new MenuController.Title(R.drawable.store, getResources().getString(R.string.setting_store_info)));
        title1List.add(new MenuController.Title(R.drawable.about, getResources().getString(R.string.setting_about)));


        // 图像模式的二级菜单
        List<MenuController.Title> title2ModleList = new ArrayList<MenuController.Title>();
        title2ModleList.add(new MenuController.Title(R.drawable.pattern1, getResources().getString(R.string.setting_modle1)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern2, getResources().getString(R.string.setting_modle2)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern3, getResources().getString(R.string.setting_modle3)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern4, getResources().getString(R.string.setting_modle4)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern5, getResources().getString(R.string.setting_modle5)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern6, getResources().getString(R.string.setting_modle6)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern7, getResources().getString(R.string.setting_modle7)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern8, getResources().getString(R.string.setting_modle8)));
        title2ModleList.add(new MenuController.Title(R.drawable.pattern9, getResources().getString(R.string.setting_modle9)));

        hashMap = new HashMap<MenuController.Title, List<MenuController.Title>>();
        hashMap.put(title1List.get(1), title2ModleList);

        (menuController = findViewById(R.id.view_sctrl)).setOnMenuControllerListener(onMenuControllerListener);
        menuController.initSettingData(this, title1List, hashMap);
    }


    /**
     * Listens for scan results and network state changes, the set that the receiver checks
     * against.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(receiver, filter);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered. Any exception is swallowed, so calling this twice does nothing the second time.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * Used only in TCP mode, where a separate socket carries H264 frames alongside the command
     * socket.
     */
    private H264Client.SocketCallback h264Callback = new H264Client.SocketCallback() {
        @Override
        public void onConnected() {
            /**
             * 保存本次连接的ip
             */
            SpUtil.saveLastIp(IP);
            commonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    if (imgv_wifi != null) {
                        imgv_dl.setVisibility(View.VISIBLE);
                        imgv_wifi.setVisibility(View.VISIBLE);
                        imgv_sotre.setVisibility(View.VISIBLE);
                        imgv_wifi.setImageResource(R.drawable.wifi_level4);
                        commonHandler.postDelayed(searchRun, 10000);
                    }
                    if (videoDecoder != null) {
                        videoDecoder.stop();
                        videoDecoder = null;
                    }
                    if (videoDecoder == null) {
                        videoDecoder = new VideoDecoder(surfaceView.getHolder().getSurface(), h264Client);
                        videoDecoder.start(640, 480);
                    }
                    if (deviceListDialog != null && deviceListDialog.isShowing()) {
                        deviceListDialog.dismiss();
                        showToast(getResources().getString(R.string.notify_connected));
                    }
                }
            }, 100);

        }

        // Full teardown for TCP mode: clears the version strings and IP, hides the icons, stops
        // the decoder and closes the command socket. It then reports a failed attempt or restarts
        // the device search, using the same device-list check as the command callback.
        @Override
        public void onDisconnected() {
            //需要响应断开事件
            deviceVersion = null;
            deviceUpdateVersion = null;
            Common.IP = "";
            dismissProgressDialog();
            if (imgv_wifi != null) {
                imgv_dl.setVisibility(View.GONE);
                imgv_wifi.setVisibility(View.GONE);
                imgv_sotre.setVisibility(View.GONE);
                commonHandler.removeCallbacks(searchRun);
            }
            if (videoDecoder != null) {
                videoDecoder.stop();
                videoDecoder = null;
            }
            if (cmdClient != null) cmdClient.closeSocket();
            if (deviceListDialog != null && deviceListDialog.isShowing()) {
                showToast(getResources().getString(R.string.notify_connect_failed));
            } else {
                showToast(getResources().getString(R.string.notify_disconnected));
                tryFindDevice();
            }
        }

    };

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isRequestWifiAp) {
            cmdClient.send(SendDataFactory.close());
            finish();
        } else {
            isRequestWifiAp = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        cmdClient.destroy();
        h264Client.destroy();
    }

    @Override
    public void onBackPressed() {
        new SureDialog(MainActivity.this, getResources().getString(R.string.dialog_msg_sure_exit), (new SureDialog.OnClickListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSure() {
                cmdClient.send(SendDataFactory.close());
                finish();
            }
        }), false).show();
    }

    /**
     * Hides the storage panel if it exists. It is public so code outside this class can close the
     * panel.
     */
    public void closeStoreView() {
        if (storeController != null)
            storeController.hideController();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. A separator is added to
     * the base, so for base /a/b the path /a/b/c passes but /a/bc does not. The base itself also
     * passes, and any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds a media-store row whose DATA column points at the given file. The file itself is not
     * copied or moved.
     */
    private void addImage2Gallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        MainActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Same as addImage2Gallery, for videos with the video/mp4 type.
     */
    private void addVideo2Gallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        MainActivity.this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * One dialog is built on first use and reused afterwards, with each call replacing its
     * message. It is created with the waiting text, which this call then overwrites.
     */
    public void showProgressDialog(String str) {
        if (progressDialog == null)
            progressDialog = new MyProgressDialog(MainActivity.this, getResources().getString(R.string.dialog_msg_waitting));
        progressDialog.setMessage(str);
        progressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created, so callbacks can call it whether or not a
     * dialog is open.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Posts to the UI thread, so socket callbacks on other threads can call it. Each call makes a
     * new short toast centred on the screen, from the application context.
     */
    public void showToast(final String str) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast mtoast = Toast.makeText(MainActivity.this.getApplicationContext(), str, Toast.LENGTH_SHORT);
                mtoast.setGravity(Gravity.CENTER, 0, 0);

                mtoast.setText(str);
                mtoast.show();
            }
        });
    }

}
