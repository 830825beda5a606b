/*
 * A SimpleAdapter for paper tray rows. The base class binds the text fields; getView then colors
 * the paper catalog name blue or gray depending on whether a catalog is assigned, and turns the
 * row background, separator and level red when the tray is low. Each row map must carry Boolean
 * values under IS_PAPERCATALOG_ASSIGNED and IS_LOW_TRAY_LEVEL.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brirolor.fierygo.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrayListAdapter extends SimpleAdapter
{
	public static final String TRAY_NAME="TRAY_NAME";
	public static final String PAPER_CATALOG_NAME="PAPER_CATALOG_NAME";
	public static final String TRAY_LEVEL="TRAY_LEVEL";
	public static final String IS_PAPERCATALOG_ASSIGNED="IS_PAPERCATALOG_ASSIGNED";
	public static final String IS_LOW_TRAY_LEVEL="IS_LOW_TRAY_LEVEL";
	public static final String TRAY_ATTRIBUTES="TRAY_ATTRIBUTES";
	
	/**
	 * Kept so getView can look up the trayBackgroundRed color resource.
	 */
	Context mContext=null;
	public TrayListAdapter(Context context,List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
		mContext=context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v= super.getView(position, convertView, parent);
		HashMap<String, Object> map=(HashMap<String, Object>)this.getItem(position);
		TextView  paperCatalog=(TextView)v.findViewById(R.id.paperCatalogName);
		// The flag is unboxed directly, so a row without this key throws NullPointerException.
		Boolean isPaperCatalogAssigned=(Boolean)map.get(IS_PAPERCATALOG_ASSIGNED);
		if(isPaperCatalogAssigned)
		{
			paperCatalog.setTextColor(Color.BLUE);
		}
		else
		{
			paperCatalog.setTextColor(Color.GRAY);
		}
		
		View seperatorView=v.findViewById(R.id.traySeperator);
		TextView trayLevel=(TextView)v.findViewById(R.id.trayLevel);
		Boolean isLowTrayLevel=(Boolean)map.get(IS_LOW_TRAY_LEVEL);
		// Both branches set all three colors, so a recycled convertView never keeps the previous
		// row's colors.
		if(isLowTrayLevel)
		{
			v.setBackgroundColor(mContext.getResources().getColor(R.color.trayBackgroundRed));
			seperatorView.setBackgroundColor(Color.RED);
			trayLevel.setTextColor(Color.RED);
		}
		else
		{
			v.setBackgroundColor(Color.WHITE);
			seperatorView.setBackgroundColor(Color.GRAY);
			trayLevel.setTextColor(Color.BLACK);
		}
		return v;
	}
	
}
