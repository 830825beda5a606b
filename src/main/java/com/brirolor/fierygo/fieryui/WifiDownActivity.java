/*
 * Screen shown when wifi is down. It initializes the shared FierysViewData with the application
 * context, then registers itself as the UI callback while resumed and clears it on pause, so
 * callbacks reach it only in the foreground. Memory trim requests are passed on to the view data.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Activity;
import android.os.Bundle;

import com.brirolor.fierygo.R;

public class WifiDownActivity extends Activity{	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Must come before onResume, which reads the shared view data.
		FierysViewData.init(this.getApplication().getApplicationContext());
		setContentView(R.layout.activity_wifi_down);		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        /* Assign the callback interface in FierysViewData. */
        FierysViewData.getFierysViewData().setFieryUIInterface(this);        
    }

    @Override
    public void onPause() {
        super.onPause();
        /* Remove the callback interface in FierysViewData*/
        FierysViewData.getFierysViewData().setFieryUIInterface(null);        
    }
    
    @Override
    public void onTrimMemory (int level) {
    	FierysViewData.getFierysViewData().onTrimMemory(level);
    }
}
