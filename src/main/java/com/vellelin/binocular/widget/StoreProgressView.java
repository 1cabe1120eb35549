/*
 * Draws a horizontal bar split into coloured segments whose widths are proportional to the values
 * given to updateStoreInfo, with rounded outer ends. updateStoreInfo stores the values and
 * colours, sums the values into maxCount and asks for a redraw. onMeasure fixes mWidth and
 * mHeight. onDraw then walks the segments left to right, each one starting where the previous one
 * ended. Nothing is drawn until updateStoreInfo has supplied a value array and a colour array of
 * equal length.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 自定义进度条subView
 */
public class StoreProgressView extends View {

    // 各段的数值
    private float[] floats;
    // 各段数值之和
    private float maxCount;

    private int[] colors;
    private int mHeight;
    private int mWidth;
    private Paint mPaint;

    public StoreProgressView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public StoreProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StoreProgressView(Context context) {
        super(context);
        initView(context);
    }
    private void initView(Context context) {
    }
    /**
     * DP转Px
     */
    private int dipToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero: 15 dp at density 2.75 gives 41.25 + 0.5 = 41.75, which is
        // cut to 41 px.
        int px = (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
        return px;
    }

    /**
     * 设置进度条
     *
     * @param floats 各段的数值
     * @param colors 各段的颜色
     */
    public void updateStoreInfo(float[] floats, int[] colors) {
        // The total is rebuilt from zero on every call, so values from an earlier call do not add
        // to it.
        maxCount = 0;
        for (Float i : floats) {
            maxCount += i;
        }
        // Only the array references are kept, so later changes to these arrays by the caller show
        // up on the next draw.
        this.floats = floats;
        this.colors = colors;
        invalidate();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);// 得到模式
        int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);// 得到尺寸
        int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);// 得到模式
        int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);// 得到尺寸
        // Under EXACTLY or AT_MOST the bar takes the whole offered width; under UNSPECIFIED the
        // width is 0 and nothing visible is drawn.
        if (mWidthMode == MeasureSpec.EXACTLY
                || mWidthMode == MeasureSpec.AT_MOST) {// 确定模式
            mWidth = mWidthSize;// 设置宽度
        } else {
            mWidth = 0;// 设置宽度
        }
        // 设置高度
        if (mHeightMode == MeasureSpec.AT_MOST || mHeightMode == MeasureSpec.UNSPECIFIED) {
            mHeight = dipToPx(15);// 设置高度
        } else {
            mHeight = mHeightSize;// 设置高度
        }
        setMeasuredDimension(mWidth, mHeight);// 设置大小
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // r is half the height, so the rounded ends become full semicircles.
        int r = mHeight / 2;
        if (floats == null || colors == null || floats.length != colors.length)
            return;
        float startCount;
        // endCount carries the right edge of the previous segment into the next pass of the loop.
        float endCount = 0;
        for (int i = 0; i < floats.length; i++) {
            if (i == 0) {
                startCount = 0;
                if (floats.length == 1) {
                    endCount = mWidth;
                } else {
                    // Example: values {1,2,1} on a 400 px bar give maxCount 4, so segment 0 spans
                    // 0 to 100, segment 1 spans 100 to 300, and segment 2 spans 300 to 400.
                    endCount = startCount + mWidth * floats[i] / maxCount;
                }
            } else if (i == floats.length - 1) {
                // The last segment is pinned to mWidth rather than computed, so float rounding
                // cannot leave a gap at the right end.
                startCount = endCount;
                endCount = mWidth;
            } else {
                startCount = endCount;
                endCount = endCount + mWidth * floats[i] / maxCount;
            }
            mPaint.setColor(colors[i]);
            RectF rectBlackBg = new RectF(startCount, 0, endCount, mHeight);
            Log.e("progress", "onDraw: sssssss"+i+"-"+startCount+"-"+endCount);
            // With a single value only this branch runs, because i is both 0 and the last index,
            // so the right end is drawn square.
            if(i == 0){
                // 先画圆角矩形，再用矩形盖住右侧的圆角
                canvas.drawRoundRect(rectBlackBg, r, r, mPaint);
                // This cover rectangle spans the last r pixels of the segment, which squares off
                // the join with the next segment.
                RectF rectBlackBg1 = new RectF(endCount - r, 0, endCount, mHeight);
                canvas.drawRect(rectBlackBg1, mPaint);
            }
            else if(i > 0 && i<(floats.length-1)){
                // 细条
                canvas.drawRect(rectBlackBg, mPaint);
            }
            else if(i == floats.length - 1){
                canvas.drawRoundRect(rectBlackBg, r, r, mPaint);
                // This covers the first r pixels of the last segment, squaring off its join with
                // the previous segment.
                RectF rectBlackBg1 = new RectF(startCount, 0, startCount+r, mHeight);
                // 盖住左侧的圆角
                canvas.drawRect(rectBlackBg1, mPaint);
            }
        }
    }
}
