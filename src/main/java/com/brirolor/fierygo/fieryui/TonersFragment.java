/*
 * Lists the toner levels of the Fiery whose ip came in the activity intent, as toner_cell rows
 * inside a LinearLayout. refreshToners must run after the view exists. With no toners it shows a
 * message; otherwise it updates the header count and fills rows by position. Rows already present
 * only get a new level, while new rows are inflated with name, level, color swatch and separator;
 * rows are never removed.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;

import java.util.ArrayList;
import java.util.HashMap;

public class TonersFragment extends Fragment
{
	String   mIp=null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mIp = getActivity().getIntent().getStringExtra("ip");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.toners_fragment, container, false);
	}
	
	/**
	 * level is a bare integer string. It is shown with a % added and parsed for the low-level
	 * test, so "8" shows as "8%" and is red when CONSUMABLE_LOW_LEVEL_LIMIT is 8 or more. A
	 * non-numeric level throws NumberFormatException.
	 */
	private void setTonerLevel(View v,String level)
	{
		TextView tonerLevelTextView = (TextView) v.findViewById(R.id.tonerLevel);
		ImageView lowTonerLevel=(ImageView)v.findViewById(R.id.lowTonerImage);
		tonerLevelTextView.setText(level+"%");
		 
		if(Integer.parseInt(level)<=FierysViewData.CONSUMABLE_LOW_LEVEL_LIMIT)
		{
			tonerLevelTextView.setTextColor(Color.RED);
			lowTonerLevel.setVisibility(View.VISIBLE);
		}
		else
		{
			tonerLevelTextView.setTextColor(Color.BLACK);
			lowTonerLevel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns true on every path. It needs getView() to be non-null, so it must not be called
	 * before onCreateView.
	 */
	public boolean refreshToners()
	{
		FierysViewData fieriesViewData=FierysViewData.getFierysViewData();
		Fiery fiery=fieriesViewData.getFiery(mIp);
		if(fiery==null)
		{
		   // With no Fiery for mIp, the views are left untouched.
		   return true;
		}
		ArrayList<HashMap<String, String>> toners=fiery.getToners();
		TextView headerText=(TextView)getView().findViewById(R.id.header);
		TextView noTonerText=(TextView)getView().findViewById(R.id.noTonerText);
		LinearLayout tonersLayout=(LinearLayout)getView().findViewById(R.id.tonersLayout);
	
		if(toners==null || toners.size()<=0)
		{
			headerText.setText(this.getActivity().getString(R.string.color_levels));
			tonersLayout.setVisibility(View.GONE);
			noTonerText.setVisibility(View.VISIBLE);
			return true;
		}
		
		// With 4 toners, the header reads the color_levels string followed by " (4)".
		headerText.setText(String.format("%s (%d)",
				this.getActivity().getString(R.string.color_levels),toners.size()));
		
		LinearLayout tonersLinearLayout=(LinearLayout)getView().findViewById(R.id.tonersLinearlayout);
	
		View toner=null;
		for(int index=0;index<toners.size();++index)
		{
		    // A reused row keeps the name, color and separator it was inflated with, and only its
		    // level is refreshed.
		    if(index<tonersLinearLayout.getChildCount())
		    {
		    	toner=tonersLinearLayout.getChildAt(index);
		    	setTonerLevel(toner,toners.get(index).get("level"));
		    }
		    else
		    {
			    toner= this.getActivity().getLayoutInflater().inflate(R.layout.toner_cell, tonersLinearLayout,false);
			    
			    TextView tonerName=(TextView)toner.findViewById(R.id.tonerName);
			    tonerName.setText(toners.get(index).get("name"));
			    
			    setTonerLevel(toner,toners.get(index).get("level"));
			
			    View colorView=toner.findViewById(R.id.tonerColorView);
			    colorView.setBackgroundColor(Color.rgb(Integer.parseInt(toners.get(index).get("red")),
				          Integer.parseInt(toners.get(index).get("green")),
						  Integer.parseInt(toners.get(index).get("blue"))));
			    // The separator is hidden only on a row inflated as the last toner. With 3 toners,
			    // the third row's separator is hidden.
			    if(index==(toners.size()-1))
			    {
			    	toner.findViewById(R.id.tonerSeperator).setVisibility(View.INVISIBLE);
			    }
			    tonersLinearLayout.addView(toner);
			}
		}
		noTonerText.setVisibility(View.GONE);
		tonersLayout.setVisibility(View.VISIBLE);
		return true;
	}
}
