/*
 * Shows the paper trays of one printer, looked up by IP, in a grid. onCreateView gives the adapter
 * the shared row list, the row layout and two parallel arrays that pair map keys with view ids.
 * refreshTrays rewrites the row maps in that list from the printer's tray data and then calls
 * notifyDataSetChanged so the grid redraws. refreshTrays reads getView() and mAdapter, so it must
 * not run before onCreateView.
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

public class TraysFragment extends Fragment {

    GridView mGridView;

    private TrayListAdapter mAdapter;

    /**
     * The adapter holds this same list object, which is only cleared, added to or trimmed in place
     * and never replaced, so each change shows after notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> mTrayDetailsList = new ArrayList<HashMap<String, Object>>();

    /**
     * IP of the printer whose trays the list holds; null until the first refresh.
     */
    private String mIp = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) { 
        View v = inflater.inflate(R.layout.trays_fragment, container, false);
        mGridView = (GridView) v.findViewById(R.id.traysGridView);
        // Paired by position with the ids below, so "TRAY_NAME" fills R.id.trayName and so on;
        // these keys must match the ones refreshTrays puts into each row map.
        String[] from = { "TRAY_NAME","PAPER_CATALOG_NAME", "TRAY_ATTRIBUTES", "TRAY_LEVEL" };
        int[] to = { R.id.trayName, R.id.paperCatalogName, R.id.trayAttributes, R.id.trayLevel };
        mAdapter = new TrayListAdapter(getActivity(), mTrayDetailsList, R.layout.trays_fragment_row, from, to);
        mGridView.setAdapter(mAdapter);
        return v;
    }
      
    public void refreshTrays(String ip) {

        // A different IP drops the previous printer's rows. The same IP reuses the existing row
        // maps by index, and drops those past the new tray count.
        if (mIp == null || (!(ip.equals(mIp)))) {
            mIp = ip;
            mTrayDetailsList.clear();
        }

        // With no printer for this IP the views are left untouched, yet the adapter is still
        // notified, so a list cleared above shows as empty.
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
        if (fiery != null) {
            ArrayList<HashMap<String, String>> trays = fiery.getTrays();
            // getView() is null before onCreateView, so these lookups would then throw.
            TextView header = (TextView)getView().findViewById(R.id.header);
            TextView noTraysText = (TextView)getView().findViewById(R.id.noTraysText);
            GridView traysGridView = (GridView)getView().findViewById(R.id.traysGridView);

            if (trays != null && trays.size() > 0) {
                // The header is the trays string followed by the count, so three trays show as
                // "<trays> (3)".
                header.setText(String.format("%s (%d)",getActivity().getString(R.string.trays), trays.size()));
                for (int i = 0; i < trays.size(); i++) {
                    HashMap<String, Object> trayDetailsMap;
                    // Rows that already exist are reused and overwritten, and new maps are
                    // appended only past the current size.
                    if (i < mTrayDetailsList.size()) {
                        trayDetailsMap = mTrayDetailsList.get(i);
                    } else {
                        trayDetailsMap = new HashMap<String, Object>();
                        mTrayDetailsList.add(trayDetailsMap);
                    }
                    trayDetailsMap.put("TRAY_NAME", trays.get(i).get("name"));
                    
                    if (trays.get(i).containsKey("paper catalog name")) {
                    	
                    	trayDetailsMap.put("PAPER_CATALOG_NAME", trays.get(i).get("paper catalog name"));
                    	// This flag is not among the bound keys; it travels with the row map for
                    	// whatever reads the row later.
                    	trayDetailsMap.put("IS_PAPERCATALOG_ASSIGNED", true);
                    	
                    } else {
                    	
                    	trayDetailsMap.put("PAPER_CATALOG_NAME", getString(R.string.unassigned));
                    	trayDetailsMap.put("IS_PAPERCATALOG_ASSIGNED", false);
                    }

                    // The attributes text starts with the page size, and each optional field that
                    // is present adds ", value", so "A4" with media type "Plain" gives "A4,
                    // Plain".
                    String attributes = trays.get(i).get("page size");
                    if (trays.get(i).containsKey("media type")) {
                        attributes += ", " + trays.get(i).get("media type");
                    }
                    if (trays.get(i).containsKey("media weight")) {
                        attributes += ", " + trays.get(i).get("media weight");
                    }
                    if (trays.get(i).containsKey("feed")) {
                        attributes += ", " + trays.get(i).get("feed");
                    }
                    trayDetailsMap.put("TRAY_ATTRIBUTES",attributes);

                    // The shown level is the raw value plus a percent sign, so "75" becomes "75%".
                    trayDetailsMap.put("TRAY_LEVEL", trays.get(i).get("level") + "%");
                    
                    // A missing or non-numeric level makes parseInt throw, which is swallowed, so
                    // level stays 0 and such a tray counts as low.
                    int level = 0;
                    try {
                    	level = Integer.parseInt(trays.get(i).get("level"));
                    }catch(Exception ex) {
                    	
                    }
                    
                    // A level equal to the limit is already low.
                    if(level <= FierysViewData.CONSUMABLE_LOW_LEVEL_LIMIT) {
                    	trayDetailsMap.put("IS_LOW_TRAY_LEVEL",true);
                    }else {
                    	trayDetailsMap.put("IS_LOW_TRAY_LEVEL",false);
					}
                }
                // Rows past a smaller tray count are dropped.
                mTrayDetailsList.subList(trays.size(), mTrayDetailsList.size()).clear();
                // Only one of the grid and the no-trays text is visible at a time.
                noTraysText.setVisibility(View.GONE);
                traysGridView.setVisibility(View.VISIBLE); 
            } else {
                header.setText(getActivity().getString(R.string.trays));
                traysGridView.setVisibility(View.GONE);
                noTraysText.setVisibility(View.VISIBLE); 	
            } 
		}
        mAdapter.notifyDataSetChanged();
    }
}
