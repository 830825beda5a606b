/*
 * Shows the details of one or more Fiery servers in one of two layouts, chosen at runtime. When
 * the layout has a pager (phone), each connected server gets a swipeable FieryDetailsFragment
 * page; otherwise (tablet) one server's printing, processing and jobs fragments come from the
 * layout. The activity keeps the shown server's IP in mSelectedFieryIp and sends most updates only
 * to that server's fragments. Updates arrive as local broadcasts and as FierysViewData callbacks;
 * both are hooked in onResume and unhooked in onPause. Menu actions start a PDF picker, a job
 * search or the notifications screen, and onActivityResult handles what they return, closing this
 * screen when a child reports Wi-Fi or server loss.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryConnectUIInterface;
import com.brirolor.fierygo.fiery.FieryConsumablesUIInterface;
import com.brirolor.fierygo.fiery.FieryJobsUIInterface;
import com.brirolor.fierygo.fiery.FieryUIInterface;
import com.brirolor.fierygo.slidingtabs.PageControlLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener for pager swipes, dot clicks and server events; nearly every handler
 * first branches on mIsPhoneView, because the two layouts hold different fragments.
 */
public class FieryDetailsActivity extends Activity implements ViewPager.OnPageChangeListener, FieryConnectUIInterface, FieryJobsUIInterface, FieryConsumablesUIInterface, WifiDownInterface, FieryDownInterface, PageControlLayout.PageClickListener {

	/**
	 * Created once in onCreate but registered only between onResume and onPause, so broadcasts
	 * sent while paused are missed; onResume refreshes the view state instead.
	 */
	BroadcastReceiver mBroadcastReceiver;
	/**
	 * Import action, enabled or disabled as the shown server connects, goes down or is swiped to;
	 * stays null until onCreateOptionsMenu has run.
	 */
	MenuItem mImportMenuItem;
	/**
	 * Set only when the inflated menu has a search item; onNewIntent checks it for null before
	 * collapsing it.
	 */
	MenuItem mSearchMenuItem;
	// two cases to consider: phone, and tablet. 
	// on Handset, there will be a viewpager, that displays the detaisl page for each the fiery. Swipe
	// left and right will switch between them.. The default is the fiery that was selected from the fiery list, or could also be the fiery sent from the notification center.
	boolean mIsPhoneView = false;
	// on Tablet, there is only one Fiery shown, and it is not in a viewpager
	
	// the only thing shared across the phone and tablet are the notfiications button operation. Nothing else will be shared. So put the logic in code to handle phone separate from the tablet.
	Button mNotificationButton;
    /**
     * Badge text next to the notification button; both views are found inside the notification
     * item's action view in onCreateOptionsMenu and are refreshed through setNotifCount.
     */
    TextView mNotificationCountText;
    /**
     * Phone only; never created on tablet.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Phone only; stays null on tablet, and getSelectedFieryDetailsFragment relies on that to
     * return null.
     */
    ViewPager mViewPager;
    /**
     * Row of page dots kept in step with the pager: swipes light a dot through onPageSelected, and
     * dot clicks move the pager through onPageClicked. Hidden when there is at most one page.
     */
    PageControlLayout mPageControlLayout;
    /**
     * IP of the server the screen shows. Read from the launching intent's "ip" extra, then
     * replaced when the phone pager changes page or when the tablet switches server in onResume.
     * Passed on to the search and import activities.
     */
    String mSelectedFieryIp;
    
