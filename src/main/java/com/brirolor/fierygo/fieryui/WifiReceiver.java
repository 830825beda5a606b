package com.brirolor.fierygo.fieryui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast is treated as a connectivity change, and the intent content is ignored.
 */
public class WifiReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FierysViewData data = FierysViewData.getFierysViewData();
		if (data == null) {
			// Nothing to notify when the view data is not available.
			return;
		}                

        // Notify the view data of the connectivity change.
        data.networkConnectivityStatusChanged();
	}
}
