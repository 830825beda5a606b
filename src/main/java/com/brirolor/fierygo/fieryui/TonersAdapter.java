/*
 * A SimpleAdapter over toner rows. The base class binds the name and level text; getView then
 * tints the color swatch from the row's RGB strings and marks low levels with red text and a
 * warning icon. Each row map must hold its values as Strings under the keys defined here.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brirolor.fierygo.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TonersAdapter extends SimpleAdapter
{
	public static final String TABLET_COLOR_VIEW="TABLET_COLOR_VIEW";
	public static final String TABLET_TONER_NAME="TABLET_TONER_NAME";
	public static final String TABLET_TONER_LEVEL="TABLET_TONER_LEVEL";
	public static final String TONER_COLOR_RED="TONER_COLOR_RED";
	public static final String TONER_COLOR_GREEN="TONER_COLOR_GREEN";
	public static final String TONER_COLOR_BLUE="TONER_COLOR_BLUE";
	
	public TonersAdapter(Context context,List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v=super.getView(position, convertView, parent);
		// The color values are decimal strings, and Integer.parseInt throws on a missing or
		// non-numeric one.
		HashMap<String, String> map =(HashMap<String,String>)this.getItem(position);
		v.findViewById(R.id.tonerColorView).setBackgroundColor(
				Color.rgb(Integer.parseInt(map.get(TONER_COLOR_RED)),
				          Integer.parseInt(map.get(TONER_COLOR_GREEN)),
						  Integer.parseInt(map.get(TONER_COLOR_BLUE))));
		// Both branches below set the text color and the icon visibility, so a recycled
		// convertView never keeps the previous row's low-level state.
		ImageView lowTonerLevel=(ImageView)v.findViewById(R.id.lowTonerImage);
		TextView tonerLevelTextView=(TextView)v.findViewById(R.id.tonerLevel);
		tonerLevelTextView.setText(map.get(TABLET_TONER_LEVEL));
		
		// The level text ends in a percent sign, so "15%" splits to ["15"] and 15 is compared with
		// CONSUMABLE_LOW_LEVEL_LIMIT. A level at or below the limit counts as low.
		String[] levelParts=map.get(TABLET_TONER_LEVEL).split("%");
		if(Integer.parseInt(levelParts[0])<=FierysViewData.CONSUMABLE_LOW_LEVEL_LIMIT)
		{
			tonerLevelTextView.setTextColor(Color.RED);
			lowTonerLevel.setVisibility(View.VISIBLE);
		}
		else
		{
			tonerLevelTextView.setTextColor(Color.BLACK);
			lowTonerLevel.setVisibility(View.INVISIBLE);
		}
		return v;
	}
}
