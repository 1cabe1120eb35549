/*
 * Builds a two-button confirmation dialog around one message and reports which button was pressed
 * through its OnClickListener. The constructor creates the Dialog, fills in the message and wires
 * both buttons; each click first calls the listener and then dismisses the dialog. show, dismiss
 * and isShowing all act on that single Dialog.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelin.binocular.R;
import com.vellelin.binocular.utils.ScreenUtils;

public class SureDialog {

    private TextView tv_one;
    private TextView tv_two;
    private TextView tv_msg;

    private OnClickListener onClickListener;

    private Dialog dialog;
    private Activity activity;

    public SureDialog(Activity activity, String title, OnClickListener onClickListener, boolean isHideCancle) {
        this.onClickListener = onClickListener;
        this.activity = activity;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.dialog_sure);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int width = ScreenUtils.getScreenWidth(activity);
        // Integer arithmetic halves the screen width, e.g. 1081 px gives 540.
        lp.width = width * 1 / 2;
        tv_msg = dialog.findViewById(R.id.tv_msg);
        tv_msg.setText(title);
        tv_one = dialog.findViewById(R.id.one_btn_dialog_cancle);
        tv_two = dialog.findViewById(R.id.two_btn_dialog_upload);
        // When isHideCancle is true the cancel button is GONE, so it takes no space and only the
        // confirm button remains.
        tv_one.setVisibility(isHideCancle ? View.GONE : View.VISIBLE);

        tv_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read from the field at click time, so setOnClickListener can
                // swap it after construction; it is called without a null check, so one must be
                // set before a button is pressed.
                SureDialog.this.onClickListener.onCancel();
                dialog.dismiss();
            }
        });
        tv_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SureDialog.this.onClickListener.onSure();
                dialog.dismiss();
            }
        });
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void showToask(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    }


    public interface OnClickListener {
        void onCancel();
        void onSure();
    }
}
