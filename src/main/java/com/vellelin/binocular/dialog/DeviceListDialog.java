/*
 * Shows a dialog listing candidate device IPs and reports the one the user taps through Callback.
 * Half a second after construction, searchRun fills the shared deviceInfoBeans list from three
 * sources: the live H264Client address, a reachable last-saved IP from SpUtil, and an ARP read in
 * searchDevice. A ConnectServer socket also adds any client that connects. The saved-IP check runs
 * on a worker thread and adds its bean on the UI thread. dismiss cancels pending handler work and
 * stops the server socket.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelin.binocular.R;
import com.vellelin.binocular.adpter.DeviceInfoAdapter;
import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.bean.DeviceInfoBean;
import com.vellelin.binocular.tcp.ConnectServer;
import com.vellelin.binocular.tcp.H264Client;
import com.vellelin.binocular.tcp.RequestBean;
import com.vellelin.binocular.utils.ScreenUtils;
import com.vellelin.binocular.utils.SpUtil;
import com.vellelin.binocular.utils.StringUtil;
import com.vellelin.binocular.utils.WifiApUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DeviceDialog
 */
public class DeviceListDialog {
    private Dialog   dialog;
    private Activity context;
    private Callback callback;

    private TextView  tv_freshen;
    private ImageButton  ibtn_close;

    private ListView         listv_device;
    private DeviceInfoAdapter deviceAdapter;

    private Handler                commonHandler   = new Handler();
    public  MyProgressDialog       progressDialog;

    public interface Callback {
        void onItem(DeviceInfoBean bean);
    }

    public DeviceListDialog(Activity context, Callback callback) {
        this.context = context;
        this.callback = callback;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_device_list);
        dialog.setCanceledOnTouchOutside(false);

        Window                     window = dialog.getWindow();
        WindowManager.LayoutParams wl     = window.getAttributes();
        // Width is 2/5 and height 4/5 of the screen; for example, a 1920x1080 screen gives
        // 768x864.
        wl.width = ScreenUtils.getScreenWidth(context) * 2 / 5;
        wl.height = ScreenUtils.getScreenHeight(context) * 4 / 5;

        listv_device = dialog.findViewById(R.id.lv_device);
        // deviceInfoBeans is declared lower down, but its initializer runs before this constructor
        // body, so the adapter gets the same non-null list that every search later changes in
        // place.
        deviceAdapter = new DeviceInfoAdapter(this.context, deviceInfoBeans);
        listv_device.setAdapter(deviceAdapter);
        listv_device.setOnItemClickListener(onItemClickListener);

        tv_freshen = dialog.findViewById(R.id.tv_freshen);
        tv_freshen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the list before the rescan, so only what the new ARP read finds appears.
                deviceInfoBeans.clear();
                deviceAdapter.notifyDataSetChanged();

