/*
 * Shows four job-queue tabs (held, printed, print queue, process queue) in a ViewPager, each
 * backed by a JobsListFragment that is found again through the tag FragmentPagerAdapter gives it.
 * onCreate builds the tab lists and a local broadcast receiver. onResume registers the receiver
 * and onPause unregisters it, so job and preset notifications reach the tabs only while the
 * fragment is resumed. A job notification for the current server address (mIp) is mapped from its
 * job state to a tab and passed to that tab's fragment. The tab's title count is then rebuilt from
 * the shared FierysViewData.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobState;
import com.brirolor.fierygo.fieryui.JobsListFragment.JobsTabType;
import com.brirolor.fierygo.slidingtabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class JobsViewPagerFragment extends Fragment implements OnPageChangeListener {

	ViewPager				mViewPager;
	SectionsPagerAdapter	mSectionsPagerAdapter;
	BroadcastReceiver		mMessageReceiver;
    SlidingTabLayout mSlidingTabLayout;

	/**
	 * mJobsTabTypes and mJobsTabHeaders are parallel lists: index i in each is pager page i, and
	 * getCount, getItem, getPageTitle and updateTabHeader all rely on that alignment.
	 */
	ArrayList<JobsTabType>	mJobsTabTypes	= new ArrayList<JobsTabType>();
	ArrayList<String>		mJobsTabHeaders	= new ArrayList<String>();
	String					mIp;

	/**
	 * Stays -1 until onCreateView sets it to 0; after that it holds the selected page, so
	 * onPageSelected can still reach the page being left.
	 */
	private int				mCurrentPageIndex	= -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mJobsTabTypes.add(JobsTabType.JOBS_TAB_HELD);
		mJobsTabTypes.add(JobsTabType.JOBS_TAB_PRINTED);
		mJobsTabTypes.add(JobsTabType.JOBS_TAB_PRINTQ);
		mJobsTabTypes.add(JobsTabType.JOBS_TAB_PROCESSQ);

		mJobsTabHeaders.add(getString(R.string.held_queue));
		mJobsTabHeaders.add(getString(R.string.printed_queue));
		mJobsTabHeaders.add(getString(R.string.print_queue));
		mJobsTabHeaders.add(getString(R.string.process_queue));

		// The host activity's intent is expected to carry an "ip" extra; mIp.equals is later
		// called on it for every notification.
		Intent intent = getActivity().getIntent();
		mIp = intent.getStringExtra("ip");

		// Create the adapter that will return a fragment for each of the
		// job queue tabs.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		
		mMessageReceiver = new BroadcastReceiver() {
            
			@Override
            public void onReceive(Context context, Intent intent)
            {
				// Broadcasts can arrive after the fragment is detached, when getResources and
				// getFragmentManager are no longer usable.
				if (!isAdded()) {
				    return;
				}
				
                if("JOB_NOTIFICATION".equals(intent.getAction()))
                {
                	// The payload is a map with the keys "ip", "type", "state" and "timeindex".
                	HashMap<String, Object> jobNotification = (HashMap<String, Object>) intent.getSerializableExtra("JOB_NOTIFICATION");
                	
                    String ip = (String) jobNotification.get("ip");
                    
                    if (mIp.equals(ip))
                    {
                    	String type = (String) jobNotification.get("type");
                    	JobState jobState = (JobState) jobNotification.get("state");
                    	
                    	//In case of tablet do not refresh printing/Ripping jobs
                    	if (getResources().getBoolean(R.bool.isTablet) && (jobState.equals(JobState.JOB_STATE_PRINTING) || jobState.equals(JobState.JOB_STATE_RIPPING)))
                    	{
                    		return;
                    	}
                    	
                    	Integer index = (Integer)jobNotification.get("timeindex");
                    	
                    	// The fragment is null if the pager has not created that tab yet; the
                    	// event is then dropped and only the header count below is refreshed.
                    	JobsListFragment jobListFragment = getJobListFragment(getJobsTabType(jobState));
                    	
                    	if (jobListFragment != null)
                    	{
	                    	if (type.equals("JOBEventNew"))
	                    	{
	                    		jobListFragment.addJob(index, jobState);
	                    		updateTabHeader(jobState);
	                    	}
	                    	else if (type.equals("JobEventDeleted"))
	                    	{
	                    		jobListFragment.deleteJob(index, jobState);
	                    		updateTabHeader(jobState);
	                    	}
	                    	else if (type.equals("JobEventChanged"))
	                    	{
	                    		// A changed job stays in the same queue, so the count and header
	                    		// are left alone.
	                    		jobListFragment.updateJob(index, jobState);
	                    	}
                    	}
                    	
                    	// Runs even when the tab's fragment is null, so the title count still
                    	// follows the server; when the fragment exists, the header is rebuilt a
                    	// second time.
                    	if (type.equals("JOBEventNew") || type.equals("JobEventDeleted"))
                    	{
                    		updateTabHeader(jobState);
                    	}
                    }
                }
                else if("PRESETS_NOTIFICATION".equals(intent.getAction()))
                {
                	String ip = intent.getStringExtra("ip");
                	
                    // Preset changes go only to the tab that is currently visible.
                    if (mIp.equals(ip))
                    {
	                        JobsListFragment jobListFragment = getSelectedJobListFragment();
	                        
	                        if (jobListFragment != null)
	                        {
		                        jobListFragment.updatePresets();
	                        }
                    }
                }
            }
        };
	}
	
	/**
	 * Builds "<queue name> (<count>)" from the job counts held in FierysViewData and stores it as
	 * the title of the matching tab. On phones the print queue adds printing jobs to waiting ones,
	 * so 2 waiting and 1 printing gives a count of 3; on tablets it shows 2. mSlidingTabLayout
	 * must already be set, which happens in onCreateView.
	 */
	protected void updateTabHeader(JobState jobState)
	{
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		
		String tabHeader = "";
		int tabJobCount;
		
		JobsTabType jobsTabType = getJobsTabType(jobState);
		
		// getJobsTabType returns null for printing and ripping on tablets and for unlisted states;
		// those have no tab of their own.
		if(jobsTabType == null)
		{
			return;
		}
		
		switch(jobsTabType)
		{
			case JOBS_TAB_HELD:
				tabJobCount = fiery.getJobCount(JobState.JOB_STATE_HELD);
				tabHeader = String.format("%s (%d)", getActivity().getString(R.string.held_queue), tabJobCount);
				break;
			case JOBS_TAB_PRINTED:
				tabJobCount = fiery.getJobCount(JobState.JOB_STATE_PRINTED);
				tabHeader = String.format("%s (%d)", getActivity().getString(R.string.printed_queue), tabJobCount);
				break;
			case JOBS_TAB_PRINTQ:
				tabJobCount = fiery.getJobCount(JobState.JOB_STATE_WAITING_TO_PRINT);
				if (!getResources().getBoolean(R.bool.isTablet))
				{
					tabJobCount += fiery.getJobCount(JobState.JOB_STATE_PRINTING);
				}
				tabHeader = String.format("%s (%d)", getActivity().getString(R.string.print_queue), tabJobCount);				
				break;
			case JOBS_TAB_PROCESSQ:
				tabJobCount = fiery.getJobCount(JobState.JOB_STATE_WAITING_TO_RIP);
				if (!getResources().getBoolean(R.bool.isTablet))
				{
					tabJobCount += fiery.getJobCount(JobState.JOB_STATE_RIPPING);
				}
				tabHeader = String.format("%s (%d)", getActivity().getString(R.string.process_queue), tabJobCount);
				break;
		}
		
		// The position comes from mJobsTabTypes, so the text lands in the same mJobsTabHeaders
		// slot that getPageTitle returns for that page.
		int position = mJobsTabTypes.indexOf(jobsTabType);
		mJobsTabHeaders.set(position, tabHeader);
		mSlidingTabLayout.updateTabTitle(position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mainview = inflater.inflate(R.layout.jobs_viewpager_fragment,
				container, false);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) mainview.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Page 0 is the held tab, which matches the analytics screen started below.
		mViewPager.setCurrentItem(0);
		mCurrentPageIndex = 0;

        FieryAnalytics.getInstance().startScreen(FieryAnalytics.AnalyticsView.ViewHeldJobsTable);
		
		mSlidingTabLayout = (SlidingTabLayout) mainview.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
		// Routes page changes to onPageSelected, which moves the action mode and selection from
		// one tab to the next.
		mSlidingTabLayout.setOnPageChangeListener(this);

		return mainview;
	}
	
	/**
	 * Called once the server's jobs have arrived: it swaps the loading indicator for the pager and
	 * refreshes every tab and its title.
	 */
	public void didReceiveJobs(String ip)
	{
		ProgressBar jobsLoadingProgressBar = (ProgressBar)getView().findViewById(R.id.jobsLoadingProgressBar);
		jobsLoadingProgressBar.setVisibility(View.INVISIBLE);			
		mViewPager.setVisibility(View.VISIBLE);	
		
		// One state per tab; the two waiting states select the print and process queue tabs, whose
		// titles also count printing and ripping jobs on phones.
		refreshJobList(JobState.JOB_STATE_HELD);
		refreshJobList(JobState.JOB_STATE_PRINTED);
		refreshJobList(JobState.JOB_STATE_WAITING_TO_PRINT);
		refreshJobList(JobState.JOB_STATE_WAITING_TO_RIP);
	}
	
	/**
	 * mIp is set first because switchJobListIP and updateTabHeader both read it.
	 */
	public void switchIP(String ip)
	{
		mIp = ip;
		
		switchJobListIP(JobState.JOB_STATE_HELD);
		switchJobListIP(JobState.JOB_STATE_PRINTED);
		switchJobListIP(JobState.JOB_STATE_WAITING_TO_PRINT);
		switchJobListIP(JobState.JOB_STATE_WAITING_TO_RIP);
	}	
	
	/**
	 * Maps a job state to the tab that lists it. It returns null for any state not listed here,
	 * and on tablets also for printing and ripping.
	 */
	private JobsTabType getJobsTabType(JobState jobState)
	{
		JobsTabType jobsTabType = null;
		
		switch(jobState)
		{
		case JOB_STATE_HELD:
			jobsTabType = JobsTabType.JOBS_TAB_HELD;
			break;
		case JOB_STATE_PRINTED:
			jobsTabType = JobsTabType.JOBS_TAB_PRINTED;
			break;
		case JOB_STATE_PRINTING:
			if (!getResources().getBoolean(R.bool.isTablet))
			{
				jobsTabType = JobsTabType.JOBS_TAB_PRINTQ;
			}
			break;
		case JOB_STATE_WAITING_TO_PRINT:
			jobsTabType = JobsTabType.JOBS_TAB_PRINTQ;
			break;
		case JOB_STATE_RIPPING:
			if (!getResources().getBoolean(R.bool.isTablet))
			{
				jobsTabType = JobsTabType.JOBS_TAB_PROCESSQ;
			}
			break;
		case JOB_STATE_WAITING_TO_RIP:
			jobsTabType = JobsTabType.JOBS_TAB_PROCESSQ;
			break;
		}
		
		return jobsTabType;		
	}
	
	/**
	 * Uses the pager's current item, so it returns the fragment the user is looking at.
	 */
	private JobsListFragment getSelectedJobListFragment()
	{
		int fragmentNum = mViewPager.getCurrentItem();
		
		String fragmentTag = getViewPagerTag(fragmentNum);
		
        return (JobsListFragment) getFragmentManager().findFragmentByTag(fragmentTag);		
	}
	
	private JobsListFragment getJobListFragment(JobsTabType jobType)
	{
		int fragmentNum = mJobsTabTypes.indexOf(jobType);
		
		String fragmentTag = getViewPagerTag(fragmentNum);
		
        return (JobsListFragment) getFragmentManager().findFragmentByTag(fragmentTag);		
	}	
	
    /**
     * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds: "android:switcher:" +
     * pager id + ":" + item id. With the default getItemId the item id is the position, so tab 2
     * is "android:switcher:<pager id>:2".
     */
    private String getViewPagerTag(int fragmentNum) {
        return "android:switcher:" + mViewPager.getId() + ":" + mSectionsPagerAdapter.getItemId(fragmentNum);
    }
	
	@Override
	public void onResume()
	{
	    super.onResume();

	    // onCreateView has already run by now, so mCurrentPageIndex is at least 0.
	    JobsListFragment jobListFragment = (JobsListFragment) getFragmentManager().findFragmentByTag(getViewPagerTag(mCurrentPageIndex));
		
	    if (jobListFragment != null)
	    {
	    	jobListFragment.viewSelected();
	    }
	    
        IntentFilter filter = new IntentFilter();
        filter.addAction("JOB_NOTIFICATION");
        filter.addAction("PRESETS_NOTIFICATION");
        // The same receiver instance and context are used in onPause to unregister it.
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mMessageReceiver, filter);	    
        
        ProgressBar jobsLoadingProgressBar = (ProgressBar)getView().findViewById(R.id.jobsLoadingProgressBar);
        
		FierysViewData.getFierysViewData().getFiery(mIp);
        
        // If the jobs are not in yet, the progress bar stays up until didReceiveJobs swaps it for
        // the pager.
        if (FierysViewData.getFierysViewData().isJobsReceived(mIp))
        {
			jobsLoadingProgressBar.setVisibility(View.INVISIBLE);			
			mViewPager.setVisibility(View.VISIBLE);	
		    
			refreshJobList(JobState.JOB_STATE_HELD);
			refreshJobList(JobState.JOB_STATE_PRINTED);
			refreshJobList(JobState.JOB_STATE_WAITING_TO_PRINT);
			refreshJobList(JobState.JOB_STATE_WAITING_TO_RIP);
            // An open job settings dialog is refreshed once after resume when FierysViewData has
            // flagged it. It is dismissed if updateJobProperties returns false, and the flag is
            // cleared so this does not repeat.
            JobSettingsDailogFragment jobSettingsDialog = (JobSettingsDailogFragment) getFragmentManager().findFragmentByTag("jobSettingDialog");
            
            if (jobSettingsDialog != null && jobSettingsDialog.getDialog() != null)
            {
            	if (FierysViewData.getFierysViewData().IsUpdateJobAttributesOnJobSettingsResume())
            	{
                	if(!jobSettingsDialog.updateJobProperties())
                	{
                		jobSettingsDialog.dismiss();
                	}
                	FierysViewData.getFierysViewData().UpdateJobAttributesOnJobSettingsResume(false);
            	}
            }		
        }
        else
        {
			jobsLoadingProgressBar.setVisibility(View.VISIBLE);			
			mViewPager.setVisibility(View.INVISIBLE);	        	
        }

	}
	
	@Override
	public void onPause()
	{
		super.onPause();
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mMessageReceiver);		
	}
	
	/**
	 * Moves an existing tab's fragment to the new server and recounts its title; a tab that has
	 * not been created yet only gets the title update.
	 */
	private void switchJobListIP(JobState jobState)
	{
		JobsListFragment jobListFragment = getJobListFragment(getJobsTabType(jobState));
		
	    if (jobListFragment != null)
	    {
	    	jobListFragment.switchIP(mIp);
	    }
	    
	    updateTabHeader(jobState);
	}
	
	/**
	 * Refreshes an existing tab's list and always recounts its title, even when the fragment has
	 * not been created yet.
	 */
	private void refreshJobList(JobState jobState)
	{
		JobsListFragment jobListFragment = getJobListFragment(getJobsTabType(jobState));
		
	    if (jobListFragment != null)
	    {
	    	jobListFragment.refreshList();
	    }
	    
	    updateTabHeader(jobState);
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The adapter calls this only when no fragment with that page's tag exists. The new
			// fragment takes mIp and the tab type name as arguments, so fragments that already
			// exist get a new server only through switchIP.
			JobsListFragment fragment = new JobsListFragment();
			
			Bundle args = new Bundle();
			args.putString("ip", mIp);
			args.putString("type", mJobsTabTypes.get(position).name());
			
			fragment.setArguments(args);

			return fragment;
			
		}

		@Override
		public int getCount() {
			return mJobsTabTypes.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return mJobsTabHeaders.get(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
	    // Closes the action mode on the page being left before the selection moves.
	    JobsListFragment jobListFragment = (JobsListFragment) getFragmentManager().findFragmentByTag(getViewPagerTag(mCurrentPageIndex));
	    
	    if(jobListFragment != null)
	    {
	    	jobListFragment.closeActoinMode();
	    }
		
		mCurrentPageIndex = position;
		
		jobListFragment = (JobsListFragment) getFragmentManager().findFragmentByTag(getViewPagerTag(mCurrentPageIndex));
		
	    if (jobListFragment != null)
	    {
	    	jobListFragment.viewSelected();
	    }
	}

	/**
	 * Passes the close request to the visible tab only.
	 */
	public void closeJobSettings()
	{
		JobsListFragment jobListFragment = getSelectedJobListFragment();
		
		if (jobListFragment != null)
		{
			jobListFragment.closeJobSettings();
		}
	}
	
}
