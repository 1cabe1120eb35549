/*
 * Shows the storage use of the connected device: a segmented StoreProgressView plus text for free,
 * total, media, other and system sizes. A button clears media after the user confirms. updateView
 * takes sizes already in gigabytes and fills both the bar and the labels. init must be called with
 * the hosting MainActivity before the clear button is used, since the confirmation dialog is built
 * on that activity.
 */
package com.vellelin.binocular.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelin.binocular.MainActivity;
import com.vellelin.binocular.R;
import com.vellelin.binocular.dialog.MyProgressDialog;
import com.vellelin.binocular.dialog.SureDialog;
import com.vellelin.binocular.tcp.CmdClient;
import com.vellelin.binocular.tcp.SendDataFactory;
import com.vellelin.binocular.utils.ToastUtil;

import java.text.DecimalFormat;

public class StoreController extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "StoreController";
    private View mView;
    private StoreProgressView pro_store;
    private TextView tv_left,tv_total,tv_media,tv_other,tv_system;

    private Handler handler = new Handler();
    /**
     * Null until init supplies the activity.
     */
    private Activity mContext;
    private float UNIT = 1024f;
    /**
     * Segment colors in the same order updateView passes sizes to the bar: system, other, media,
     * free. Field initializers run after the FrameLayout constructor, so getResources is already
     * usable here.
     */
    private int[] colors = new int[]{getResources().getColor(R.color.store_system),getResources().getColor(R.color.store_other),getResources().getColor(R.color.store_media),getResources().getColor(R.color.store_left)};
    /**
     * Always shows two decimals, e.g. 3.5 becomes 3.50.
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    private Button btn_clear;

    public StoreController(Context context) {
        this(context, null);
    }

    public StoreController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoreController(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.layout_store_info,this,true);
        tv_left = mView.findViewById(R.id.tv_left);
        tv_total = mView.findViewById(R.id.tv_total);
        tv_media = mView.findViewById(R.id.tv_media);
        tv_other = mView.findViewById(R.id.tv_other);
        tv_system = mView.findViewById(R.id.tv_system);
        pro_store = mView.findViewById(R.id.pro_store);

        btn_clear = mView.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user confirms; cancel does nothing.
                new SureDialog(mContext, getResources().getString(R.string.dialog_msg_delete_media_sure), new SureDialog.OnClickListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSure() {
                        // The clear command is sent only over a live connection; otherwise a toast
                        // asks the user to connect.
                        if(CmdClient.getInstance().isConnected()){
                            CmdClient.getInstance().send(SendDataFactory.clearMedia());
                        }else {
                            ToastUtil.showToast(getResources().getString(R.string.please_connect_device));
                        }
                    }
                },false).show();
            }
        });
    }
    public void init(MainActivity mainActivity) {
        this.mContext = mainActivity;
    }
    public void showController() {
        if (mView != null) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    public void hideController() {
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
    }
    public boolean isShowing(){
        return mView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Sizes are taken as gigabytes and are not converted. For example, leftSize 3.5 and totalSize
     * 32 show as the free label text followed by 3.50GB and the total label text followed by
     * 32.00GB. The bar receives system, other, media and free in that order, to match colors.
     */
    public void updateView(float leftSize,float totalSize,float mediaSize,float otherSize,float sytemSize) {
        pro_store.updateStoreInfo(new float[]{sytemSize,otherSize,mediaSize,leftSize},colors);
        tv_left.setText(getResources().getString(R.string.setting_store_left)+df.format(leftSize)+"GB");
        tv_total.setText(getResources().getString(R.string.setting_store_total)+df.format(totalSize)+"GB");
        tv_media.setText(df.format(mediaSize)+"GB");
        tv_other.setText(df.format(otherSize)+"GB");
        tv_system.setText(df.format(sytemSize)+"GB");
    }

    private MyProgressDialog progressDialog;
    private void showProgressDialog(String msg){
        if(progressDialog == null){
            progressDialog = new MyProgressDialog(mContext,msg);
        }
        progressDialog.show();
    }
}
