/*
 * Wraps a Dialog that shows a title, a progress bar and a "progress/max" label. The caller feeds
 * values through updateProgress. OnButtonClickListener.cancel is called when the user presses
 * Cancel.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelin.binocular.R;
import com.vellelin.binocular.utils.ScreenUtils;
import com.vellelin.binocular.utils.StringUtil;

public class DownloadProgressDialog {

    private Dialog               dialog;
    private Activity             context;
    private OnButtonClickListener listener;

    private TextView    tv_title;
    private TextView    tv_progress;
    private ProgressBar pro_file;

    /**
     * Returns an empty string for null and any other value unchanged.
     */
    public String trimString(String value) {
        if (value == null) {
            value = "";
        }
        return value;
    }

    public DownloadProgressDialog(Activity context, String title, OnButtonClickListener listener) {
        if (dialog!=null) {
            dialog.dismiss();
            dialog=null;
        }

        this.context = context;
        this.listener = listener;

        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_download_progress);
        dialog.setCanceledOnTouchOutside(false);

        Window                     window = dialog.getWindow();
        window.getAttributes();
        ScreenUtils.getScreenWidth(context);

        tv_title = dialog.findViewById(R.id.tv_title);
        tv_progress = dialog.findViewById(R.id.tv_progress);
        pro_file = dialog.findViewById(R.id.pro_file);

        // Only a title that StringUtil.isNotEmpty accepts replaces the layout's text.
        if (StringUtil.isNotEmpty(title)) {
            tv_title.setText(title);
        }

        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before notifying, so the listener runs with the dialog already closed;
                // with no listener, the button only closes it.
                dismiss();
                if (DownloadProgressDialog.this.listener != null) {
                    DownloadProgressDialog.this.listener.cancel();
                }
            }
        });
    }

    /**
     * Sets max before progress because ProgressBar clamps progress to the current max; for
     * example, (10, 3) shows "3/10" and a bar at 30 percent.
     */
    public void updateProgress(int max, int progress) {
        tv_progress.setText(progress + "/" + max);
        pro_file.setMax(max);
        pro_file.setProgress(progress);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Shows a short centered toast built from the application context.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Single callback that the Cancel button fires.
     */
    public interface OnButtonClickListener{
        void cancel();
    }
}
