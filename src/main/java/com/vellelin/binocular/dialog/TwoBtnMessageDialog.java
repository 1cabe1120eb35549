/*
 * Shows a message with a cancel button and a sure button and reports the choice through
 * OnButtonClickListener. The constructor builds the Dialog and wires both buttons; a click
 * dismisses the dialog first and only then runs the listener. The button labels can be changed
 * after construction, and showToast shows a short centred toast.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelin.binocular.R;
import com.vellelin.binocular.utils.ScreenUtils;

public class TwoBtnMessageDialog {

    private Dialog dialog;
    private Activity context;

    private TextView tv_title;
    private TextView tv_message;
    private Button btn_cancel;
    private Button btn_sure;
    private OnButtonClickListener listener;

    public TwoBtnMessageDialog(Activity context, String message, final OnButtonClickListener listener) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        this.listener=listener;
        this.context=context;
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_message);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getAttributes();
        ScreenUtils.getScreenWidth(context);
        tv_title = dialog.findViewById(R.id.tv_title);
        tv_message = dialog.findViewById(R.id.tv_message);
        tv_message.setText(message);
        btn_cancel = dialog.findViewById(R.id.btn_cancel);
        // Both handlers use the listener passed to the constructor, captured here, and skip the
        // call when it is null.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener != null) {
                    listener.cancel();
                }
            }
        });
        btn_sure = dialog.findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener!=null){
                    listener.sure();
                }
            }
        });
    }


    /**
     * Only relabels the cancel button; what a click does stays as the constructor set it.
     */
    public void setBtn_cancel(String text){
        if(btn_cancel!=null){
            btn_cancel.setText(text);
        }
    }

    public void setBtn_sure(String text){
        if(btn_sure!=null){
            btn_sure.setText(text);
        }
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }


    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void showToast(String msg) {
        // The toast uses the application context and is moved to the screen centre with no offset.
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }


    public interface OnButtonClickListener{
        void cancel();
        void sure();
    }




    /**
     * Maps null to an empty string and returns any other string unchanged, e.g. " a " stays " a ".
     */
    public String trimString(String string) {
        return string == null ? "" : string;
    }

}
