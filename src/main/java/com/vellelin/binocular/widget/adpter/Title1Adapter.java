/*
 * Binds MenuController.Title entries, each an icon and a name, into item_title1 rows. The row at
 * crruIndex gets a blue background and all others black. setCrruIndex stores the index and calls
 * notifyDataSetChanged, so every visible row is bound again and the highlight moves. The starting
 * value of -1 highlights no row.
 */
package com.vellelin.binocular.widget.adpter;

import android.content.Context;

import com.vellelin.binocular.R;
import com.vellelin.binocular.widget.MenuController;
import com.vellelin.binocular.adpter.common.CommonAdapter;
import com.vellelin.binocular.adpter.common.ViewHolder;

import java.util.List;

public class Title1Adapter extends CommonAdapter<MenuController.Title> {

    private int crruIndex = -1;
    public Title1Adapter(Context context, List<MenuController.Title> datas){
        super(context, datas, R.layout.item_title1);
    }

    public void setCrruIndex(int crruIndex) {
        this.crruIndex = crruIndex;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, MenuController.Title title, int position) {
        holder.setImage(R.id.imgv_photo, title.titleIconResId);
        holder.setText(R.id.tv_name, title.titleName);
        // Both branches set a colour, so a reused row view does not keep an earlier highlight.
        if(position == crruIndex){
            holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.blue));
        }else {
            holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.black));
        }
    }
}