    /**
     * Builds the layout and picks phone or tablet mode from whether the pager view exists. Also
     * prepares the broadcast receiver, but leaves registering it to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        // FierysViewData is initialised with the application context before any of its data is
        // read below.
        FierysViewData.init(getApplication().getApplicationContext());
        setContentView(R.layout.activity_fiery_details);
        
        // Get the IP and then the Fiery Object from the IP
        mSelectedFieryIp = getIntent().getStringExtra("ip");
        
        // The title is set only when a server with this IP is found and has a name; otherwise the
        // activity keeps its default title.
        if(FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp) != null)
        	if(FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp).getName() != null)
        		setTitle(FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp).getName());
        
        // The layout resource decides the mode: only the layout variant containing fierys_pager
        // gives phone mode, which is also locked to portrait.
        if (findViewById(R.id.fierys_pager) != null) {
        	// Phone view: create a pager holding all of the Fierys. 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	mIsPhoneView = true;
        } else {
        	// Tablet view: just display one view. 
        	//Set Icon
        	getActionBar().setIcon(R.drawable.icon_launcher);
        }

        // Create the adapter that will return a fragment for each of the connected fierys _ only for Phone view
        if(mIsPhoneView) {
        	
        	// Built on the activity's fragment manager, so getSelectedFieryDetailsFragment can
        	// later find the pages by their pager tags.
        	mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        	
	        mViewPager = (ViewPager) findViewById(R.id.fierys_pager);
	        mViewPager.setAdapter(mSectionsPagerAdapter);
	        
	        // Do the Page Control Layout
	        ArrayList<String> connectedFierys = FierysViewData.getFierysViewData().getConnectedFierys();
	        
	        mPageControlLayout = (PageControlLayout)findViewById( R.id.fierysPageControlLayout);
	        
	        // Dots are shown only for several servers. With 3 connected servers, 3 dots are added
	        // and the one at the selected server's index is lit. With one server or none, the row
	        // is hidden and no page listeners are set, so onPageSelected never runs.
	        if( connectedFierys.size() > 1 ) {
	        	for (int i = 0; i < connectedFierys.size(); i++)
	        	{
	        		mPageControlLayout.AddPage();
	        	}
	        
	        	// Set the currently selected page
	        	int currentItem = FierysViewData.getFierysViewData().getFieryIndex(mSelectedFieryIp);
	        	// Jumps to the server the screen was opened for. The listeners are attached only
	        	// afterwards, so this first jump does not go through onPageSelected; the title was
	        	// already set from the intent's IP.
	        	mViewPager.setCurrentItem(currentItem);
	        	mPageControlLayout.SelectPage( mViewPager.getCurrentItem() );
	        	mViewPager.setOnPageChangeListener(this);
	        	mPageControlLayout.SetOnPageClickListener(this);
	        } else {
	        	mPageControlLayout.setVisibility(View.GONE);
	        }
        }
        

        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        
        // Each action carries a HashMap extra stored under a key equal to the action name. Most
        // branches act only when the map's "ip" is the shown server; CONSUMABLES_NOTIFICATION and
        // LOCAL_NOTIFICATION are not filtered by IP.
        mBroadcastReceiver = new BroadcastReceiver(){
        	@Override
        	public void onReceive(Context context, Intent intent){
        		String ip;
        		
        		if("DEVICE_NOTIFICATION".equals(intent.getAction())){
        			HashMap<String, Object> map = (HashMap<String, Object>)(intent.getSerializableExtra("DEVICE_NOTIFICATION"));
        			ip = (String)map.get("ip");
        			if(isSelectedIp(ip)){
	        			// On phone an outage only refreshes the page's status and greys out
	        			// import, because other pages remain usable; the tablet screen, tied to
	        			// one server, closes through fieryDown instead.
	        			if(mIsPhoneView){
	        				FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
	                		if(detailsFragment != null){
	                			detailsFragment.updateFieryStatus();
	                			if(((String)map.get("status")).equals("DeviceDown")){
	                				mImportMenuItem.setEnabled(false);
	                			}
	                		}
	        			} else {
		        			if(((String)map.get("status")).equals("DeviceDown"))
		        				fieryDown();
		        			else{
				        		JobPrintingInfoFragment printingFragment = (JobPrintingInfoFragment)getFragmentManager().findFragmentById(R.id.job_printing_info_fragment);
				            	if(printingFragment != null && printingFragment.isVisible()){
				            		printingFragment.updateFieryStatus();
				            	}
		        			}
	        			}
        			}
        		} else if("JOB_NOTIFICATION".equals(intent.getAction())){
        			HashMap<String, Object> map = (HashMap<String, Object>)(intent.getSerializableExtra("JOB_NOTIFICATION"));
        			ip = (String)map.get("ip");
        			String jobType = (String)map.get("type");
        			FieryUIInterface.JobState jobState = (FieryUIInterface.JobState)map.get("state");
        			// Only new and deleted job events change queue counts; both type strings are
        			// compared exactly as written, so they must match the sender's spelling and
        			// case.
        			if(isSelectedIp(ip) && (jobType.equals("JOBEventNew") || jobType.equals("JobEventDeleted"))){
	        			if(mIsPhoneView){
	        				// The phone page shows both queues, so waiting-to-print and
	        				// waiting-to-RIP both go to its fragment. On tablet they go to the
	        				// printing or the processing fragment respectively, and other states
	        				// are ignored.
	        				if(jobState.equals(FieryUIInterface.JobState.JOB_STATE_WAITING_TO_PRINT) || jobState.equals(FieryUIInterface.JobState.JOB_STATE_WAITING_TO_RIP)){
		        				FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
		                		if(detailsFragment != null){
		                			detailsFragment.updateQueueCount(jobState, jobType);
		                		}
	        				}
	        			} else {
	        				if(jobState.equals(FieryUIInterface.JobState.JOB_STATE_WAITING_TO_PRINT)){
				        		JobPrintingInfoFragment printingFragment = (JobPrintingInfoFragment)getFragmentManager().findFragmentById(R.id.job_printing_info_fragment);
				            	if(printingFragment != null && printingFragment.isVisible()){
				            		printingFragment.updateQueueCount(jobType);
				            	}
	        				} else if(jobState.equals(FieryUIInterface.JobState.JOB_STATE_WAITING_TO_RIP)){
				        		JobProcessingInfoFragment processingFragment = (JobProcessingInfoFragment)getFragmentManager().findFragmentById(R.id.job_processing_info_fragment);
				            	if(processingFragment != null && processingFragment.isVisible()){
				            		processingFragment.updateQueueCount(jobType);
				            	}
	        				}
	        			}
        			}
        		} else if("JOB_PROGRESS_PRINT_NOTIFICATION".equals(intent.getAction())){
        			// Progress maps hold only strings and are handed whole to the fragment that
        			// draws the progress.
        			HashMap<String, String> map = (HashMap<String, String>)(intent.getSerializableExtra("JOB_PROGRESS_PRINT_NOTIFICATION"));
        			ip = map.get("ip");
        			if(isSelectedIp(ip)){
	        			if(mIsPhoneView){
	        				FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
	                		if(detailsFragment != null){
	                			detailsFragment.updatePrintProgressView(map);
	                		}
	        			} else {
		           			JobPrintingInfoFragment printingFragment = (JobPrintingInfoFragment)getFragmentManager().findFragmentById(R.id.job_printing_info_fragment);
		            		if(printingFragment != null && printingFragment.isVisible()){
		            			printingFragment.updatePrintProgressView(map);
		            		}
	        			}
        			}
        		} else if("JOB_PROGRESS_RIP_NOTIFICATION".equals(intent.getAction())){
        			HashMap<String, String> map = (HashMap<String, String>)(intent.getSerializableExtra("JOB_PROGRESS_RIP_NOTIFICATION"));
        			ip = map.get("ip");
        			if(isSelectedIp(ip)){
	        			if(mIsPhoneView){
	        				FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
	                		if(detailsFragment != null){
	                			detailsFragment.updateProcessProgressView(map);
	                		}
	        			} else {
	            			JobProcessingInfoFragment processingFragment = (JobProcessingInfoFragment)getFragmentManager().findFragmentById(R.id.job_processing_info_fragment);
	            			if(processingFragment != null && processingFragment.isVisible()){
	            				processingFragment.updateProcessProgressView(map);
	            			}
	        			}
        			}
        		} else if("CONSUMABLES_NOTIFICATION".equals(intent.getAction())){
        			// Goes to whatever phone page is current, without an IP check; on tablet
        			// onResume does not even register this action.
        			if(mIsPhoneView){
        				FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
                		if(detailsFragment != null){
                			detailsFragment.updateConsumableButtonStatus();
                		}
        			}
        		} else if("LOCAL_NOTIFICATION".equals(intent.getAction())) {
        			// There is no IP for this notif
        			FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());
        		}
        	}
            
        };
    }

    /**
     * Caches the import item, wires the notification badge and, if present, the search view.
     * Fields set here are read later by the receiver and by the page and connection callbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fiery_details, menu);
        mImportMenuItem = menu.findItem(R.id.action_importJob);
        View notif = menu.findItem(R.id.notifications).getActionView();
        
        // Show the new notifications number
        mNotificationButton = (Button) notif.findViewById(R.id.notif_image);
        mNotificationCountText = (TextView) notif.findViewById(R.id.notif_count);
        
        
        // Fills the badge with the current count of new notifications, so it is right as soon as
        // the menu appears.
        FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData()
 		.countOfNewNotifications());
         
        mNotificationButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onNotifications();
			}
     	});
        // look for available search suggestions 
        if(menu.findItem(R.id.action_search) != null) {
		    // The SearchView gets this activity's searchable configuration, so its queries are
		    // launched as search intents for this component.
		    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		    mSearchMenuItem = menu.findItem(R.id.action_search);
	        // Both callbacks return true so the search item may expand and collapse as usual.
	        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {  
	            @Override  
	            public boolean onMenuItemActionCollapse(MenuItem item) {  
	                return true;  // Return true to collapse action view  
	            }  
	  
	            @Override  
	            public boolean onMenuItemActionExpand(MenuItem item) {  
	                return true;  // Return true to expand action view  
	            }  
	        });
	        // Set searchable configuration
		    SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
		    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        return true;
    }

    /**
     * Forwards a search query to JobsSearchActivity, scoped to the current server and the all-jobs
     * tab. The search item is collapsed first so the action bar is normal on return. Intents with
     * other actions are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
     if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         String query = intent.getStringExtra(SearchManager.QUERY);
         
         Intent searchResultsIntent = new Intent(getApplicationContext(),
        		 JobsSearchActivity.class);
         searchResultsIntent.setAction(Intent.ACTION_SEARCH);
         searchResultsIntent.putExtra("ip", mSelectedFieryIp);
         searchResultsIntent.putExtra("type", JobsListFragment.JobsTabType.JOBS_TAB_ALL.name());
         searchResultsIntent.putExtra(SearchManager.QUERY, query);
         
         if( mSearchMenuItem != null ) {
         	mSearchMenuItem.collapseActionView();
         }
         // Started for a result so that a down result from the search screen can close this screen
         // in onActivityResult.
         startActivityForResult(searchResultsIntent, FierysViewData.ACTIVITY_REQUEST_CODE);
     } 
    }
    
    /**
     * The checks are independent and all run in order, because finish() does not end the method.
     * For example, a preview request that ends with a down result both finishes the activity and
     * deletes the preview files.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    	if( resultCode == FierysViewData.ACTIVITY_RESULT_CODE_WIFIDOWN || resultCode == FierysViewData.ACTIVITY_RESULT_CODE_FIERYDOWN )
    	{
    		finish();
    	}
    	
    	// Any return from the preview screen, whatever its result, removes the preview files.
    	if(requestCode == FierysViewData.ACTIVITY_REQUEST_CODE_PREVIEW) {
    		FierysViewData.getFierysViewData().removeJobPreviewFiles();
    	}
    	
    	// When a previewed job was deleted or printed, any open job settings in the jobs pager
    	// fragment are closed.
    	if( resultCode == FierysViewData.ACTIVITY_RESULT_CODE_PREVIEW_ON_JOB_DELETED || resultCode == FierysViewData.ACTIVITY_RESULT_CODE_PREVIEW_ON_JOB_PRINTED )
    	{
    		JobsViewPagerFragment jobsViewPagerFragment = (JobsViewPagerFragment)getFragmentManager().findFragmentById(R.id.jobs_view_pager_fragment);
        	
            if(jobsViewPagerFragment!=null){
            	jobsViewPagerFragment.closeJobSettings();
            }
    	}
    	
    	// Result of the picker started by uploadToFiery: the chosen PDF Uri and the server IP are
    	// handed to ImportJobActivity. A cancelled pick or a missing Uri starts nothing.
    	if(requestCode == FierysViewData.ACTIVITY_REQUEST_CODE_SELECT_PDF && resultCode == Activity.RESULT_OK) {
    		Uri selectedFile = intent.getData();
    		if(selectedFile != null ) {
        		
    			Intent importJobIntent = new Intent();
    			importJobIntent.setClass(getApplicationContext(), ImportJobActivity.class);
    			importJobIntent.putExtra("ip", mSelectedFieryIp);
    			importJobIntent.setData(selectedFile);
    			FieryDetailsActivity.this.startActivity(importJobIntent);

    		}
    	}
    }
    
    // this method returns true if the <ip> id the selected one (or the one open in the case of tablet)
    private boolean isSelectedIp(String ip) {
    	// On phone the IP is mapped to its index and compared with the current page, so an event
    	// for the server at index 2 counts only while page 2 is shown. On tablet the IP is
    	// compared with mSelectedFieryIp.
    	return mIsPhoneView ? FierysViewData.getFierysViewData().getFieryIndex(ip) == mViewPager.getCurrentItem() : mSelectedFieryIp.equals(ip);
	}

	/**
	 * Delegates to FierysViewData, passing this activity to launch from.
	 */
	private void onNotifications() {
		FierysViewData.getFierysViewData().launchNotifications(this);
	}
	
