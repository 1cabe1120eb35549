/*
 * Binds FileInfoBean entries to item_file_list_info rows. A back entry draws only the back icon
 * with blank text. Other entries show the base file name with a size or item count, the modified
 * time, and an icon chosen by whether the path contains ".apk". getFileLen formats sizes with one
 * shared DecimalFormat.
 */
package com.vellelin.binocular.adpter;

import android.content.Context;

import com.vellelin.binocular.R;
import com.vellelin.binocular.adpter.common.CommonAdapter;
import com.vellelin.binocular.adpter.common.ViewHolder;
import com.vellelin.binocular.bean.FileInfoBean;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * FileListAdapter
 */
public class FileListAdapter extends CommonAdapter<FileInfoBean> {
    public FileListAdapter(Context context, List<FileInfoBean> list) {
        super(context, list, R.layout.item_file_list_info);
    }

    private int crruIndex = -1;

    /**
     * Stores the index and calls notifyDataSetChanged, so all visible rows are bound again.
     */
    public void setCrruIndex(int crruIndex) {
        this.crruIndex = crruIndex;
        notifyDataSetChanged();
    }

    private File crruFile;

    private void setCrruFile(File crruFile) {
        this.crruFile = crruFile;
    }

    @Override
    public void convert(ViewHolder holder, FileInfoBean fileInfoBean, int position) {
        if (fileInfoBean.isBack) {
            holder.setImage(R.id.imgv_file, mContext.getResources().getDrawable(R.drawable.fileback));
            holder.setText(R.id.tv_name, "");
            holder.setText(R.id.tv_time, "");
        } else {
            holder.setText(R.id.tv_name, new File(fileInfoBean.fileName).getName() + "  " + getFileLen(fileInfoBean));
            holder.setText(R.id.tv_time, fileInfoBean.time);

            // Matches ".apk" anywhere in the full path, so every other entry, directories
            // included, gets the folder icon.
            if (fileInfoBean.fileName.contains(".apk")) {
                holder.setImage(R.id.imgv_file, mContext.getResources().getDrawable(R.mipmap.ic_launcher));
            } else {
                holder.setImage(R.id.imgv_file, mContext.getResources().getDrawable(R.drawable.folder));
            }
        }
    }

    /**
     * "#.00" always prints two decimals; for example, 1536 bytes gives 1.5, shown as "1.50".
     */
    DecimalFormat df = new DecimalFormat("#.00");

    /**
     * For directories, len holds the child count and gets the dialog_items string appended. For
     * files, the thresholds pick the unit: 5242880 bytes is at least 1024 squared but under 1024
     * cubed, so it becomes "5.00M".
     */
    private String getFileLen(FileInfoBean fileInfoBean) {
        if (fileInfoBean.isDirectory) {
            return fileInfoBean.len + mContext.getResources().getString(R.string.dialog_items);
        } else {
            long len = fileInfoBean.len;
            if (len < 1 * 1024) {
                return len + "B";
            } else if (len < 1 * 1024 * 1024) {
                return df.format(len / 1024d) + "KB";
            } else if (len < 1 * 1024 * 1024 * 1024) {
                return df.format(len / 1024d / 1024) + "M";
            } else {
                return df.format(len / 1024d / 1024 / 1024) + "G";
            }
        }
    }

    /**
     * Returns an empty string for null and any other value unchanged.
     */
    public String trimString(String value) {
        if (value == null) {
            value = "";
        }
        return value;
    }
}
