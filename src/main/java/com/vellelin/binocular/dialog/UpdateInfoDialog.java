/*
 * Shows the device's version next to the version of the update file at Common.UPDATE_PATH and
 * handles getting that update onto the device. updateVersionInfo picks one of three button states.
 * The second button then either sends the file over FTP to the address given by setIp or, when it
 * reads as the upgrade button, only sends the upgrade command through CmdClient. Upload steps
 * arrive at uploadProgressListener, which posts byte counts to handler, so the progress bar, the
 * counter text and a progress command are updated together. isUploading blocks a second upload and
 * decides whether cancelling must first be confirmed.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelin.binocular.MainActivity;
import com.vellelin.binocular.R;
import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.ftp.ftp.FtpClientManager;
import com.vellelin.binocular.tcp.CmdClient;
import com.vellelin.binocular.tcp.SendDataFactory;
import com.vellelin.binocular.utils.AppUtils;
import com.vellelin.binocular.utils.ScreenUtils;
import com.vellelin.binocular.utils.ToastUtil;

import java.io.File;

public class UpdateInfoDialog {
    private TextView tv_native_v;
    private TextView tv_update_v;
    private TextView tv_one;
    private TextView tv_two;
    private ProgressBar prob_update;

    private OnClickListener onClickListener;

    private Dialog dialog;
    private Activity activity;
    private String filePath;
    /**
     * True from the moment uploadFile is called until a failing step clears it; while true,
     * another send press only shows a transferring toast and the first button asks for
     * confirmation.
     */
    private boolean isUploading;
    /**
     * Must be set through setIp before the send button is pressed, because the upload uses it as
     * the FTP target.
     */
    private String ip;

    /**
     * File size in bytes, cast to int; it is the progress bar maximum and the final value posted
     * on success.
     */
    private int max;
    private String updateV;
    private LinearLayout lay_pro;
    private TextView tv_update_progress;

    private SureDialog sureDialog;

    public UpdateInfoDialog(final Activity activity, OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        this.activity = activity;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.dialog_update_info);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int width = ScreenUtils.getScreenWidth(activity);
        lp.width = width * 1 / 2;
        tv_native_v = dialog.findViewById(R.id.tv_native_v);
        tv_update_v = dialog.findViewById(R.id.tv_update_v);
        prob_update = dialog.findViewById(R.id.prob_update);
        // Without an update file the version is 0.0.0, e.g. against device 1.2.3 that compares
        // lower, so updateVersionInfo offers only the return button.
        if(new File(Common.UPDATE_PATH).exists()) {
            updateV = AppUtils.GetApkInfo(activity, Common.UPDATE_PATH);
        }else {
            updateV = "0.0.0";
        }
        tv_update_v.setText("V" + updateV);
        lay_pro = dialog.findViewById(R.id.lay_pro);
        tv_update_progress = dialog.findViewById(R.id.tv_update_progress);
        tv_one = dialog.findViewById(R.id.one_btn_dialog_cancle);
        tv_two = dialog.findViewById(R.id.two_btn_dialog_upload);

        tv_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During an upload, cancelling needs confirmation through a SureDialog; SureDialog
                // closes itself after onSure, and onSure closes this dialog as well. Otherwise the
                // upload is stopped and the dialog is closed at once.
                if (isUploading) {
                    sureDialog = new SureDialog(UpdateInfoDialog.this.activity, activity.getResources().getString(R.string.dialog_file_cancel), new SureDialog.OnClickListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onSure() {
                            // Clears the listener, then stops the upload, then tells
                            // onClickListener; the direct cancel path below keeps the same order.
                            FtpClientManager.getInstance().setUploadProgressListener(null);
                            FtpClientManager.getInstance().stopUpload();
                            if (UpdateInfoDialog.this.onClickListener != null) {
                                UpdateInfoDialog.this.onClickListener.onCancel();
                            }
                            dialog.dismiss();
                        }
                    }, false);
                    sureDialog.show();
                } else {
                    FtpClientManager.getInstance().setUploadProgressListener(null);
                    FtpClientManager.getInstance().stopUpload();
                    if (UpdateInfoDialog.this.onClickListener != null) {
                        UpdateInfoDialog.this.onClickListener.onCancel();
                    }
                    dismiss();
                }
            }
        });
        tv_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is chosen by the button's current text: only the upgrade label set by
                // updateVersionInfo sends the upgrade command, and any other text, including the
                // layout's text before updateVersionInfo runs, starts a transfer.
                if (tv_two.getText().toString().equals(activity.getResources().getString(R.string.dialog_btn_upgrade))) {
                    // The dialog closes either way; with no CmdClient connection only the
                    // disconnected toast is shown.
                    if (CmdClient.getInstance().isConnected()) {
                        CmdClient.getInstance().send(SendDataFactory.sendUpdateSure());
                        ToastUtil.showToast(activity.getResources().getString(R.string.dialog_msg_upgrade));
                        dismiss();
                    }else {
                        ToastUtil.showToast(activity.getResources().getString(R.string.notify_disconnected));
                        dismiss();
                    }

                } else {
                    filePath = Common.UPDATE_PATH;
                    // max is taken before the upload starts, e.g. a 5242880-byte file makes the
                    // bar run up to 5242880 and the counter read n/5242880.
                    max = (int) new File(filePath).length();
                    prob_update.setMax(max);
                    lay_pro.setVisibility(View.VISIBLE);
                    // onUpload is called before the busy check, so it also runs when the press is
                    // refused because a transfer is already running.
                    if (UpdateInfoDialog.this.onClickListener != null) {
                        UpdateInfoDialog.this.onClickListener.onUpload();
                    }
                    if (filePath == null) {
                        showToask(UpdateInfoDialog.this.activity.getResources().getString(R.string.please_select_file));
                    } else if (isUploading) {
                        showToask(UpdateInfoDialog.this.activity.getResources().getString(R.string.dialog_file_transferring));
                    } else {
                        isUploading = true;
                        FtpClientManager.getInstance().setUrl(ip).uploadFile(filePath, "update", uploadProgressListener);
                    }
                }
            }
        });
        FtpClientManager.getInstance().getConnectedIP();


    }

    public UpdateInfoDialog setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Also closes a pending cancel confirmation, so it cannot stay open after this dialog.
     */
    public void dismiss() {
        if (sureDialog != null) {
            sureDialog.dismiss();
        }
        dialog.dismiss();

    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void showToask(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * deviceVersion is shown as the native version and compared against the file's version;
     * updateVersion is only checked for equality with the file's version.
     */
    public void updateVersionInfo(String deviceVersion, String updateVersion) {
        Log.e("syf", "updateVersionInfo: " + deviceVersion + "-" + updateVersion);
        tv_native_v.setText("V" + deviceVersion);
        // Versions are compared part by part, numbers by value, so 1.10 is above 1.9. At or below
        // the device version only the return button remains.
        if (compareVersion(updateV, deviceVersion) <= 0) {
            tv_two.setVisibility(View.GONE);
            tv_one.setText(R.string.dialog_btn_return);
            lay_pro.setVisibility(View.GONE);
        } else {
            // For a newer file, e.g. file 1.3.0 and device 1.2.0: updateVersion 1.3.0 gives the
            // upgrade button with the progress row hidden, while updateVersion 1.2.5 gives the
            // transmit button with the progress row shown.
            if (updateV.equals(updateVersion)) {
                tv_two.setVisibility(View.VISIBLE);
                tv_two.setText(R.string.dialog_btn_upgrade);
                tv_one.setText(R.string.dialog_btn_return);
                lay_pro.setVisibility(View.GONE);
            } else {
                tv_one.setText(R.string.dialog_btn_return);
                tv_two.setText(R.string.dialog_btn_transmit);
                tv_two.setVisibility(View.VISIBLE);
                lay_pro.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Splits on dots and compares the parts in order; a pair where both parts are all digits
     * compares as numbers, and any other pair compares as strings. When the shared parts are equal
     * the longer version is greater, e.g. 1.2 against 1.2.0 gives -1.
     */
    private static int compareVersion(String left, String right) {
        String[] l = left.split("\\."), r = right.split("\\.");
        for (int i = 0; i < Math.min(l.length, r.length); i++) {
            int c = l[i].matches("\\d+") && r[i].matches("\\d+") ? Long.compare(Long.parseLong(l[i]), Long.parseLong(r[i])) : l[i].compareTo(r[i]);
            if (c != 0) return c;
        }
        return l.length - r.length;
    }

    public interface OnClickListener {
        void onCancel();
        void onUpload();
    }

    /**
     * Handles the steps reported by FtpClientManager; byte counts go through handler rather than
     * touching the views here.
     */
    private FtpClientManager.UploadProgressListener uploadProgressListener = new FtpClientManager.UploadProgressListener() {
        @Override
        public void onUploadProgress(String currentStep, long uploadSize, File file) {
            Log.e("syf", "onUploadProgress: " + uploadSize);
            // Steps are matched by FtpClientManager's names. Failure, connection failure and
            // disconnect reset isUploading, so sending can be tried again.
            if (FtpClientManager.FTP_UPLOAD_LOADING.equals(currentStep)) {
                // uploadSize travels as the message's what value, cast to int.
                handler.sendEmptyMessage((int)uploadSize);
            } else if (FtpClientManager.FTP_UPLOAD_SUCCESS.equals(currentStep)) {
                handler.sendEmptyMessage(max);
                // Only the file name after the last slash is sent, e.g. /sdcard/x/update.bin gives
                // update.bin; then the version is recorded, the dialog is closed and the upgrade
                // command is sent.
                CmdClient.getInstance().send(SendDataFactory.sendUpdateFileInfo(filePath.substring(filePath.lastIndexOf("/") + 1)));

                MainActivity.deviceUpdateVersion = updateV;
                dismiss();
                CmdClient.getInstance().send(SendDataFactory.sendUpdateSure());
            } else if (FtpClientManager.FTP_UPLOAD_FAIL.equals(currentStep)) {
                isUploading = false;
            } else if (FtpClientManager.FTP_CONNECT_SUCCESSS.equals(currentStep)) {
            } else if (FtpClientManager.FTP_CONNECT_FAIL.equals(currentStep)) {
                isUploading = false;
            } else if (FtpClientManager.FTP_DISCONNECT.equals(currentStep)) {
                isUploading = false;
            }
        }
    };
    /**
     * Created without a Looper, so it binds to the Looper of the thread that builds this dialog;
     * each message sets the bar and the counter to msg.what and reports max and msg.what to the
     * device.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            prob_update.setProgress(msg.what);
            tv_update_progress.setText(msg.what+"/"+max);
            CmdClient.getInstance().send(SendDataFactory.updateProgressInfo(max, msg.what));
        }
    };

}