	/**
	 * Pages are built from the connected-server list, read fresh on each call: one
	 * FieryDetailsFragment per IP, in list order, with the position indexing that list.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.app.Fragment getItem(int position) {
        	ArrayList<String> connectedFierys = FierysViewData.getFierysViewData().getConnectedFierys();
            // getItem is called to instantiate the fragment for the given page.
        	Fragment fragment = new FieryDetailsFragment();
        	Bundle args = new Bundle();
        	// The page's server reaches the fragment as its "ip" argument.
        	args.putString("ip", connectedFierys.get(position));
        	fragment.setArguments(args);
        	return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the current connected list, which getItem indexes the same
            // way.
            return FierysViewData.getFierysViewData().getConnectedFierys().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return FierysViewData.getFierysViewData().getFiery(position).getName();
        }
    }

	/**
	 * Import opens the PDF picker; the home button just finishes, returning to the screen below.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
	        case R.id.action_importJob:
	        	uploadToFiery();
	        	return true;
	        case android.R.id.home: {
	            	finish();
	            	return true;
	        }
	        default:
	        	return super.onOptionsItemSelected(item);
        }
        
    }
  
    
    
	/**
	 * Checks the server, hooks into FierysViewData, restores the images and badge, applies any
	 * pending server switch, and only then registers the receiver. The early returns after
	 * finish() skip every later step, including registration.
	 */
	@Override 
	public void onResume() {
		super.onResume();
		
		// check if this Fiery is still connected. If not, just quit
		if( !mIsPhoneView )
		{
			Fiery currentFiery = FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp);
			// On tablet, a known server that is no longer connected closes the screen; an IP that
			// FierysViewData does not know gives null and is let through.
			if( currentFiery != null && currentFiery.getStatus() != Fiery.FieryStatus.CONNECTED )
			{
				finish();
				return;
			}
		}
		
