/*
 * Draws a needle over the view's background, from a pivot near the bottom centre, at the angle in
 * mCurrentAngle. Callers set the field, then call setRecorder to redraw.
 */
package com.mivolix.luying;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

//音量表，背景是表盘图片vumeter，指针按mCurrentAngle画出
public class VUMeter extends View {
	//指针角度(弧度，从左边算起)，静音时为0.393
	public float mCurrentAngle=0.393f;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public VUMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(4);
	}
	//按新的角度重画指针
	public void setRecorder(){
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		float x=getWidth()/2f, y=getHeight()*0.95f, r=getHeight()*0.85f;
		// An angle of 0 points left and π/2 points straight up. The needle is 85% of the view
		// height long.
		canvas.drawLine(x, y, x-r*(float)Math.cos(mCurrentAngle), y-r*(float)Math.sin(mCurrentAngle), paint);
	}
}
