/*
 * Wraps a Dialog that shows the dialog_my_progress layout with one line of text, and lets callers
 * change that text, show it and dismiss it. The constructor builds the Dialog once, and every
 * other method acts on that same instance.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.vellelin.binocular.R;
import com.vellelin.binocular.utils.ScreenUtils;
import com.vellelin.binocular.utils.StringUtil;

public class MyProgressDialog {

    private TextView tv_title;
    private Dialog dialog;
    private Activity context;

    public MyProgressDialog(Activity context, String msg) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_my_progress);
        // Touching outside cannot close it; the back key is left at the Dialog default.
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getAttributes();
        ScreenUtils.getScreenWidth(context);
        tv_title = dialog.findViewById(R.id.tv_title);

        // When StringUtil.isNotEmpty rejects msg, tv_title keeps the layout's own text; setMessage
        // follows the same rule.
        if (StringUtil.isNotEmpty(msg)) {
            tv_title.setText(msg);
        }
    }


    public void setMessage(String msg) {
        if (StringUtil.isNotEmpty(msg)) {
            tv_title.setText(msg);
        }
    }



    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
