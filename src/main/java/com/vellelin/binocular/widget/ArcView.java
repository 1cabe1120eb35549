package com.vellelin.binocular.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring of maxNum equal arcs, from the top clockwise, each in the colour at its index (the
 * colours repeat when there are fewer).
 */
public class ArcView extends View {
    private int maxNum;
    private int[] colors;
    private Paint mPaint = new Paint();
    private RectF oval = new RectF();

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        invalidate();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until maxNum and at least one colour are set.
        if (maxNum <= 0 || colors == null || colors.length == 0) return;
        // the ring is an eighth of the smaller side thick and sits inside the view
        float size = Math.min(getWidth(), getHeight());
        // At least 1 px, so a tiny view still draws a stroke.
        float stroke = Math.max(1, size / 8);
        mPaint.setStrokeWidth(stroke);
        // The stroke lies half on each side of the path, so the oval is inset by half a stroke. A
        // 200x100 view gives size 100, stroke 12.5 and an oval from (56.25, 6.25) to (143.75,
        // 93.75).
        float left = (getWidth() - size + stroke) / 2;
        float top = (getHeight() - size + stroke) / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        // maxNum 3 gives 120 degrees an arc.
        float sweep = 360f / maxNum;
        for (int i = 0; i < maxNum; i++) {
            mPaint.setColor(colors[i % colors.length]);
            // Canvas angles start at three o'clock and run clockwise, so -90 is the top.
            canvas.drawArc(oval, -90 + i * sweep, sweep, false, mPaint);
        }
    }
}
