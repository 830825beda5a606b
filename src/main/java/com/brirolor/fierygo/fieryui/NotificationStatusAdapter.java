/*
 * Fills notification rows with SimpleAdapter's normal field binding and then styles each row: a
 * bold server name on white when its map holds the NEW_NOTIFICATION key, and a regular name on a
 * grey background otherwise. Both fonts are loaded from the app's assets once, in the constructor,
 * and reused for every row.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brirolor.fierygo.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationStatusAdapter extends SimpleAdapter {
    Context mContext;

    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_SERVER_NAME = "NOTIFICATION_SERVER_NAME";
    public static final String NOTIFICATION_IMAGE = "NOTIFICATION_IMAGE";
    public static final String NOTIFICATION_TIME = "NOTIFICATION_TIME";
    public static final String NEW_NOTIFICATION = "NEW_NOTIFICATION";

    Typeface mRobotoBoldFont;
    Typeface mRobotoRegularFont;

    public NotificationStatusAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                         String[] from, int[] to) {
        super(context , data , resource , from , to);
        mContext = context;

        // Loading both typefaces here, not in getView, avoids reading the asset files again for
        // every row drawn.
        mRobotoBoldFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Bold.ttf");
        mRobotoRegularFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        // Assumes every item in the data list is a HashMap; any other Map type would fail this
        // cast.
        HashMap<String , Object> hashMap = (HashMap<String, Object>)getItem(position);

        TextView name = (TextView)v.findViewById(R.id.notification_servername);

        // Only the key's presence counts, not its value. Both branches set the background and the
        // typeface because a recycled convertView keeps the style of the row it showed before.
        if (hashMap.containsKey(NEW_NOTIFICATION)) {
            name.setTypeface(mRobotoBoldFont);

            v.setBackgroundColor(Color.WHITE);
        } else {
            v.setBackgroundColor(mContext.getResources().getColor(R.color.listDividerGrey));
            name.setTypeface(mRobotoRegularFont);
        }
        return v;
    }
}
