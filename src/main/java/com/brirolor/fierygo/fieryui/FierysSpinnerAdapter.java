/*
 * Spinner adapter over Fiery names whose rows are enabled, and drawn black rather than grey, only
 * while the matching Fiery's status is CONNECTED.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;

import java.util.ArrayList;

public class FierysSpinnerAdapter extends ArrayAdapter<String> {
    public FierysSpinnerAdapter(Context context, int drawRes, int txtViewResourceId, ArrayList<String> values) {
        super(context, drawRes, txtViewResourceId, values);
    }

    @Override
    public boolean isEnabled(int position) {
        // The position is mapped through getConnectedFierys(), so the values list must be in the
        // same order as that list and no longer than it.
        String ip = FierysViewData.getFierysViewData().getConnectedFierys().get(position);
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
        if (fiery.getStatus() == Fiery.FieryStatus.CONNECTED) {
            return true;
        }
        return false;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Get the Item from ListView
        View view = super.getDropDownView(position, convertView, parent);

        // Initialize a TextView for spinner item
        TextView tv = (TextView) view.findViewById(R.id.job_properties_spinner_row_text);
        // Black or grey is set each time because a recycled row view keeps the colour of the row
        // it showed before.
        if (this.isEnabled(position)) {
            tv.setTextColor(Color.BLACK);
        }
        else {
            tv.setTextColor(Color.GRAY);
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Not connected Fierys are disabled, so the list must ask isEnabled for each row.
        return false;
    }
}
