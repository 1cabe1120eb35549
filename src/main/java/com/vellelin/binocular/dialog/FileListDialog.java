/*
 * Browses external storage for folders and files whose names contain ".apk", and hands the chosen
 * file's absolute path to Callback. crruDir holds the folder being shown. Tapping a folder or the
 * back entry changes crruDir and calls searchFiles again, which scans on a worker thread and swaps
 * the shared beans list on the UI thread. Picking a file reports it and closes the dialog.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.vellelin.binocular.R;
import com.vellelin.binocular.adpter.FileListAdapter;
import com.vellelin.binocular.bean.FileInfoBean;
import com.vellelin.binocular.utils.DateUtil;
import com.vellelin.binocular.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListDialog {

    private Dialog             dialog;
    private Activity           context;
    private FileListAdapter adapter;
    private Callback        callback;

    interface Callback {
        void onCallback(String fileName);
    }

    private ImageButton ibtn_close;

    public FileListDialog(Activity context, Callback callback) {
        this.context = context;
        this.callback = callback;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_file_list);
        dialog.setCanceledOnTouchOutside(false);

        Window                     window = dialog.getWindow();
        WindowManager.LayoutParams wl     = window.getAttributes();
        // Width is 3/5 and height 4/5 of the screen; for example, 1920x1080 gives 1152x864.
        wl.width = ScreenUtils.getScreenWidth(context) * 3 / 5;
        wl.height = ScreenUtils.getScreenHeight(context) * 4 / 5;

        ibtn_close = dialog.findViewById(R.id.ibtn_close);
        ibtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        lv_file = dialog.findViewById(R.id.lv_file);
        // beans is declared below but initialized before this constructor body, so the adapter
        // holds the same list that searchFiles later refills.
        adapter = new FileListAdapter(this.context, beans);
        lv_file.setAdapter(adapter);
        lv_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The back entry is marked as a directory holding the parent path, so tapping it
                // goes up one level through this same branch.
                if (beans.get(position).isDirectory) {
                    crruDir = beans.get(position).fileName;
                    searchFiles();
                } else {
                    if (FileListDialog.this.callback != null) {
                        FileListDialog.this.callback.onCallback(beans.get(position).fileName);
                    }

                    // The callback runs before dismiss, while the dialog is still open.
                    dismiss();
                }
            }
        });

        searchFiles();
    }

    /**
     * Null until the first scan sets it to the external storage root; item taps and the scan
     * thread both write it.
     */
    private String crruDir;
    private List<FileInfoBean> beans = new ArrayList();
    public  MyProgressDialog   progressDialog;
    private ListView           lv_file;

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dismissProgressDialog();
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Scans crruDir on a worker thread into a new list, then puts it in beans and refreshes the
     * adapter on the UI thread, so the list never changes under the drawn adapter.
     */
    public void searchFiles() {
        // Shown on the calling thread before the worker starts, and hidden by the UI-thread step
        // at the end of the scan.
        showProgressDialog(context.getResources().getString(R.string.dialog_searching_file));

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FileInfoBean> tmpFiles = new ArrayList<>();
                if (crruDir == null) {
                    crruDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                // listFiles returns null when the path is not a readable directory; the list is
                // then empty apart from any back entry.
                File[] fs = new File(crruDir).listFiles();
                if (fs != null && fs.length > 0) {
                    FileInfoBean bean;
                    for (File f : fs) {
                        // contains matches ".apk" anywhere in the name, so "a.apk.bak" is kept
                        // too; other plain files are skipped.
                        if (f.isDirectory() || f.getName().contains(".apk")) {
                            bean = new FileInfoBean();
                            bean.isBack = false;
                            bean.fileName = f.getAbsolutePath();
                            bean.time = DateUtil.getDateTime(f.lastModified());
                            if (f.isDirectory()) {
                                bean.isDirectory = true;
                                File[] items = f.listFiles();
                                // unreadable directories return null
                                bean.len = items == null ? 0 : items.length;
                            } else {
                                bean.isDirectory = false;
                                // For files, len holds the byte count; FileListAdapter turns it
                                // into B, KB, M or G.
                                bean.len = (int) f.length();
                            }
                            tmpFiles.add(bean);
                        }
                    }
                }

                //升序排序
                Collections.sort(tmpFiles, new Comparator<FileInfoBean>() {
                    @Override
                    public int compare(FileInfoBean o1, FileInfoBean o2) {
                        // Files come first, in the order listed; folders follow by their first letter.
                        if (!o1.isDirectory) {
                            // Collections.sort is stable, so returning 0 between two files keeps
                            // their listFiles order. For example, files x.apk and a.apk with
                            // folders Music and docs come out as x.apk, a.apk, docs, Music, since
                            // folders compare only first letters, ignoring case.
                            return o2.isDirectory ? -1 : 0;
                        } else {
                            if (o1.isDirectory && o2.isDirectory) {
                                String leftName = new File(o1.fileName).getName();
                                String rightName = new File(o2.fileName).getName();
                                return leftName.substring(0, 1).compareToIgnoreCase(rightName.substring(0, 1));
                            }
                            return 1;
                        }
                    }
                });

                // At the storage root no back entry is added; elsewhere, an entry for the parent
                // folder goes first, after sorting, so it stays on top.
                if (!crruDir.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    FileInfoBean bean1 = new FileInfoBean();
                    bean1.fileName = new File(crruDir).getParent();
                    bean1.isDirectory = true;
                    bean1.isBack = true;
                    tmpFiles.add(0, bean1);
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears and refills in place, so the adapter keeps its reference to the
                        // same list.
                        beans.clear();
                        beans.addAll(tmpFiles);
                        dismissProgressDialog();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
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
        toast.show();
    }

    /**
     * Creates one MyProgressDialog on first use and reuses it, replacing its message on each call.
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
