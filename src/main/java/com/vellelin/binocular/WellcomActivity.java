/*
 * Launch screen that asks for storage permission and then opens MainActivity. Once permission is
 * granted, it goes there after 500 ms if the hotspot tip is marked as shown; otherwise it shows a
 * dialog with the AP name and password that offers the Wi-Fi settings. Denial leads to a dialog
 * that either re-requests or, when the system will no longer prompt, opens this app's settings
 * page; cancelling exits the process. Both settings screens come back through onActivityResult:
 * the first re-runs the permission check and the second opens MainActivity.
 */
package com.vellelin.binocular;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.dialog.TwoBtnMessageDialog;
import com.vellelin.binocular.utils.PermissionUtils;
import com.vellelin.binocular.utils.SpUtil;

import java.util.List;

/**
 * @desc 欢迎界面
 */

public class WellcomActivity extends AppCompatActivity {
    private Handler handler=new Handler();
    /**
     * Request code for the Wi-Fi settings screen; the app details screen uses the literal 6.
     */
    private static final int WIFI_AP_REQUEST = 66;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellcom);
        // SpUtil must be initialised before its flag is read or written below and in the
        // permission callbacks.
        SpUtil.init(getApplicationContext());
        // Below Android 8.0 the tip is marked as shown, so users who grant permission go straight
        // to MainActivity.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            SpUtil.saveIsHaveTipWifiAp(true);
        }
        permission();
    }
    private void permission(){
        // Asks for the storage permission group; the rationale hook answers again(true) rather
        // than showing its own explanation.
        PermissionUtils.permission(WellcomActivity.this, "android.permission-group.STORAGE")
                .rationale(new PermissionUtils.OnRationaleListener() {//提醒
                    @Override
                    public void rationale(final ShouldRequest shouldRequest) {
                        shouldRequest.again(true);
                    }
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {//同意
                        // MainActivity opens after 500 ms, and finish() drops this screen so Back
                        // does not return to it.
                        if(SpUtil.getIsHaveTipWifiAp()){
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(WellcomActivity.this,MainActivity.class));
                                    finish();
                                }
                            },500);
                        }else {
                            toSetWifiAp();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {//拒绝
                        // Checks whether the system would still show the request dialog for
                        // WRITE_EXTERNAL_STORAGE; this is false after a permanent denial.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(WellcomActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            //用户选择了"以后不提醒"，或者系统默认不允许再次弹出提示时会回调此方法
                            TwoBtnMessageDialog twoBtnMessageDialog = new TwoBtnMessageDialog(WellcomActivity.this, getResources().getString(R.string.dialog_msg_tip_open_right),
                                    new TwoBtnMessageDialog.OnButtonClickListener() {
                                        @Override
                                        public void cancel() {
                                            // Declining ends the whole process, not just this
                                            // screen.
                                            System.exit(0);
                                        }

                                        @Override
                                        public void sure() {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            // Comes back with code 6, and onActivityResult then
                                            // re-runs permission() whatever the user changed
                                            // there.
                                            startActivityForResult(intent, 6);
                                        }
                                    });
                            twoBtnMessageDialog.setBtn_sure(getResources().getString(R.string.dialog_btn_to_set));
                            twoBtnMessageDialog.show();
                        } else {
                            //用户拒绝了该权限，没有选中『不再询问』（Nerver ask again）,那么下次再次启动时，还会提示请求权限的对话框
                            TwoBtnMessageDialog twoBtnMessageDialog = new TwoBtnMessageDialog(WellcomActivity.this, getResources().getString(R.string.dialog_msg_tip_open_right),
                                    new TwoBtnMessageDialog.OnButtonClickListener() {
                                        @Override
                                        public void cancel() {
                                            System.exit(0);
                                        }

                                        @Override
                                        public void sure() {
                                            // Re-runs the whole request, so these same callbacks
                                            // fire again.
                                            permission();
                                        }
                                    });
                            twoBtnMessageDialog.setBtn_sure(getResources().getString(R.string.dialog_btn_to_set));
                            twoBtnMessageDialog.show();
                        }

                    }
                }).request();
    }
    public void toSetWifiAp() {
        // The message is a format string filled with Common.AP_NAME, then Common.AP_PWD.
        TwoBtnMessageDialog twoBtnMessageDialog = new TwoBtnMessageDialog(this, String.format(getResources().getString(R.string.dialog_msg_tip_set_wifi_ap), Common.AP_NAME, Common.AP_PWD),
                new TwoBtnMessageDialog.OnButtonClickListener() {
                    @Override
                    public void cancel() {
                        // The cancel button is relabelled "already set" below, so choosing it
                        // proceeds to MainActivity.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(WellcomActivity.this,MainActivity.class));
                                finish();
                            }
                        },500);
                    }

                    @Override
                    public void sure() {
                        // The public action: the settings class itself is not exported on every phone.
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // Whatever the user does on that screen, returning lands on MainActivity
                        // through onActivityResult.
                        startActivityForResult(intent, WIFI_AP_REQUEST);
                    }
                });
        twoBtnMessageDialog.setBtn_cancel(getResources().getString(R.string.dialog_btn_already_set));
        twoBtnMessageDialog.setBtn_sure(getResources().getString(R.string.dialog_btn_to_set));
        twoBtnMessageDialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored; only the request code picks the next step.
        if(requestCode==6){
            permission();
        }else if(requestCode==WIFI_AP_REQUEST){
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }
    }
}
