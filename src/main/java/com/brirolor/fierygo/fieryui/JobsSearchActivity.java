/*
 * Shows the jobs of one printer, identified by the ip extra, filtered by a search query inside a
 * JobsListFragment. The query comes from saved state after recreation or from an ACTION_SEARCH
 * intent at launch. Later searches arrive through onNewIntent, which refilters the list. While
 * resumed, the activity listens for local job, preset and device broadcasts for its printer and
 * passes them on to the list fragment. When Wi-Fi or the printer goes down it finishes with a
 * result code that tells which.
 */
package com.brirolor.fierygo.fieryui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SearchView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface;

import java.util.HashMap;

public class JobsSearchActivity extends Activity implements WifiDownInterface, FieryDownInterface {

	SearchView mSearchView = null;
	/**
	 * Kept so it survives recreation and can be shown in the search view once the menu exists.
	 */
	String mSearchQuery = null;
	String mIp;
	BroadcastReceiver mMessageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jobs_search);
		
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		
		mIp = getIntent().getStringExtra("ip");
		// A saved query takes precedence over the launching intent, so a recreated activity does
		// not log the same search to analytics again.
		if (savedInstanceState != null) {
			mSearchQuery = savedInstanceState.getString("search_query");
		} else if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			mSearchQuery = getIntent().getStringExtra(SearchManager.QUERY);
			Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
			FieryAnalytics.getInstance().jobSearch(mSearchQuery, fiery != null ? fiery.getDeviceName() : null);
		}

		// Created here but registered only between onResume and onPause, so events sent while the
		// activity is paused do not reach it.
		mMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	if (intent.getAction() == "JOB_NOTIFICATION") {
			        HashMap<String, Object> notification = (HashMap<String, Object>) intent.getSerializableExtra("JOB_NOTIFICATION");
			        String ip = (String) notification.get("ip");
			        // Events for other printers are ignored. The time index and state go unchanged
			        // to the matching JobsListFragment call, and an unknown type does nothing.
			        if (mIp.equals(ip)) {
			        	String type = (String) notification.get("type");
			        	FieryUIInterface.JobState state = (FieryUIInterface.JobState)notification.get("state");
			        	Integer timeindex = (Integer)notification.get("timeindex");
			    		FragmentManager fragmentMgr = getFragmentManager();
						JobsListFragment listFrag = (JobsListFragment) fragmentMgr.findFragmentById(R.id.jobsListFragment);
						if (listFrag != null) {
				        	if (type.equals("JOBEventNew")) {	
				        		listFrag.addJob(timeindex, state);
				        	} else if (type.equals("JobEventDeleted")) {	
				        		listFrag.deleteJob(timeindex, state);
				        	} else if (type.equals("JobEventChanged")) {	
				        		listFrag.updateJob(timeindex, state);
				        	}
						}
			        }
		    	} else if (intent.getAction() == "PRESETS_NOTIFICATION") {
		            String ip = intent.getStringExtra("ip");
			        if (mIp.equals(ip)) {
			    		FragmentManager fragmentMgr = getFragmentManager();
						JobsListFragment listFrag = (JobsListFragment) fragmentMgr.findFragmentById(R.id.jobsListFragment);
						if (listFrag != null) {
							listFrag.updatePresets();
						}
			        }
		    	} else if (intent.getAction() == "DEVICE_NOTIFICATION") {
			        HashMap<String, Object> notification = (HashMap<String, Object>) intent.getSerializableExtra("DEVICE_NOTIFICATION");
			        String ip = (String) notification.get("ip");
			        if (mIp.equals(ip)) {
			        	String status = (String)notification.get("status");
			        	// Only the DeviceDown status acts, and it finishes the activity just as a
			        	// direct fieryDown call does.
			        	if (status.equals("DeviceDown")) {
				        	fieryDown();
			        	}
			        }
		    	}
		    }
		};
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved before a search, so mSearchQuery stays null after recreation too.
		if (mSearchQuery != null) {
			outState.putString("search_query", mSearchQuery);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.jobs_search, menu);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView)searchMenuItem.getActionView();
		SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
		mSearchView.setSearchableInfo(searchableInfo);
		// The search view opens expanded, shows the current query without submitting it again, and
		// gives up focus. Closing it finishes the activity.
		mSearchView.setIconified(false);
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				finish();		
				return false;
			}
		});
		mSearchView.setQuery(mSearchQuery, false);
		mSearchView.clearFocus();
		
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Each new search replaces the query, refilters the list and is logged to analytics.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
			mSearchView.setQuery(mSearchQuery, false);
			mSearchView.clearFocus();
			FragmentManager fragmentMgr = getFragmentManager();
			JobsListFragment listFrag = (JobsListFragment) fragmentMgr.findFragmentById(R.id.jobsListFragment);
			listFrag.filter(mSearchQuery);
			Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
			FieryAnalytics.getInstance().jobSearch(mSearchQuery, fiery != null ? fiery.getDeviceName() : null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:	
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override public void onResume() {
		super.onResume();
		// Makes this activity the target for wifiDown and fieryDown while it is in front. onPause
		// clears the target.
		FierysViewData.getFierysViewData().setFieryUIInterface(this);
		// On phones the printer's background image is loaded on each resume, and onStop clears it
		// so it is not held while the activity is hidden.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			FierysViewData.setImageWithExceptionHandling(this, (ImageView) findViewById(R.id.bgFieryImage), FierysViewData.getFierysViewData().getFieryImagePath(mIp, true), false); 
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("JOB_NOTIFICATION");
		filter.addAction("PRESETS_NOTIFICATION");
		filter.addAction("DEVICE_NOTIFICATION");
		LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mMessageReceiver,  filter);
	
	}
	
	@Override public void onPause() {
		super.onPause();
		FierysViewData.getFierysViewData().setFieryUIInterface(null);
		LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mMessageReceiver);
	}
	@Override public void onStop() {
		super.onStop();	
		if (!getResources().getBoolean(R.bool.isTablet)) {
			ImageView imageView;
			imageView = (ImageView) findViewById(R.id.bgFieryImage);
			imageView.setImageURI(null);
		}
	}
    @Override public void onTrimMemory(int level) {
        FierysViewData.getFierysViewData().onTrimMemory(level);
    }
	@Override public boolean wifiDown() {
		// The result code tells the caller Wi-Fi went down. The one in fieryDown means the device
		// went down.
		setResult(FierysViewData.ACTIVITY_RESULT_CODE_WIFIDOWN);
		finish();
		return false;		
	}
	@Override public void fieryDown() {
		setResult(FierysViewData.ACTIVITY_RESULT_CODE_FIERYDOWN);
		finish();
	}
}
