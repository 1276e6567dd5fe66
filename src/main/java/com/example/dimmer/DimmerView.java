/*
 * Draws a bitmap scaled into a fixed srcWid square and turns touches into colour values written to
 * the caller-supplied ledValues array. A touch on a non-black pixel outside the central
 * startX..endX square writes that pixel's RGB into ledValues[1..3] and sets ledValues[0] to 2. A
 * touch inside that square switches channels 1 to 5 off or back on and sets ledValues[0] to 6.
 */
package com.example.dimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DimmerView extends View {
	                                                    
	Bitmap mBitmap = null;
	Paint mPaint = null;

	public int srcWid = 240;
	
	public int startX = 0;
	public int endX = 0;
	
	/**
	 * Must be assigned, with at least six entries, before a touch lands on a non-black pixel.
	 * Index 0 receives 2 or 6, and indexes 1 to 5 hold the channel levels.
	 */
	public Short[] ledValues = null;

	Bitmap drawingCache = null;
	
	/**
	 * Levels saved when toggling off and restored when toggling back on.
	 */
	short red, green, blue;
	short white1;
	short white2;

	boolean isOpen = true;
	
	long lastToggleTime = 0;
	 
	public DimmerView(Context context) { 
		super(context);
	}
	
	public DimmerView(Context context, AttributeSet set) {
		super(context, set);

		//要求当前视图可以获得操作焦点。
	      setFocusable(true);
	      setFocusableInTouchMode(true);

	    mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.c);    
	    mPaint = new Paint();
	    mPaint.setColor(Color.BLUE);
	    mPaint.setDither(true);
	    mPaint.setAntiAlias(true);
	}                                             
	
	@Override
	protected void onDraw(Canvas canvas) {
		//绘制图片
		canvas.drawBitmap(mBitmap, null, new RectF(0,0,srcWid, srcWid), mPaint);

		super.onDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		// The drawing cache is captured on the first touch and reused, so colour sampling uses the
		// view as it looked then.
		if (drawingCache == null){
			setDrawingCacheEnabled(true);
			buildDrawingCache();
			drawingCache = getDrawingCache();
		}
				
		if (x >= 0 && x < srcWid && y >= 0 && y < srcWid) {
			// Alpha is masked off, so only pure black pixels are ignored; 0xFF8000 gives red 255,
			// green 128 and blue 0.
			int clr = drawingCache.getPixel(x, y) & 0xffffff;
			if (clr > 0) {
				if (x > startX && x < endX && y > startX && y < endX){
					long ms = SystemClock.uptimeMillis();
					// Allows at most one toggle per 500 ms, so repeated touch events do not flip
					// the state back and forth.
					if (ms >= lastToggleTime+500){
						if (isOpen == true){
							red = ledValues[1];
							green = ledValues[2];
							blue = ledValues[3];
							white1 = ledValues[4];
							white2 = ledValues[5];
							ledValues[1] = (short)0;
							ledValues[2] = (short)0;
							ledValues[3] = (short)0;
							ledValues[4] = (short)0;
							ledValues[5] = (short)0;
						}else{
							ledValues[1] = red;
							ledValues[2] = green;
							ledValues[3] = blue;
							ledValues[4] = white1;
							ledValues[5] = white2;
						}
						isOpen = !isOpen;
						lastToggleTime = SystemClock.uptimeMillis();
						ledValues[0] = (short)6;
					}
				}else{
					ledValues[1] = (short)((clr >> 16) & 0xff);
					ledValues[2] = (short)((clr >> 8) & 0xff);
					ledValues[3] = (short)((clr >> 0) & 0xff);
				  	ledValues[0] = (short)2;
				}		
			}
		}
		
		return true;
	}
	
	/**
	 * Ignores the parent's constraints and always measures srcWid by srcWid.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(srcWid, srcWid);
	}

}
