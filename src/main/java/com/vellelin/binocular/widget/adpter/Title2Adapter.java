/*
 * Fills item_title2 rows with the icon and name of each MenuController.Title entry. The selected
 * row is painted blue and the rest use color1. Calling setCrruIndex records the selection and
 * triggers notifyDataSetChanged, which rebinds the visible rows so the highlight follows the new
 * index. Until it is called, crruIndex is -1 and nothing is marked.
 */
package com.vellelin.binocular.widget.adpter;

import android.content.Context;

import com.vellelin.binocular.R;
import com.vellelin.binocular.widget.MenuController;
import com.vellelin.binocular.adpter.common.CommonAdapter;
import com.vellelin.binocular.adpter.common.ViewHolder;

import java.util.List;

public class Title2Adapter extends CommonAdapter<MenuController.Title> {
    private int crruIndex = -1;
    public Title2Adapter(Context context, List<MenuController.Title> datas){
        super(context, datas, R.layout.item_title2);
    }

    public void setCrruIndex(int crruIndex) {
        this.crruIndex = crruIndex;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, MenuController.Title title, int position) {
        holder.setImage(R.id.imgv_photo, title.titleIconResId);
        holder.setText(R.id.tv_name, title.titleName);
        // The background is set on every bind in both cases, so a row view bound again later shows
        // the colour for its current position.
        if(position == crruIndex){
            holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.blue));
        }else {
            holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.color1));
        }
    }
}
