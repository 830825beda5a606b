/*
 * A TextView that sets the Roboto-Light.ttf typeface from the app's assets in each of its three
 * constructors, so the font applies whether the view is inflated from XML or built in code.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextView_Roboto_Light extends TextView 
{

	public TextView_Roboto_Light(Context context, AttributeSet attrs,int defStyle) 
	{
		super(context, attrs, defStyle);
		createFont();
	}
	public TextView_Roboto_Light(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		createFont();
	}
	public TextView_Roboto_Light(Context context) 
	{
		super(context);
		createFont();
	}
	
	public void createFont()
	{
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"Roboto-Light.ttf");
		setTypeface(tf);
	}
}
