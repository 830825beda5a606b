/*
 * Draws a rectangle in a chosen RGB color inside a black outline. setColor sets both paints, and
 * onDraw insets the fill by a 1dp stroke so the outline stays visible.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public class TonerColorView extends View
{
	private ShapeDrawable mDrawableBorderRect=new ShapeDrawable(new RectShape());
	private ShapeDrawable mDrawableFillRect=null;
	
	public TonerColorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDrawableBorderRect.getPaint().setStyle(Paint.Style.STROKE);
		mDrawableFillRect=new ShapeDrawable(new RectShape());
	}
	
	public void setColor(int  red,int  green,int blue)
	{
		mDrawableBorderRect.getPaint().setColor(Color.BLACK);
		mDrawableFillRect.getPaint().setColor(Color.rgb(red, green, blue));
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// The outline is drawn first and the fill on top of it. The fill is inset by one stroke
		// width, so a 40x20 view with a 2px stroke is filled over 2..38 by 2..18.
		mDrawableBorderRect.setBounds(0, 0, getWidth(), getHeight());
		int strokeWidth=FierysViewData.getFierysViewData().convertDpToPixel(1.0f);
		mDrawableFillRect.setBounds(strokeWidth,strokeWidth,getWidth()-strokeWidth,getHeight()-strokeWidth);
		mDrawableBorderRect.draw(canvas);
		mDrawableFillRect.draw(canvas);
	}
}
