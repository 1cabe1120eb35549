/*
 * Binds FileInfoBean rows into item_file_info views for a file list. Position 0 is shown as a back
 * entry, with the fileback icon and blank text. Every other row shows the name with a size or item
 * count, the time, and an icon chosen by the file name's ending. getFileLen turns a byte count
 * into a B, KB, M or G string with two decimals.
 */
package com.vellelin.binocular.widget.adpter;

import android.content.Context;

import com.vellelin.binocular.R;
import com.vellelin.binocular.bean.FileInfoBean;
import com.vellelin.binocular.adpter.common.CommonAdapter;
import com.vellelin.binocular.adpter.common.ViewHolder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class FileInfoAdapter extends CommonAdapter<FileInfoBean> {

    private int crruIndex = -1;
    private File crruFile;
    public FileInfoAdapter(Context context, List<FileInfoBean> datas){
        super(context, datas, R.layout.item_file_info);
    }

    public void setCrruIndex(int crruIndex) {
        this.crruIndex = crruIndex;
        notifyDataSetChanged();
    }

    private void setCrruFile(File file){
        this.crruFile = file;
    }

    @Override
    public void convert(ViewHolder holder, FileInfoBean fileInfoBean, int position) {
        // None of the fields of the bean at position 0 are shown.
        if(position == 0){
            holder.setImage(R.id.imgv_file, mContext.getResources().getDrawable(R.drawable.fileback));
            holder.setText(R.id.tv_name, "");
            holder.setText(R.id.tv_time, "");
        }else{
            holder.setText(R.id.tv_name, fileInfoBean.fileName+"  "+getFileLen(fileInfoBean));
            holder.setText(R.id.tv_time, fileInfoBean.time);
            // The match is case-sensitive and looks only at the name's suffix, so any other name,
            // including plain files, gets the folder icon.
            if(fileInfoBean.fileName.endsWith(".jpg")){
                holder.setImage(R.id.imgv_file, mContext.getResources().getDrawable(R.drawable.image));
            }else if(fileInfoBean.fileName.endsWith(".mp4")){
                holder.setImage(R.id.imgv_file, mContext.getResources().getDrawable(R.drawable.video_file));
            }else{
                holder.setImage(R.id.imgv_file, mContext.getResources().getDrawable(R.drawable.folder));
            }
        }
    }

    /**
     * "#.00" always prints two decimals; each unit is used only once the count reaches 1024 of the
     * smaller unit, so the printed value is at least 1.00.
     */
    DecimalFormat df = new DecimalFormat("#.00");
    private String getFileLen(FileInfoBean fileInfoBean){
        // For directories, len is shown as a count followed by the dialog_items string, not as
        // bytes.
        if(fileInfoBean.isDirectory){
            return fileInfoBean.len+mContext.getResources().getString(R.string.dialog_items);
        }else{
            long len = fileInfoBean.len;
            if(len < 1024){
                return len+"B";
            }else if(len < 1024*1024){
                // Example: 1536 bytes is under 1024*1024, so 1536/1024.0 = 1.5 prints "1.50KB".
                return df.format(len/1024.0)+"KB";
            }else if(len < 1024*1024*1024){
                return df.format(len/1024.0/1024.0)+"M";
            }else {
                // 1024*1024*1024 is 1073741824 and still fits in an int, so none of the thresholds
                // overflow.
                return df.format(len/1024.0/1024.0/1024.0)+"G";
            }
        }
    }

    /**
     * Maps null to an empty string and returns any other string unchanged.
     */
    public String trimString(String s){
        if(s==null){
            return "";
        }
        return s;
    }
}
