/*
 * Shows toner levels in a GridView through TonersAdapter. The grid is backed by
 * mTonersDetailsList, which refreshToners rewrites in place before calling notifyDataSetChanged.
 * The inflated layout decides the grid: if the landscape grid id is not found, the portrait grid
 * is used and its column count follows the toner count. Passing a different ip clears the list
 * first.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TonersGridFragment extends Fragment
{
   GridView					mGridView;	
   /**
    * This list is the adapter's data, so it is changed in place; assigning a new list would leave
    * mAdapter showing the old one.
    */
   private List<HashMap<String,Object>> mTonersDetailsList=new ArrayList<HashMap<String,Object>>();
   private TonersAdapter    mAdapter;
   /**
    * True only when the portrait grid is in use, and then refreshToners sets the column count.
    */
   private boolean 			mSetNumOfColumns=false;
   private String           mIp=null;
   
   public TonersGridFragment() 
   {
   }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.grid_toners_fragment, container, false);
		
		mGridView=(GridView)rootView.findViewById(R.id.tonersGridViewLandscape);
		mSetNumOfColumns=false;
		if(mGridView==null)
		{
			mGridView=(GridView)rootView.findViewById(R.id.tonersGridViewPortrait);
			mSetNumOfColumns=true;
		}
		mAdapter=new TonersAdapter(this.getActivity(), mTonersDetailsList,R.layout.grid_toner_cell,
				                   new String[] {TonersAdapter.TABLET_TONER_NAME,TonersAdapter.TABLET_TONER_LEVEL},
				                   new int[]     {R.id.tonerName,R.id.tonerLevel});
		mGridView.setAdapter(mAdapter);
		return rootView;
	}
	
	public void refreshToners(String ip)
	{
		// The first call, or a call with a different ip, starts from an empty cell list, so cells
		// from another device are never reused.
		if(mIp==null || !ip.equals(mIp))
		{
			mIp=ip;
			mTonersDetailsList.clear();
		}
		Fiery fiery =null;
		ArrayList<HashMap<String, String>> toners =null;
		
		fiery=FierysViewData.getFierysViewData().getFiery(mIp);
		if(fiery!=null)
		   toners=fiery.getToners();
		
		TextView headerText=(TextView)getView().findViewById(R.id.header);
		TextView noTonerText=(TextView)getView().findViewById(R.id.noTonerText);
	
		// In this case the cells are kept but the grid is hidden.
		if(toners==null || toners.size()<=0)
		{
			headerText.setText(this.getActivity().getString(R.string.color_levels));
			mGridView.setVisibility(View.GONE);
			noTonerText.setVisibility(View.VISIBLE);
		}
		else
		{
			if(mSetNumOfColumns)
			{
				// Allows at most five columns: 3 toners give 3 columns, and 8 toners give 5
				// columns over two rows.
				int numOfColumns=toners.size()<=5?toners.size():5;
				mGridView.setNumColumns(numOfColumns);
			}
			
		    headerText.setText(String.format("%s (%d)",this.getActivity().getString(R.string.color_levels),
				                                       toners.size()));
			HashMap<String,Object> cell=null;
			for(int index=0;index<toners.size();++index)
			{
				// Existing cells are reused and refreshed like new ones.
				if(index<mTonersDetailsList.size())
				{
					cell=mTonersDetailsList.get(index);
				}
				else
				{
					cell=new HashMap<String,Object>();
					mTonersDetailsList.add(cell);
				}
				cell.put(TonersAdapter.TABLET_TONER_NAME,toners.get(index).get("name"));
				// The level is stored with a % so TonersAdapter can show it as is and split it
				// back into a number.
				cell.put(TonersAdapter.TABLET_TONER_LEVEL,toners.get(index).get("level")+"%");
				
				cell.put(TonersAdapter.TONER_COLOR_RED,   toners.get(index).get("red"));
				cell.put(TonersAdapter.TONER_COLOR_GREEN, toners.get(index).get("green"));
				cell.put(TonersAdapter.TONER_COLOR_BLUE,  toners.get(index).get("blue"));
			}
			// Cells past a smaller toner count are dropped.
			mTonersDetailsList.subList(toners.size(), mTonersDetailsList.size()).clear();
			
			noTonerText.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		}
		// Runs on both paths so the grid redraws after any change to the list.
		mAdapter.notifyDataSetChanged();
	}
}
