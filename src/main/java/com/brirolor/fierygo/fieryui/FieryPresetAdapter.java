/*
 * Adapter for a string spinner whose last entry can be switched off: isEnabled and
 * areAllItemsEnabled report that state, and the drop-down shows that row in grey.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirolor.fierygo.R;

import java.util.ArrayList;

public class FieryPresetAdapter extends ArrayAdapter<String> {
    /**
     * When false, only the final position is disabled; with five items, for example, that is
     * position 4.
     */
    private boolean mLastItemEnabled = true;

    public FieryPresetAdapter(Context context, int drawRes, int txtViewResourceId, ArrayList<String> values) {
        super(context, drawRes, txtViewResourceId, values);
    }

    public void enableLastItem(boolean enable) {
        mLastItemEnabled = enable;
    }

    public boolean isEnabledLastItem() {
        return mLastItemEnabled;
    }

    /**
     * Returning false while the last item is off makes the list ask isEnabled for each row instead
     * of treating every row as selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return mLastItemEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        if (mLastItemEnabled) {
            return true;
        }
        else {
            // getCount()-1 is the last position; the >= test also covers any index past the end.
            if (position >= getCount()-1) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Get the Item from ListView
        View view = super.getDropDownView(position, convertView, parent);

        // Initialize a TextView for spinner item
        TextView tv = (TextView) view.findViewById(R.id.job_properties_spinner_row_text);

        // The colour is set in every branch because drop-down views are reused for other
        // positions.
        if (mLastItemEnabled) {
            tv.setTextColor(Color.BLACK);
        }
        else {
            if (position < getCount()-1) {
                tv.setTextColor(Color.BLACK);
            }
            else {
                tv.setTextColor(Color.GRAY);
            }
        }

        return view;
    }
}
