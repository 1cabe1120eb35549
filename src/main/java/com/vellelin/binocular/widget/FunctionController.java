/*
 * Shows a row of seven function tiles for a connected device and turns taps on them into commands
 * sent through CmdClient. Tiles, icons, labels and on/off drawables are kept in parallel lists
 * indexed by the SPY to DISTANCE constants, so a tile's index is also the function id byte sent to
 * the device. A tap never changes a tile's look; updateView does that when it is called with fresh
 * on/off values for the five switchable functions, while photo and distance only fire one-off
 * commands. show starts a once-a-second check on the main looper that hides the panel after eight
 * seconds without taps, and hide stops that check.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelin.binocular.R;
import com.vellelin.binocular.tcp.CmdClient;
import com.vellelin.binocular.tcp.SendDataFactory;
import com.vellelin.binocular.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FunctionController extends FrameLayout {

    public static final String TAG = "FunctionController";
    /**
     * Parallel lists filled in initView: entry i of lays, imgs, tvs, imgRes_off and imgRes_on all
     * belong to the function whose constant equals i, so the add order in initView must match
     * those constants.
     */
    private List<RelativeLayout> lays = new ArrayList<>();
    private List<ImageView> imgs = new ArrayList<>();
    private List<TextView> tvs = new ArrayList<>();
    private List<Integer> imgRes_off = new ArrayList<>();
    private List<Integer> imgRes_on = new ArrayList<>();
    private int number;
    private int crruIndex = 0;
    /**
     * Main-looper handler that runs timerRun, so the visibility change made by hide happens on the
     * UI thread.
     */
    private Handler handler;

    private Context mContext;
    private View mView;

    public FunctionController(Context context) {
        this(context, null);
    }

    public FunctionController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FunctionController(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    /**
     * Each constant indexes the parallel lists, and for the first five it is also cast to a byte
     * as the function id passed to setFunctionState; reordering the adds in initView without
     * changing these would break both.
     */
    public final static int SPY = 0;            // 透视
    public final static int FXY = 1;            // flr
    public final static int GPS = 2;            // gps
    public final static int CROSS = 3;          // 十字准星
    public final static int VIDEO = 4;          // 录像
    public final static int PHOTO = 5;          // 拍照
    public final static int DISTANCE = 6;       // 测距

    /**
     * Last on/off state given to updateView for each switchable function; taps read these flags to
     * pick the opposite value to send.
     */
    private boolean IsOpenSpy;
    private boolean IsOpenFxy;
    private boolean IsOpenGps;
    private boolean IsOpenCross;
    private boolean IsOpenVideo;

    public void initView() {
        handler = new Handler(Looper.getMainLooper());

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attach set to true puts the layout inside this FrameLayout and returns
        // this widget, so mView is the widget itself and show and hide toggle the whole panel.
        mView = inflater.inflate(R.layout.layout_function,this,true);
        lays.add(mView.findViewById(R.id.lay_spy));
        lays.add(mView.findViewById(R.id.lay_fxy));
        lays.add(mView.findViewById(R.id.lay_gps));
        lays.add(mView.findViewById(R.id.lay_cross));
        lays.add(mView.findViewById(R.id.lay_video));
        lays.add(mView.findViewById(R.id.lay_photo));
        lays.add(mView.findViewById(R.id.lay_distance));

        // All seven tiles share one listener, which tells them apart by view id.
        for (View view : lays) {
            view.setOnClickListener(onClickListener);
        }

        imgs.add(mView.findViewById(R.id.img_spy));
        imgs.add(mView.findViewById(R.id.img_fxy));
        imgs.add(mView.findViewById(R.id.img_gps));
        imgs.add(mView.findViewById(R.id.img_cross));
        imgs.add(mView.findViewById(R.id.img_video));
        imgs.add(mView.findViewById(R.id.img_photo));
        imgs.add(mView.findViewById(R.id.img_distance));

        tvs.add(mView.findViewById(R.id.tv_spy));
        tvs.add(mView.findViewById(R.id.tv_fxy));
        tvs.add(mView.findViewById(R.id.tv_gps));
        tvs.add(mView.findViewById(R.id.tv_cross));
        tvs.add(mView.findViewById(R.id.tv_video));
        tvs.add(mView.findViewById(R.id.tv_photo));
        tvs.add(mView.findViewById(R.id.tv_distance));

        imgRes_off.add(R.drawable.spy_off);
        imgRes_off.add(R.drawable.fxy_off);
        imgRes_off.add(R.drawable.gps_off);
        imgRes_off.add(R.drawable.cross_off);
        imgRes_off.add(R.drawable.video_off);
        imgRes_off.add(R.drawable.takephoto_off);
        imgRes_off.add(R.drawable.distance_off);

        imgRes_on.add(R.drawable.spy_on);
        imgRes_on.add(R.drawable.fxy_on);
        imgRes_on.add(R.drawable.gps_on);
        imgRes_on.add(R.drawable.cross_on);
        imgRes_on.add(R.drawable.video_on);
        imgRes_on.add(R.drawable.takephoto_on);
        imgRes_on.add(R.drawable.distance_on);

        // Seven tiles are added above, so number is 7.
        number = lays.size();

        if(IsOpenSpy){
            imgs.get(SPY).setBackgroundResource(imgRes_on.get(SPY));
            tvs.get(SPY).setTextColor(Color.RED);
        }
        if(IsOpenFxy){
            imgs.get(FXY).setBackgroundResource(imgRes_on.get(FXY));
            tvs.get(FXY).setTextColor(Color.RED);
        }
        if(IsOpenGps){
            imgs.get(GPS).setBackgroundResource(imgRes_on.get(GPS));
            tvs.get(GPS).setTextColor(Color.RED);
        }
        if(IsOpenCross){
            imgs.get(CROSS).setBackgroundResource(imgRes_on.get(CROSS));
            tvs.get(CROSS).setTextColor(Color.RED);
        }
        if(IsOpenVideo){
            imgs.get(VIDEO).setBackgroundResource(imgRes_on.get(VIDEO));
            tvs.get(VIDEO).setTextColor(Color.RED);
        }
    }
    /**
     * Applies reported states. Only a function whose new value differs from the stored one is
     * redrawn: the on drawable and a red label when open, the off drawable and a black label when
     * closed. For example, stored spy false with isOpenSpy true switches only the spy tile to on
     * and stores true, and the other four tiles are left untouched.
     */
    public void updateView(boolean isOpenSpy, boolean isOpenFxy, boolean isOpenGps, boolean isOpenCross, boolean isOpenVideo) {

        if(IsOpenSpy != isOpenSpy){
            IsOpenSpy = isOpenSpy;
            if(!isOpenSpy){
                imgs.get(SPY).setBackgroundResource(imgRes_off.get(SPY));
                tvs.get(SPY).setTextColor(Color.BLACK);
            }else {
                imgs.get(SPY).setBackgroundResource(imgRes_on.get(SPY));
                tvs.get(SPY).setTextColor(Color.RED);
            }
        }

        if(IsOpenFxy != isOpenFxy){
            IsOpenFxy = isOpenFxy;
            if(!isOpenFxy){
                imgs.get(FXY).setBackgroundResource(imgRes_off.get(FXY));
                tvs.get(FXY).setTextColor(Color.BLACK);
            }else {
                imgs.get(FXY).setBackgroundResource(imgRes_on.get(FXY));
                tvs.get(FXY).setTextColor(Color.RED);
            }
        }

        if(IsOpenGps != isOpenGps){
            IsOpenGps = isOpenGps;
            if(!isOpenGps){
                imgs.get(GPS).setBackgroundResource(imgRes_off.get(GPS));
                tvs.get(GPS).setTextColor(Color.BLACK);
            }else {
                imgs.get(GPS).setBackgroundResource(imgRes_on.get(GPS));
                tvs.get(GPS).setTextColor(Color.RED);
            }
        }

        if(IsOpenCross != isOpenCross){
            IsOpenCross = isOpenCross;
            if(!isOpenCross){
                imgs.get(CROSS).setBackgroundResource(imgRes_off.get(CROSS));
                tvs.get(CROSS).setTextColor(Color.BLACK);
            }else {
                imgs.get(CROSS).setBackgroundResource(imgRes_on.get(CROSS));
                tvs.get(CROSS).setTextColor(Color.RED);
            }
        }

        if(IsOpenVideo != isOpenVideo){
            IsOpenVideo = isOpenVideo;
            if(!isOpenVideo){
                imgs.get(VIDEO).setBackgroundResource(imgRes_off.get(VIDEO));
                tvs.get(VIDEO).setTextColor(Color.BLACK);
            }else {
                imgs.get(VIDEO).setBackgroundResource(imgRes_on.get(VIDEO));
                tvs.get(VIDEO).setTextColor(Color.RED);
            }
        }
    }

    /**
     * Idle limit in seconds before the panel hides itself.
     */
    private static int SECOND = 8;

    public boolean isShowing(){
        return mView.getVisibility() == View.VISIBLE;
    }
    /**
     * Makes the panel visible, marks now as the last operation and schedules the first timer check
     * one second later.
     */
    public void show() {
        if(mView != null){
            operateTime = System.currentTimeMillis();
            mView.setVisibility(View.VISIBLE);
            crruIndex = 0;

            operateTime = System.currentTimeMillis();
            handler.postDelayed(timerRun,1000);
        }
    }
    private long operateTime;
    /**
     * Polls once a second. It hides the panel when SECOND*1000 ms have passed since operateTime
     * and otherwise reschedules itself. Taps move operateTime forward, so with a tap 5 s after
     * show, the check at 13 s is the first to hide. Hiding can lag the limit by up to one tick.
     */
    private Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            if(System.currentTimeMillis() - operateTime >= SECOND*1000){
                hide();
            }else {
                handler.postDelayed(timerRun,1000);
            }
        }
    };
    public void hide() {
        if(mView != null){
            mView.setVisibility(View.GONE);
            crruIndex = 0;

            // Drops any pending check, so the polling chain stops while the panel is hidden.
            handler.removeCallbacks(timerRun);
        }
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Every tap restarts the idle countdown, even one that is rejected because there is no
            // connection.
            operateTime = System.currentTimeMillis();
            // With no connection, nothing is sent and a toast asks the user to connect.
            if(!CmdClient.getInstance().isConnected()){
                ToastUtil.showToast(getResources().getString(R.string.please_connect_device));
                return;
            }

            switch (v.getId()) {
                // 透视
                case R.id.lay_spy:
                    // Sends the opposite of the stored state: 0 to turn off when open, 1 to turn
                    // on when closed. IsOpenSpy itself stays unchanged until updateView reports
                    // the new state, and the fxy, gps, cross and video cases below follow the same
                    // pattern.
                    byte spyOpen;
                    if(IsOpenSpy){
                        spyOpen = 0;
                    }else {
                        spyOpen = 1;
                    }
                    CmdClient.getInstance().send(SendDataFactory.setFunctionState((byte) SPY,spyOpen));
                    break;
                // flr
                case R.id.lay_fxy:
                    byte fxyOpen;
                    if(IsOpenFxy){
                        fxyOpen = 0;
                    }else {
                        fxyOpen = 1;
                    }
                    CmdClient.getInstance().send(SendDataFactory.setFunctionState((byte) FXY,fxyOpen));
                    break;
                // gps
                case R.id.lay_gps:
                    byte gpsOpen;
                    if(IsOpenGps){
                        gpsOpen = 0;
                    }else {
                        gpsOpen = 1;
                    }
                    CmdClient.getInstance().send(SendDataFactory.setFunctionState((byte) GPS,gpsOpen));
                    break;
                // 十字丝
                case R.id.lay_cross:
                    byte crossOpen;
                    if(IsOpenCross){
                        crossOpen = 0;
                    }else {
                        crossOpen = 1;
                    }
                    CmdClient.getInstance().send(SendDataFactory.setFunctionState((byte) CROSS,crossOpen));
                    break;
                // 录像
                case R.id.lay_video:
                    byte videoOpen;
                    if(IsOpenVideo){
                        videoOpen = 0;
                    }else {
                        videoOpen = 1;
                    }
                    CmdClient.getInstance().send(SendDataFactory.setFunctionState((byte) VIDEO,videoOpen));
                    break;
                // 拍照
                case R.id.lay_photo:
                    // Photo and distance have no on/off state, so each tap just sends a one-off
                    // command.
                    CmdClient.getInstance().send(SendDataFactory.takePhoto());
                    break;
                // 测距
                case R.id.lay_distance:
                    CmdClient.getInstance().send(SendDataFactory.measureDistance());
                    break;
            }
        }
    };
}