                showProgressDialog(DeviceListDialog.this.context.getResources().getString(R.string.dialog_searching_device));
                searchDevice();
            }
        });

        ibtn_close = dialog.findViewById(R.id.ibtn_close);
        ibtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceListDialog.this.dismiss();
            }
        });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                // Only key-up events act, and only Back does anything; returning true for every
                // key consumes all key events, so the Dialog's own Back handling never runs.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                            DeviceListDialog.this.dismiss();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            break;
                    }
                }

                return true;
            }
        });

        // Delays the first search by 500 ms; dismiss removes it if it has not run yet.
        commonHandler.postDelayed(searchRun, 500);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The toast only tells the user this device is already in use; the callback below
            // still fires for the item.
            if (H264Client.getInstance().isConnected()
                    && deviceInfoBeans.get(position).ip.equals(Common.IP)) {
                showToast(DeviceListDialog.this.context.getResources().getString(R.string.dialog_msg_connected));
            }

            if (callback != null) {
                callback.onItem(deviceInfoBeans.get(position));
            }
        }
    };

    private Runnable searchRun = new Runnable() {
        @Override
        public void run() {
            // Each source below dismisses this progress dialog once it finds a device.
            showProgressDialog(context.getResources().getString(R.string.dialog_searching_device));

            // When already streaming, Common.IP is listed directly with no network check; contains
            // uses DeviceInfoBean equality to skip a second entry.
            if (H264Client.getInstance().isConnected()) {
                dismissProgressDialog();

                final DeviceInfoBean bean = new DeviceInfoBean("device", false, Common.IP);
                if (!deviceInfoBeans.contains(bean)) {
                    deviceInfoBeans.add(bean);
                    deviceAdapter.notifyDataSetChanged();
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The saved IP is checked off the UI thread; nothing is added if no IP is
                        // saved or it does not answer.
                        String lastIp = SpUtil.getLastIp();
                        if(StringUtil.isNotEmpty(lastIp)){
                            if(WifiApUtils.isIpReachable(lastIp)){
                                dismissProgressDialog();

                                final String ip=lastIp;
                                final DeviceInfoBean bean = new DeviceInfoBean("device", false, ip);
                                if (!deviceInfoBeans.contains(bean)) {
                                    // The list and adapter change only on the UI thread. After
                                    // adding, the bean goes to callback at once unless H264Client
                                    // is already connected to that same IP.
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            deviceInfoBeans.add(bean);
                                            deviceAdapter.notifyDataSetChanged();

                                            if (H264Client.getInstance().isConnected()
                                                    && ip.equals(Common.IP)) {
                                                return;
                                            }

                                            if (callback != null) {
                                                callback.onItem(bean);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }).start();
            }

            // The ARP search runs whichever branch was taken. The server socket then starts, so a
            // device that connects to the phone is listed too.
            searchDevice();

            // onConnected adds the client's IP once and shows it in a toast; disconnects and
            // requests are ignored here.
            ConnectServer.getInstance().setServiceListener(new ConnectServer.OnServiceListener() {
                @Override
                public void onConnected(String clientIp) {
                    showToast("IP:" + clientIp);
                    dismissProgressDialog();

                    final DeviceInfoBean bean = new DeviceInfoBean("device", false, clientIp);
                    if (!deviceInfoBeans.contains(bean)) {
                        deviceInfoBeans.add(bean);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onDisconnectd() {
                }

                @Override
                public void onRequest(RequestBean requestBean) {
                }
            }).startServerSocket();
        }
    };

    /**
     * Reads the ARP table through WifiApUtils and keeps only the entry whose value equals the
     * address literal below. For that entry, the list is cleared, that one bean is added and the
     * scan stops. A non-empty table without that address adds nothing and schedules no retry.
     */
    public void searchDevice() {
        WifiApUtils.readArp(new WifiApUtils.OnMonitorIpListener() {
            @Override
            public void success(HashMap<String, String> list) {
                if (list != null && list.size() > 0) {
                    dismissProgressDialog();

                    Iterator<Map.Entry<String, String>> it = list.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();

                        DeviceInfoBean bean = new DeviceInfoBean("device", false, entry.getValue());
                        if (entry.getValue().equals("192.168.43.1")) {
                            deviceInfoBeans.clear();
                            deviceInfoBeans.add(bean);
                            deviceAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else if (isShowing()) {
                    // Polls again while the dialog is open; dismiss removes a pending poll.
                    commonHandler.postDelayed(searchDeviceRun, 1500);
                }
            }
        });
    }

    /**
     * Wraps searchDevice so it can be posted to commonHandler.
     */
    private Runnable searchDeviceRun = new Runnable() {
        @Override
        public void run() {
            searchDevice();
        }
    };

    private List<DeviceInfoBean> deviceInfoBeans = new ArrayList<>();

    /**
     * Only shows the window; the constructor already scheduled the search.
     */
    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dismissProgressDialog();

        // Stops the pending search and ARP polling, and the server socket started in searchRun.
        commonHandler.removeCallbacksAndMessages(null);
        ConnectServer.getInstance().stopService();
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Returns quietly when context is null; otherwise shows a centered short toast on the
     * application context.
     */
    public void showToast(final String msg) {
        if (context == null) {
            return;
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setText(msg);
        toast.show();
    }

    /**
     * Creates one MyProgressDialog on first use and reuses it; each call replaces its message and
     * shows it again.
     */
    public void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new MyProgressDialog(context, context.getResources().getString(R.string.dialog_msg_waitting));
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Does nothing before the progress dialog has ever been created.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
