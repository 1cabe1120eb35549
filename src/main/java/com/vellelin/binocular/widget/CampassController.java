/*
 * Inflates layout_compass into itself and drives its parts. updataView rotates lay_y to the
 * negated azimuth, labels that heading in degrees and passes the negated value to CamView.
 * currentDegree keeps the last target, so each rotation starts where the previous one stopped.
 * caulH converts a value to pixels using a 100 dp per 90 units scale.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelin.binocular.R;

public class CampassController extends FrameLayout{


    private Context mContext;
    private View mView;
    private Handler handler;

    private double ninetyDegreePx;

    private float currentHeight;


    private RelativeLayout lay_y;
    private TextView tv_d;


    private CamView camView;
    private float currentDegree;
    public CampassController(Context context) {
        this(context, null);
    }


    public CampassController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CampassController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler();
        mContext = context;
        initView();
    }

    public void initView() {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so mView and the visibility
        // methods act on the whole controller.
        mView = mInflater.inflate(R.layout.layout_compass, this, true);
        camView = mView.findViewById(R.id.camview);
        tv_d = mView.findViewById(R.id.tv_d);
        lay_y = mView.findViewById(R.id.lay_y);
        //转换dp为px


        int degree = 100;
        // Converts 100 dp to pixels as the scale caulH uses for 90 units; at density 2 this is 200
        // px.
        ninetyDegreePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, degree, this.getResources().getDisplayMetrics());
    }

    public void updataView(double value,int azimuth) {
        RotateAnimation ra=new
                RotateAnimation(currentDegree,
                -azimuth,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        // The rotation lasts 15 ms, and fillAfter holds the final angle until the next call starts
        // from currentDegree.
        ra.setDuration(15);
        ra.setFillAfter(true);
        lay_y.startAnimation(ra);
        currentDegree=-azimuth;
        // The label shows the negated, truncated azimuth, so azimuth 30 prints "-30°".
        tv_d.setText(String.valueOf((int)currentDegree)+"°");
        camView.refresh(-(float)value);
    }

    public double caulH(double value){
        // Linear scale: at density 2, a value of 45 gives 45/90*200 = 100 px.
        double h=value/90*ninetyDegreePx;
        return h;
    }

    public boolean isShowing() {
        return mView.getVisibility() == View.VISIBLE;
    }

    public void showController() {
        if (mView != null)
            mView.setVisibility(View.VISIBLE);
        currentHeight = 0;
    }

    public void hideController() {
        if (mView != null)
            mView.setVisibility(View.GONE);
    }

}
