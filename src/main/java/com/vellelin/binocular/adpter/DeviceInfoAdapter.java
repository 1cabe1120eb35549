/*
 * Binds each DeviceInfoBean to an item_device_info row through CommonAdapter, showing the bean's
 * ip as the row name and a "Connected" label only for connected devices.
 */
package com.vellelin.binocular.adpter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vellelin.binocular.R;
import com.vellelin.binocular.adpter.common.CommonAdapter;
import com.vellelin.binocular.adpter.common.ViewHolder;
import com.vellelin.binocular.bean.DeviceInfoBean;

import java.util.List;

public class DeviceInfoAdapter extends CommonAdapter<DeviceInfoBean> {
    public DeviceInfoAdapter(Context context, List<DeviceInfoBean> list) {
        super(context, list, R.layout.item_device_info);
    }

    @Override
    public void convert(ViewHolder holder, DeviceInfoBean bean, int position) {
        holder.setText(R.id.tv_name, bean.ip);
        TextView tv_state = (TextView) holder.getView(R.id.tv_state);
        if (bean.isConnected) {
            tv_state.setText("Connected");
            tv_state.setVisibility(View.VISIBLE);
        } else {
            // Both branches set visibility, so a row's label depends only on the current bean;
            // GONE also frees the label's space.
            tv_state.setVisibility(View.GONE);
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
