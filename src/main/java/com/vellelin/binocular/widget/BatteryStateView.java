/*
 * Draws a battery icon with a white outline, a small white terminal on the right, a fill whose
 * width follows the charge fraction, and the charge as a whole percentage. refreshPower clamps the
 * fraction to 0..1 and requests a redraw, and onDraw picks the fill and text colors from that
 * fraction. Only the two-argument constructor sets up the stroke, tip and text paints and the text
 * size.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class BatteryStateView extends View{
	
	/**
	 * Charge fraction from 0 to 1, set only through refreshPower.
	 */
	private float powerQuantity = 0;
	private Context mContext;
	Paint fillPaint = new Paint();                         // 画充电量
	Paint strokePaint = new Paint();                       // 画外轮廓
	Paint tipPaint = new Paint();                          // 画小坒头
	private Paint mPaint;

	public BatteryStateView(Context context) {
		super(context,null);
		mContext = context;
		mPaint = new Paint();
	}
	public BatteryStateView(Context context, AttributeSet attrs) {
		super(context, attrs,0);
		
		mContext = context;
		mPaint = new Paint();
		
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setStyle(Paint.Style.FILL);
		
		// 充电池外轮廓
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeWidth(dip2px(1.5f));		
		this.strokePaint.setColor(Color.WHITE);
		
		// 小坒头
		this.tipPaint.setAntiAlias(true);
		this.tipPaint.setStyle(Paint.Style.FILL);
		this.tipPaint.setColor(Color.WHITE);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;

		// Text size scales from a 720x1080 reference by the smaller ratio. A 1080x1920 screen
		// gives min(1.5, 1.78) = 1.5, so the text is 26*1.5 = 39 px.
		float scaleWidth = ((float)(mScreenWidth))/720;
		float scaleHeight = ((float)(mScreenHeight))/1080;
		float mTextScale = Math.min(scaleWidth,scaleHeight);
		int yuanSize =  Math.round(26*mTextScale);
		mPaint.setTextSize(yuanSize);
		Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		mPaint.setFakeBoldText(true);  //设置是否为粗体文字
		mPaint.setTypeface(font);  //设置字体
	}


	public BatteryStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mPaint = new Paint();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);                             //保留原view的绘制部分
		
		// On a 100 px wide view at density 2, gap is 6. The outline then spans 0..90 and the
		// terminal 90..94, and half charge gives a fill right edge of 94*0.5-4 = 43.
		int gap = dip2px(3);                              // 体的有效宽度减去gap就是外面电池框的实际大小
		int heightGap = getHeight() - dip2px(1.5f);
		
		// "电池充电量"矩形
		float fillBatteryWidth = (getWidth() - gap) * this.powerQuantity;
		float fillBatteryLeft = dip2px(1);
		float fillBatteryTop = 0 + dip2px(0.75f);
		float fillBatteryRight = fillBatteryWidth - dip2px(2);
		float fillBatteryBottom =  heightGap + dip2px(0.75f);
		RectF rectFillBattery = new RectF(fillBatteryLeft, fillBatteryTop, fillBatteryRight, fillBatteryBottom);
		
		// "电池外轮廓"矩形
	    float strokeBatteryLeft = 0;
	    float strokeBatteryTop = 0;
	    float strokeBatteryRight = getWidth() - gap - dip2px(2);
	    float strokeBatteryBottom = heightGap + dip2px(0.75f);
	    RectF rectStrokeBattery = new RectF(strokeBatteryLeft, strokeBatteryTop, strokeBatteryRight, strokeBatteryBottom);
	    
	    // "电池小坒头"矩形
	    float tipBatteryLeft = getWidth() - gap - dip2px(2);
	    // heightGap is an int, so heightGap/5 truncates; the terminal is inset by a fifth of the
	    // height at the top and bottom.
	    float tipBatteryTop = heightGap / 5;
	    float tipBatteryRight = getWidth() - gap;
	    float tipBatteryBottom = (heightGap + dip2px(0.75f)) - heightGap / 5;
	    RectF rectTipBattery = new RectF(tipBatteryLeft, tipBatteryTop, tipBatteryRight, tipBatteryBottom);
		
		// 根据电量设置充电量颜色
		if(powerQuantity > 0.2f && powerQuantity <= 1)
		{
			fillPaint.setColor(Color.GREEN);
		}
		else if(powerQuantity >= 0f && powerQuantity <= 0.2f)
		{
			fillPaint.setColor(Color.RED);
		}

		canvas.drawRect(rectFillBattery, fillPaint);      // 画"电池充电量"矩形
		canvas.drawRect(rectStrokeBattery, strokePaint);         // 画"电池外轮廓"矩形
		canvas.drawRect(rectTipBattery, tipPaint);         // 画小坒头矩形

		// Text is white above 0.2, black from 0.1 to 0.2 and red below 0.1; for example, 0.15
		// draws a red fill with a black "15".
		if(powerQuantity > 0.2f && powerQuantity <= 1)
		{
			this.mPaint.setColor( Color.WHITE);
		}
		else if(powerQuantity >= 0.1f && powerQuantity <= 0.2f)
		{
			this.mPaint.setColor( Color.BLACK);
		}
		else if(powerQuantity >= 0f && powerQuantity < 0.1f)
		{
			this.mPaint.setColor( Color.RED);
		}

		// The percentage is truncated, so 0.999 shows 99. Below 0.1 the text starts at mid-width,
		// otherwise at a third of the width, both shifted 3 dp left, with the baseline two thirds
		// of the way down.
		canvas.drawText(String.valueOf((int)(100 * powerQuantity)),
				(powerQuantity < 0.1 ? getWidth()/2 : getWidth()/3) - dip2px(3),
				getHeight() - getHeight()/3, mPaint);
	}
	
	/**
     * 刷新电池电量的百分比
     * @param rate 电量比例 0-1
     */
    public void refreshPower(float rate)
    {
        this.powerQuantity = rate;

        // Clamping keeps the fill inside the outline; 1.3 becomes 1 and -0.2 becomes 0.
        if(powerQuantity > 1f)
            powerQuantity = 1f;
        
        if(powerQuantity < 0f)
            powerQuantity = 0f;
             
        invalidate();	
    }
    
    private int dip2px(float dpValue)
    {
    	final float scale = getResources().getDisplayMetrics().density;
    	// Adding 0.5 before the int cast rounds positive values to the nearest pixel; 1.5 dp at
    	// density 2.75 is 4.125+0.5, which truncates to 4.
    	return (int) (dpValue * scale +0.5f);
    }
}
