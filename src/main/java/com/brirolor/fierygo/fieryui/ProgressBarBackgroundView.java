/*
 * Draws one shape as a progress bar backdrop, inset by its stroke width, with color and paint
 * style taken from the pbColor and pbStyle XML attributes; the shape is an oval unless style 2
 * selects a rectangle.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import com.brirolor.fierygo.R;

public class ProgressBarBackgroundView extends View 
{
	private int   mColor;
	private Style mStyle;
	ShapeDrawable mDrawableBorderRect=null;
	private int mStrokeWidth;
	public ProgressBarBackgroundView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs,R.styleable.ProgressBarBackgroundView, 0, 0);
		
		// OvalShape extends RectShape, so this variable can hold either shape. The oval stays for
		// styles 1 and 3.
		RectShape rectShape=new OvalShape();
		try 
		{
			// attribute 0: color, attribute 1: style (1 fill, 2 fill and stroke, 3 stroke)
			mColor=a.getColor(R.styleable.ProgressBarBackgroundView_pbColor, Color.BLUE);
			// When the attribute is absent this defaults to 3, which is stroke only.
			int style=a.getInteger(R.styleable.ProgressBarBackgroundView_pbStyle, 3);	   	
	        switch(style)
            {
                 case 1:
                   mStyle=Style.FILL;
                   break;
                case 2:
                   mStyle=Style.FILL_AND_STROKE;
                   rectShape=new RectShape();
                   break;
                case 3:
                   mStyle=Style.STROKE;
                   break;           
            }	     	
		} 
		finally 
		{
        	// A TypedArray must be recycled after use, and the finally block does so even if
        	// reading an attribute throws.
        	a.recycle();
    	}
		
		mDrawableBorderRect= new ShapeDrawable(rectShape);
		mDrawableBorderRect.getPaint().setStyle(mStyle);
		mStrokeWidth=FierysViewData.getFierysViewData().convertDpToPixel(1.5f);
		mDrawableBorderRect.getPaint().setStrokeWidth(mStrokeWidth);
		mDrawableBorderRect.getPaint().setColor(mColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Insetting by the stroke width on every side keeps the stroke, which is centred on the
		// shape's edge, inside the view. With a 3px stroke, a 100x100 view draws the shape within
		// 3..97.
		mDrawableBorderRect.setBounds(mStrokeWidth,mStrokeWidth,getWidth()-mStrokeWidth,getHeight()-mStrokeWidth);
		mDrawableBorderRect.draw(canvas);
	}
}
