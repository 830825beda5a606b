/*
 * Runs the login screen and registers itself with FierysViewData as the UI callback while resumed,
 * clearing it on pause. Connection results that arrive through that callback are passed to the
 * LoginFragment in the layout. On success the server is recorded in analytics and the activity
 * finishes. Pausing, losing wifi or losing the server all close the fragment and finish, so the
 * screen does not survive going to the background.
 */
package com.brirolor.fierygo.fieryui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.FieryConnectUIInterface;
import com.brirolor.fierygo.fiery.FieryUIInterface;

import java.util.ArrayList;

public class LoginActivity extends Activity implements FieryConnectUIInterface, WifiDownInterface, FieryDownInterface {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_login);
	    
		// Phones are locked to portrait; tablets keep free rotation.
		if (!getResources().getBoolean(R.bool.isTablet))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}        
	        
	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	public void onPause()
	{
        super.onPause();
        
		LoginFragment loginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.loginFragment);
		
		if (loginFragment != null)
		{
			loginFragment.close();
		}

        // Finishing on pause means any move away from the screen ends it.
        finish();
        
        FierysViewData.getFierysViewData().setFieryUIInterface(null);
	}
	
	@Override
	public void onResume()
	{
        super.onResume();
        FierysViewData.getFierysViewData().setFieryUIInterface(this);
		
	}
	
    @Override
    public void onTrimMemory(int level)
    {
    	FierysViewData.getFierysViewData().onTrimMemory(level);
    }
    
	@Override
	public boolean didReceiveConnectSuccess(String ip)
	{
		LoginFragment loginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.loginFragment);

		// On success the device name is sent to analytics; when more than one server is connected,
		// every connected server's name is sent as well.
		if (loginFragment.didReceiveConnectSuccess(ip))
		{
	        FieryAnalytics.getInstance().addFiery(FierysViewData.getFierysViewData().getFiery(ip).getDeviceName(), FieryAnalytics.AnalyticsView.ViewFierysTable);
	        
	        ArrayList <String> connectedFierys = FierysViewData.getFierysViewData().getConnectedFierys();
	        if (connectedFierys.size() > 1)
	        {
	    		ArrayList<String> fieryNames = new ArrayList<String>();
	    		
	    		for(int i=0; i < connectedFierys.size(); i++)
		        {	
	    			// Servers are read by index 0 up to the connected count, so 2 connected
	    			// servers send the names at indexes 0 and 1.
	    			fieryNames.add(FierysViewData.getFierysViewData().getFiery(i).getDeviceName());
		        }
	    		
	    		FieryAnalytics.getInstance().addMultipleFierys(fieryNames);
	    	}
	        
	    	finish();
		}

		// Returns false whether or not the fragment accepted the connection.
		return false;
	}

	@Override
	public boolean didReceiveConnectFail(String ip, FieryUIInterface.LoginErrorStatus error)
	{
		LoginFragment loginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.loginFragment);
		
		loginFragment.didReceiveConnectFail(ip, error);		
		
		return false;
	}

    public boolean wifiDown()
    {
		LoginFragment loginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.loginFragment);
		
		if (loginFragment != null)
		{
			loginFragment.close();
		}
		
    	// The fragment is closed before finishing, the same order used in onPause.
    	finish();
    	
		return false;
    }
    
    public void fieryDown()
    {
    	
		LoginFragment loginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.loginFragment);
		
		if (loginFragment != null)
		{
			loginFragment.close();
		}
    	
    	finish();
    }	
	
}
