/*
 * Draws a pair of horizontal segments whose height and reach follow the angle passed to refresh.
 * The angle's sine sets y and its cosine sets how far the right segment reaches. The left segment
 * mirrors it around the vertical center, and 45 px are left clear on each side.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CamView extends View{
    private float width=200;
    private float height=200;
    private Context mContext;
    private Paint mPaint;
    public CamView(Context context) {
        super(context,null);
        mContext = context;
        mPaint = new Paint();
    }
    public CamView(Context context, AttributeSet attrs) {
        super(context, attrs,0);
        mContext = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(dip2px(1.5f));
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Angle in degrees, converted to radians only when drawing.
     */
    public float angle;

    public CamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        width = this.getWidth();
        height = this.getHeight();
        double angle1 = Math.toRadians(angle);
        float x=(float)((width/2)+Math.cos(angle1)*(width/2));
        // The vertical offset also uses half the width as its radius. On a 200x200 view, angle 0
        // gives x 200 and y 100, drawing 145..200 and 55..0 at y 100.
        float y=(float)((height/2)+Math.sin(angle1)*(width/2));
        canvas.drawLine(width/2+45,y,x, y, this.mPaint);
        // Mirrors the right segment, so this far end lies as far left of center as x lies to the
        // right.
        canvas.drawLine(width/2-45,y,width/2-(x-width/2), y, this.mPaint);
    }
    public void refresh(float angle){
        this.angle=angle;
        invalidate();
    }
    private int dip2px(float dpValue)
    {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale +0.5f);
    }

}