    	// hook to the View Data 
    	FierysViewData.getFierysViewData().setFieryUIInterface(this);

    	
    	if( mIsPhoneView )
    	{
    		// Analytics screen tracking is reported only for the phone layout.
    		FieryAnalytics.getInstance().startScreen(FieryAnalytics.AnalyticsView.ViewFieryDetails);
    	}
    	
    	// The foreground image exists only in some layouts, so it is looked up and skipped when
    	// absent. onStop clears the images, and this puts them back.
    	ImageView imageView = (ImageView)findViewById(R.id.details_fieryImage);
    	if (imageView != null)
    	{
    		FierysViewData.setImageWithExceptionHandling(this, (ImageView) findViewById(R.id.details_fieryImage), FierysViewData.getFierysViewData().
    				getFieryImagePath(mSelectedFieryIp, false), false);
    	}
    	
    	if(mIsPhoneView)
    	{
    		// The phone layout also has a background image, whose path is requested with true as
    		// the second argument.
    		FierysViewData.setImageWithExceptionHandling(this, (ImageView) findViewById(R.id.bgFieryImage), FierysViewData.getFierysViewData().getFieryImagePath(mSelectedFieryIp, true), false);
    	}

		// Set the notifs
    	FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());
    	
    	// check switch to Fiery
        final String switchFiery = FierysViewData.getFierysViewData().getSwitchServerIp();
        // A pending switch request names another server. On phone it is consumed and the pager
        // moves to that server's index, which runs onPageSelected when listeners are set. On
        // tablet it is consumed only if the target is connected: the title and the three fragments
        // are then pointed at the new IP. Otherwise the request stays set and the screen closes.
        if( switchFiery != null )
        {
        	if( mIsPhoneView )
        	{
        		FierysViewData.getFierysViewData().setSwitchServerIp(null);
            	mViewPager.setCurrentItem( FierysViewData.getFierysViewData().getFieryIndex(switchFiery) );
            } else
        	{
        		if( FierysViewData.getFierysViewData().getFiery(switchFiery).getStatus() == Fiery.FieryStatus.CONNECTED )
        		{
	        		FierysViewData.getFierysViewData().setSwitchServerIp(null);
	                mSelectedFieryIp = switchFiery;
	                setTitle(FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp).getName());
	                JobPrintingInfoFragment printingFragment = (JobPrintingInfoFragment)getFragmentManager().findFragmentById(R.id.job_printing_info_fragment);
	        		if( printingFragment != null && printingFragment.isVisible() ) {
	        			printingFragment.switchIP( mSelectedFieryIp );
	        		}
	        		JobProcessingInfoFragment processingFragment = (JobProcessingInfoFragment)getFragmentManager().findFragmentById(R.id.job_processing_info_fragment);
	        		if( processingFragment != null && processingFragment.isVisible() ) {
	        			processingFragment.switchIP( mSelectedFieryIp );
	        		}
	        		JobsViewPagerFragment jobsViewPagerFragment = (JobsViewPagerFragment)getFragmentManager().findFragmentById(R.id.jobs_view_pager_fragment);
	        		if(jobsViewPagerFragment != null && jobsViewPagerFragment.isVisible()){
	        			jobsViewPagerFragment.switchIP( mSelectedFieryIp );
	        		}
        		}
        		else
        		{
        			finish();
        			return;
        		}
        	}
        }
        // Refreshes the current page, because updates sent while paused were not received.
        if( mIsPhoneView ){
			// Update the fiery image and name
			FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
			if( detailsFragment != null )
			{
				detailsFragment.updateView();
			}
        }        

        // Registered last, after every step that can finish the activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DEVICE_NOTIFICATION");
        intentFilter.addAction("JOB_PROGRESS_PRINT_NOTIFICATION");
        intentFilter.addAction("JOB_PROGRESS_RIP_NOTIFICATION");
        intentFilter.addAction("JOB_NOTIFICATION");
		// Only the phone page wants consumables updates.
		if( mIsPhoneView )
			intentFilter.addAction("CONSUMABLES_NOTIFICATION");
        intentFilter.addAction("LOCAL_NOTIFICATION");
		LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mBroadcastReceiver, intentFilter);
    	       
	}
	
	/**
	 * Undoes both hooks made in onResume, so no callbacks or broadcasts reach a paused activity.
	 */
	@Override 
	public void onPause() {
		super.onPause();
    	FierysViewData.getFierysViewData().setFieryUIInterface(null);
        
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mBroadcastReceiver);
		
	}	
	
	/**
	 * Releases the bitmaps while the screen is hidden; onResume sets them again.
	 */
	@Override
	public void onStop(){
		super.onStop();
		
		
        // For memory management
        // All the bitmaps need to be clear up in onStop and everything should be set to null for Gc to clear them
		ImageView imageView = (ImageView) findViewById(R.id.details_fieryImage);
	        if (imageView != null)
	        	imageView.setImageURI(null);
	        
        if(mIsPhoneView)
        {
	        imageView = (ImageView)findViewById(R.id.bgFieryImage);
	        if (imageView != null)
	        	imageView.setImageURI(null);
        }
	}
	
	// for memory management
	@Override
	public void onTrimMemory(int level) {
		// Passes the memory level on to FierysViewData.
		FierysViewData.getFierysViewData().onTrimMemory(level);
	}
	
	/**
	 * Finds the current phone page by the tag FragmentPagerAdapter gives its fragments. Returns
	 * null on tablet, or when that page's fragment has not been created.
	 */
	private FieryDetailsFragment getSelectedFieryDetailsFragment() {
		if( mViewPager == null )
			return null;
		
		final int position = mViewPager.getCurrentItem();
		return (FieryDetailsFragment)getFragmentManager().findFragmentByTag(getViewPagerTag(position));
    }
	
	private String getViewPagerTag(int position) {
        // Rebuilds FragmentPagerAdapter's own tag from the pager view id and the item id. The
        // adapter does not override getItemId, so the item id is the position: page 1 of a pager
        // with id 42 gets "android:switcher:42:1".
        return "android:switcher:" + mViewPager.getId() + ":" + mSectionsPagerAdapter.getItemId(position);
    }

	/**
	 * Not needed here; only page selection matters.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	/**
	 * Runs on phone when a new page is selected. The title comes from the position, while
	 * mSelectedFieryIp and the import state come from the page fragment. If that fragment is not
	 * found, the previous IP and import state stay.
	 */
	@Override
	public void onPageSelected(int position) {
		// new Fiery. Update the title and the action bar menu
		// Set the title
		setTitle(FierysViewData.getFierysViewData().getFiery(position).getName());
		
		// calculate the fragment
		FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
		if(detailsFragment != null){
			
			detailsFragment.updateView();
			mSelectedFieryIp = detailsFragment.mIp;
			Fiery selectedFiery = FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp);
			Fiery.FieryStatus selectedFieryStatus = selectedFiery.getStatus();
			
			// Import is possible only while the newly shown server is connected.
			mImportMenuItem.setEnabled( selectedFieryStatus == Fiery.FieryStatus.CONNECTED );
		}
		
		mPageControlLayout.SelectPage( position );
	}
	
	/**
	 * Refreshes the current phone page on any connection success, but enables import only when the
	 * success is for that page's own server. Returns true in every case; the tablet does nothing
	 * here.
	 */
	@Override
	public boolean didReceiveConnectSuccess(String ipAddress) {
		// Update the view if appropriate
		if( mIsPhoneView )
		{
			FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
			if( detailsFragment != null )
			{
				detailsFragment.updateView();
				if(detailsFragment.mIp.equals(ipAddress)){
					mImportMenuItem.setEnabled(true);	
				}
				
			}
		}
		
		return true;
	}

	/**
	 * Mirrors didReceiveConnectSuccess: it refreshes only the status and disables import when the
	 * failure is for the shown server.
	 */
	@Override
	public boolean didReceiveConnectFail(String ipAddress, FieryUIInterface.LoginErrorStatus errorStatus) {
		// Update the view if appropriate
		if( mIsPhoneView )
		{
			FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
			if( detailsFragment != null )
			{
				detailsFragment.updateFieryStatus();
				if(detailsFragment.mIp.equals(ipAddress)){
					mImportMenuItem.setEnabled(false);	
				}
			}
		}
		
		return true;
	}

	/**
	 * On tablet, ignores other servers and refreshes whichever of the three job fragments are
	 * visible. On phone, refreshes the current page only if it shows that server. Returns false in
	 * every case.
	 */
	@Override
	public boolean didReceiveJobs(String ipAddress) {
		if( !mIsPhoneView )
		{
			if( !ipAddress.equals(mSelectedFieryIp) )
				return false;
			
			JobPrintingInfoFragment printingFragment = (JobPrintingInfoFragment)getFragmentManager().findFragmentById(R.id.job_printing_info_fragment);
    		if( printingFragment != null && printingFragment.isVisible() ) {
    			printingFragment.updateView();
    		}
    		
    		JobProcessingInfoFragment processingFragment = (JobProcessingInfoFragment)getFragmentManager().findFragmentById(R.id.job_processing_info_fragment);
    		if( processingFragment != null && processingFragment.isVisible() ) {
    			processingFragment.updateView();
    		}
    		
    		JobsViewPagerFragment jobsViewPagerFragment = (JobsViewPagerFragment)getFragmentManager().findFragmentById(R.id.jobs_view_pager_fragment);
    		if(jobsViewPagerFragment != null && jobsViewPagerFragment.isVisible()){
    			jobsViewPagerFragment.didReceiveJobs(ipAddress);
    		}
		} else {
			FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
			if(detailsFragment != null && detailsFragment.mIp.equals(ipAddress)){
				detailsFragment.updateView();
			}
		}
		return false;
	}

	/**
	 * Previews are not shown on this screen.
	 */
	@Override
	public boolean didReceiveJobPreview(String ipAddress, int jobIndex, int pageNumber, String filePath) {
		// noop
		return false;
	}

	/**
	 * Only the phone page shows consumables; it is refreshed when the event is for the server on
	 * screen.
	 */
	@Override
	public boolean didReceiveConsumables(String ipAddress) {
		if( mIsPhoneView )
		{
			FieryDetailsFragment detailsFragment = getSelectedFieryDetailsFragment();
			if( detailsFragment != null )
			{
				if(detailsFragment.mIp.equals(ipAddress)){
					detailsFragment.updateConsumableButtonStatus();
				}
			}
		}
		return false;
	}

	/**
	 * A dot click moves the pager; onPageSelected then updates the title, the IP and the dots.
	 */
	@Override
	public void onPageClicked(int index) {
		mViewPager.setCurrentItem( index );
	}
	
	/**
	 * Only the tablet screen, tied to one server, closes on an outage; the phone pager stays open.
	 */
	@Override 
	public void fieryDown(){
		if(!mIsPhoneView)
			finish();
	}

	/**
	 * Same rule for Wi-Fi loss; returns false either way.
	 */
	@Override
	public boolean wifiDown() {
		if(!mIsPhoneView)
			finish();
		return false;
	}

	/**
	 * Cancel printing  - called from onClick
	 */
	public void onCancelPrinting(View view) {
		// confirm cancel printing 
		AlertDialog.Builder cfmCancelPrinting = new AlertDialog.Builder(this);
		// Asks for confirmation first. Only Yes cancels printing on the selected server and logs
		// an analytics event with its device name; the IP is read at the moment Yes is tapped.
		cfmCancelPrinting.setTitle(R.string.cancel_printing_alert_title);
		cfmCancelPrinting.setMessage(R.string.cancel_printing_alert).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				// Cancel printing		
  				 FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp).requestCancelPrinting();
  				 
  				// Send event
  				 FieryAnalytics.getInstance().cancelPrintingJob(FieryAnalytics.AnalyticsView.ViewFieryDetails, 
  						 			FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp).getDeviceName());
  			 }
  		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
  			 // No needs no action, since the dialog closes itself when a button is tapped.
  			 public void onClick(DialogInterface dialog, int id) {
  				// Cancel dialog
  			 }
  		});		
  		AlertDialog cancelPrintingDlg = cfmCancelPrinting.create();
  		cancelPrintingDlg.show();
	}
	
	
	/**
	 * Cancel Processing  - called from onClick
	 */
	public void onCancelProcessing(View view) {
		// confirm cancel processing 
		AlertDialog.Builder cfmCancelProcessing = new AlertDialog.Builder(this);
		// Same confirmation flow for the processing (RIP) side, ending in requestCancelProcessing
		// and a ripping analytics event.
		cfmCancelProcessing.setTitle(R.string.cancel_processing_alert_title);
		cfmCancelProcessing.setMessage(R.string.cancel_processing_alert).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				// Cancel Processing		
  				 FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp).requestCancelProcessing();
  				 
  				// Send event
  				 FieryAnalytics.getInstance().cancelRippingJob(FieryAnalytics.AnalyticsView.ViewFieryDetails, 
  						 			FierysViewData.getFierysViewData().getFiery(mSelectedFieryIp).getDeviceName());
  			 }
  		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
  			 public void onClick(DialogInterface dialog, int id) {
  				// Cancel dialog
  			 }
  		});		
  		AlertDialog cancelProcessingDlg = cfmCancelProcessing.create();
  		cancelProcessingDlg.show();
	}
	
	// ************************************* 
	// 			Import Job From Android device
	// *************************************
	
	// displays the Android Picker to select a file
	private void uploadToFiery() {
		// Asks for any content with the PDF MIME type; the picked file returns to onActivityResult
		// under ACTIVITY_REQUEST_CODE_SELECT_PDF. If starting throws, for example because no app
		// can pick content, the exception is dropped and the tap has no effect.
		try {
 			Intent importJobFromAndroidIntent = new Intent();
			importJobFromAndroidIntent.setAction(Intent.ACTION_GET_CONTENT);
			importJobFromAndroidIntent.setType("application/pdf");
			FieryDetailsActivity.this.startActivityForResult(importJobFromAndroidIntent, FierysViewData.ACTIVITY_REQUEST_CODE_SELECT_PDF);
		}
		catch(Exception exe) {
		}
 	}


}
