/*
 * Shows one tab of print-server jobs as a list, keeps it in step with job events, and lets the
 * user select jobs and run print, cancel, delete or process actions on them. mJobDetailsList holds
 * one map per job, laid out in contiguous blocks with one block per state in mJobStates order, and
 * mJobStatesCount gives each block's size. getJobState, getJobIndex and the two getListIndex
 * overloads convert between adapter positions, list indexes and per-state job indexes using those
 * blocks. addJob, deleteJob and updateJob apply single-job changes, while refreshList and
 * didReceiveJobs rebuild the list from the Fiery. While a search query is set, each change builds
 * a new filtered adapter, and onFilterComplete swaps it in and restores the selection.
 */
package com.brirolor.fierygo.fieryui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.analytics.FieryAnalytics.AnalyticsView;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobAction;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobSort;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the filter listener, so onFilterComplete runs after every filter pass, and
 * as the dismiss listener of the job error dialog.
 */
public class JobsListFragment extends ListFragment implements Filter.FilterListener, DialogInterface.OnDismissListener {
	
	/**
	 * Each job map holds exactly two entries: the unique index and the title.
	 */
	private final static int m_JobHashMapCapacity = 2;
	/**
	 * Every map gets a distinct counter value under this key, so two jobs with the same title
	 * still differ under HashMap.equals and indexOf finds the exact entry.
	 */
	private static final String JOB_UNIQUE_INDEX = "JOB_UNIQUE_INDEX";
	
	ArrayList<HashMap<String, String>> mJobDetailsList = new ArrayList<HashMap<String, String>>();
    /**
     * The column key matches the "JOB_TITLE" key written by fillJobDetails; both arrays go to
     * JobListAdapter together with the row layout.
     */
    String[] mAdapterColumnList = { "JOB_TITLE"};
    int[] mAdapterValueList = { R.id.jobName };
    /**
     * Values are parsed with valueOf from the "type" argument or extra, so the string must match a
     * constant name exactly.
     */
    public enum JobsTabType {
    	JOBS_TAB_HELD,
    	JOBS_TAB_PRINTED,
    	JOBS_TAB_PRINTQ,
    	JOBS_TAB_PROCESSQ,
    	JOBS_TAB_ALL};
    
    /**
     * mAdapter is the adapter set on the list; mFilterAdapter holds a replacement that is still
     * filtering until onFilterComplete swaps it in.
     */
    JobListAdapter mAdapter = null;
    JobListAdapter mFilterAdapter = null;
    JobsTabType mJobsTabType = null;
    /**
     * mJobStates and mJobStatesCount are parallel lists of equal length, built by
     * initStateAndStateCount; entry i of the counts is the size of state i's block.
     */
    ArrayList<JobState> mJobStates = null;
    ArrayList<Integer> mJobStatesCount = null;
    String mIp = null;
    /**
     * A non-null query means search mode: list changes go through resetFilterAdapter instead of
     * notifying the current adapter.
     */
    String mSearchQuery = null;
    /**
     * Selection parked by addJob or deleteJob while a search is active, keyed by index in
     * mJobDetailsList.
     */
    SparseBooleanArray mFilteredSelectedJobs = null;
    
    /**
     * Only ever incremented, so no two job maps created by this fragment share a unique index.
     */
    private long m_jobUniqueIndex = 0;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; non-null means multi-select is
     * active.
     */
    private ActionMode mActionmode = null;
    private boolean jobErrorDialogOpen = false; //guards against duplicate dialogs appearing
    /**
     * Kept so that setActionModeItemsAndMenu can dismiss the confirmation when a list change
     * leaves nothing selected.
     */
    private AlertDialog mConfirmAlertDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	//Fetch a fieryapp context for constructing viewdata
        FierysViewData.init(this.getActivity().getApplication().getApplicationContext());

 		// Fragment arguments take precedence over the activity intent; valueOf throws if "type" is
 		// missing or unknown.
 		Bundle b = this.getArguments();
 		if( b != null )
 		{
 			mIp = b.getString("ip");
 			mJobsTabType = JobsTabType.valueOf(b.getString("type"));
 		}
 		else
 		{
 			mIp = this.getActivity().getIntent().getStringExtra("ip");
 			mJobsTabType = JobsTabType.valueOf(this.getActivity().getIntent().getStringExtra("type"));
 		}

        // A saved query survives a configuration change; only a fresh start reads the query from
        // an ACTION_SEARCH intent.
        if (savedInstanceState != null) { // Configuration changes 
            mSearchQuery = savedInstanceState.getString("search_query");
        } else {
        	if( Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction()) )
        	{
        		mSearchQuery  =  getActivity().getIntent().getStringExtra(SearchManager.QUERY);
        	}
 		}

        
        // Order matters: states and zero counts must exist before setJobList fills the list and
        // counts, and setAdapter wraps the filled list.
        initStateAndStateCount(mJobsTabType);
        setJobList();
        setAdapter();
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View fragmentView = inflater.inflate(R.layout.jobs_fragment, container, false);

    	// Empty-state slate shown when the tab has no jobs; tablets use grey icons on a white
    	// background, phones use a transparent one.
    	int slateid = R.drawable.icon_search_page;
    	String titlestring = "";
    	boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
    	fragmentView.setBackgroundColor( isTablet == true ? Color.WHITE : Color.TRANSPARENT );
    	
    	switch( this.mJobsTabType)
    	{
        	case JOBS_TAB_HELD:
        		slateid = isTablet==true ? R.drawable.icon_no_held_grey : R.drawable.icon_no_held;
        		titlestring = this.getActivity().getString(R.string.no_jobs_held);
        		break;
    	
    		case JOBS_TAB_PRINTQ:
    			slateid = isTablet==true ? R.drawable.icon_no_print_grey : R.drawable.icon_no_print;
        		titlestring = this.getActivity().getString(R.string.no_jobs_printq);
    			break;
    			
    		case JOBS_TAB_PRINTED:
				slateid = isTablet==true ? R.drawable.icon_no_print_grey : R.drawable.icon_no_print;
    			titlestring = this.getActivity().getString(R.string.no_jobs_printed);
    			break;
    		case JOBS_TAB_PROCESSQ:
    			slateid = isTablet==true ? R.drawable.icon_no_process_grey : R.drawable.icon_no_process;
    			titlestring = this.getActivity().getString(R.string.no_jobs_processq);
    			break;
    			
    		case JOBS_TAB_ALL:
    			slateid = isTablet==true ? R.drawable.icon_search_page_grey : R.drawable.icon_search_page;
    			titlestring = this.getActivity().getString(R.string.no_search_results);
    			break;
    	}

    	ImageView iv = (ImageView)fragmentView.findViewById(R.id.noJobsImage);
    	iv.setImageResource(slateid);
        
        TextView tv = (TextView)fragmentView.findViewById(R.id.noJobsText);
        tv.setText(titlestring);
        if( isTablet == true )
        	tv.setTextColor(this.getResources().getColor(R.color.darkerGrey));
        else
        	tv.setTextColor(this.getResources().getColor(R.color.transparentWhite));

        LinearLayout noJobs = (LinearLayout) fragmentView.findViewById(R.id.noJobsLayout);
        // Relies on mAdapter built in onCreate; later changes to the empty slate go through
        // jobsCountChanged.
        noJobs.setVisibility( mAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        
        return fragmentView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// The query is saved only when set, so onCreate reads null back for a tab that is not
    	// searching.
    	if( mSearchQuery != null )
    		savedInstanceState.putString("search_query", mSearchQuery);
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears mActionmode; without an active
     * mode this does nothing.
     */
    public void closeActoinMode()
    {
    	if( mActionmode != null )
    	{
    		mActionmode.finish();
    	}
    }

	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// The list view exists only after onCreateView, so list setup happens here rather than in
		// onCreate.
		ListView lv = getListView();
		lv.setDivider(new ColorDrawable(this.getResources().getColor(R.color.listDividerGrey)));
		lv.setDividerHeight(FierysViewData.getFierysViewData().convertDpToPixel(1));
		lv.setSelector(new ColorDrawable(this.getResources().getColor(R.color.lightBlue)));
		// Modal multi-choice starts an action mode on selection and routes it through the listener
		// below.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		
		lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) 
			{
				// The menu is recomputed from all checked positions, not only the one that
				// changed, because one job can hide an action for the whole selection.
				SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
				setActionModeItemsAndMenu(checkedItems, false);
            }

			@Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
			{
                // Print is the default, so an unmatched item id runs the print path.
                JobAction jobAction = JobAction.JOB_ACTION_PRINT;
				switch (item.getItemId()) 
                {
                    case R.id.action_print:
                    	jobAction = JobAction.JOB_ACTION_PRINT;
                    	break;
                    case R.id.action_cancel:
                    	jobAction = JobAction.JOB_ACTION_CANCEL;
                    	break;
                    case R.id.action_delete:
                    	jobAction = JobAction.JOB_ACTION_DELETE;
                    	break;
                    case R.id.action_process:
                    	jobAction = JobAction.JOB_ACTION_RIP;
                    	break;
                }
				requestJobAction(jobAction);
				return true;
            }
			
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) 
            {
                // Stored before setActionModeItemsAndMenu runs, because that method reads the menu
                // through mActionmode.
                mActionmode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.fiery_jobs_actionmode, menu);

                SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                setActionModeItemsAndMenu(checkedItems, false);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) 
            {
            	mActionmode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
            {
				// Returning false leaves the menu as is; item visibility is set by
				// setActionModeItemsAndMenu instead.
				return false;
            }
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// The tapped position is converted to a state and a per-state index, which the
				// Fiery needs to find the job id.
				JobState jobState = getJobState(pos);
				int jobIndex = getJobIndex(pos);

				Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
	        	
	        	String jobId = fiery.getJobIdAtIndex(jobIndex, jobState, JobSort.JOB_SORT_TIME);

	        	String errorString = fiery.getJobError(jobId);
	        	// A job with an error shows the error instead of settings; the flag blocks a
	        	// second error dialog until onDismiss clears it.
	        	if (errorString != null) {
	        		if( jobErrorDialogOpen == true )
	        			return;
	        		jobErrorDialogOpen = true;
		        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        	
					View jobAlert = getActivity().getLayoutInflater().inflate(R.layout.job_error_alert_view, null);
		           
	        		String jobName = fiery.getJobTitle(jobId);
	        		TextView jobNameView = (TextView)jobAlert.findViewById(R.id.alertJobName);
	        		jobNameView.setText(jobName);
	        		
	        		TextView messageView = (TextView)jobAlert.findViewById(R.id.alertMessage);
	        		messageView.setText(errorString);
	        		
		        	builder.setTitle(getString(R.string.job_errors));
		        	builder.setView(jobAlert);
		        	
		        	// The OK button has no action of its own; closing the dialog reaches onDismiss
		        	// through the listener set below.
		        	builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					AlertDialog alert = builder.create();
					alert.setOnDismissListener(JobsListFragment.this);
					alert.show();
	        	}
	        	else if (!jobState.equals(JobState.JOB_STATE_WAITING_TO_PRINT)
						&& !jobState.equals(JobState.JOB_STATE_WAITING_TO_RIP)
						&& !jobState.equals(JobState.JOB_STATE_PRINTING)
						&& !jobState.equals(JobState.JOB_STATE_RIPPING)) 
	    		{
	        		
	        		// Settings open only for jobs that are not queued, printing or ripping, and
	        		// not while an earlier settings dialog is still up.
	        		JobSettingsDailogFragment jobSettings = (JobSettingsDailogFragment)getFragmentManager().findFragmentByTag("jobSettingDialog");
	        		if (jobSettings != null && !jobSettings.mDismissed)
	        			return;//Do not open job settings while another job settings dialog is not yet dismissed
	        		
	        		JobsListFragment.this.openJobSettings(jobIndex, jobState);
	        	}
				
			}
		});
	}
	
    /**
     * Sets which actions the menu shows for the current selection: any held or printed job hides
     * cancel, a held or printed job with an error hides print, a held or printed job with a
     * preview hides process, and any other state hides print, delete and process. For example, one
     * held job with a preview plus one printing job leaves only delete hidden among print, delete
     * and process being hidden, so just cancel stays visible only if no held or printed job is
     * selected, which is false here, so all four are hidden.
     */
    private void setActionModeItemsAndMenu(SparseBooleanArray checkedItems, boolean syncSelectionWithList) 
    {
		if (checkedItems != null) 
		{
			boolean showPrint = true, showCancel = true, showDelete = true, showProcess = true;
			boolean itemsSelected = false;
            Fiery fiery  = FierysViewData.getFierysViewData().getFiery(mIp);
            
			for (int i = 0; i < checkedItems.size(); i++) 
    		{
				// With syncSelectionWithList set, the given keys are also pushed onto the list
				// view; addJob and deleteJob use this after shifting positions.
				if (syncSelectionWithList == true) {
					int index = checkedItems.keyAt(i);
					boolean value = checkedItems.valueAt(i);
					getListView().setItemChecked(index, value);
				}
    			
				if(checkedItems.valueAt(i)) 
				{
					itemsSelected = true;
					if(getJobState(checkedItems.keyAt(i)).equals(JobState.JOB_STATE_HELD) ||
						getJobState(checkedItems.keyAt(i)).equals(JobState.JOB_STATE_PRINTED))
					{
						JobState jobState = getJobState(checkedItems.keyAt(i));
						int jobIndex = getJobIndex(checkedItems.keyAt(i));
						showCancel = false;
						// -1 comes back when the row cannot be found in mJobDetailsList, so the
						// job id lookups are skipped for it.
						if( jobIndex == -1 )
							continue;
	
						String jobId = fiery.getJobIdAtIndex(jobIndex, jobState, JobSort.JOB_SORT_TIME);
						if (fiery.getJobError(jobId) != null) {
							showPrint = false;
						}
						// process stays available unless the job has a preview
						if( fiery.hasJobPreview(jobId) == false )
							continue;
					}
					else
					{
						showPrint = false;
						showDelete = false;
					}
					// Reached for queued or active jobs, and for held or printed jobs that have a
					// preview.
					showProcess = false;
				}
				
    		}
			
			// The menu is touched only when something is selected, so mActionmode is expected to
			// be set here.
			if (itemsSelected) 
			{
				Menu menu = mActionmode.getMenu();
				menu.findItem(R.id.action_cancel).setVisible(showCancel);
				menu.findItem(R.id.action_print).setVisible(showPrint);
				menu.findItem(R.id.action_delete).setVisible(showDelete);
				menu.findItem(R.id.action_process).setVisible(showProcess);
			} 
			else {
				// With nothing selected the mode closes; the confirmation dialog is dismissed only
				// on the sync path, when a list change removed the selected jobs.
				closeActoinMode();
				if (mConfirmAlertDialog != null && mConfirmAlertDialog.isShowing() && syncSelectionWithList)
					mConfirmAlertDialog.dismiss();
			}
                
		}
    }
	
    /**
     * Only the address changes here; the list contents stay until the next refreshList or
     * didReceiveJobs.
     */
    public void switchIP(String ip)
    {
    	mIp = ip;
    	mAdapter.switchIP(ip);
    }
    
	/**
	 * Block order for each tab follows the order of the add calls below; tablets leave out the
	 * printing and ripping states for the queue tabs.
	 */
	private void initStateAndStateCount(JobsTabType jobsTabType) 
    {
        mJobStates = new ArrayList<JobState>();
        mJobStatesCount = new ArrayList<Integer>();
        switch(jobsTabType) {
        case JOBS_TAB_HELD:
        	mJobStates.add(JobState.JOB_STATE_HELD);
        	mJobStatesCount.add(0);
        	break;
        case JOBS_TAB_PRINTED:
        	mJobStates.add(JobState.JOB_STATE_PRINTED);
        	mJobStatesCount.add(0);
        	break;
        case JOBS_TAB_PRINTQ:
        	if(!getResources().getBoolean(R.bool.isTablet))
        	{
		   		mJobStates.add(JobState.JOB_STATE_PRINTING);
		   		mJobStatesCount.add(0);
        	}
        	mJobStates.add(JobState.JOB_STATE_WAITING_TO_PRINT);
        	mJobStatesCount.add(0);
        	break;
        case JOBS_TAB_PROCESSQ:
        	if(!getResources().getBoolean(R.bool.isTablet))
        	{
        		mJobStates.add(JobState.JOB_STATE_RIPPING);
        		mJobStatesCount.add(0);
        	}
        	mJobStates.add(JobState.JOB_STATE_WAITING_TO_RIP);
        	mJobStatesCount.add(0);
        	break;
        case JOBS_TAB_ALL:
        	mJobStates.add(JobState.JOB_STATE_HELD);
        	mJobStates.add(JobState.JOB_STATE_PRINTED);
        	mJobStates.add(JobState.JOB_STATE_PRINTING);
        	mJobStates.add(JobState.JOB_STATE_WAITING_TO_PRINT);
        	mJobStates.add(JobState.JOB_STATE_RIPPING);
        	mJobStates.add(JobState.JOB_STATE_WAITING_TO_RIP);
        	mJobStatesCount.add(0);
        	mJobStatesCount.add(0);
        	mJobStatesCount.add(0);
        	mJobStatesCount.add(0);
        	mJobStatesCount.add(0);
        	mJobStatesCount.add(0);
        	break;
        }
    }

	/**
	 * Rebuilds the list from the Fiery, then redraws and updates the empty slate.
	 */
	public void refreshList() 
	{
        setJobList();
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        jobsCountChanged(mAdapter.getCount());
	}

    /**
     * Print, cancel and delete ask for confirmation first; process runs at once and then closes
     * the action mode through the else branch.
     */
    private void requestJobAction(JobAction jobAction) {
    	String alertTitle = null, alertMessage = null;
        switch (jobAction) {
        case JOB_ACTION_PRINT:
        	alertTitle = getActivity().getString(R.string.print);
            alertMessage = getActivity().getString(R.string.print_jobs_alert_message);
        	break;
        case JOB_ACTION_CANCEL:
        	alertTitle = getActivity().getString(R.string.cancel);
            alertMessage = getActivity().getString(R.string.cancel_jobs_alert_message);
        	break;
        case JOB_ACTION_DELETE:
        	alertTitle = getActivity().getString(R.string.delete);
            alertMessage = getActivity().getString(R.string.delete_jobs_alert_message);
        	break;
        case JOB_ACTION_RIP:
        	requestJobActionOnSelectedJobs(getListView().getCheckedItemPositions(), jobAction);
        	break;
        }
        
        if (alertTitle != null) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(alertTitle);
	        builder.setMessage(alertMessage)
	        		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
	        			@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked positions are read when Yes is pressed, so list changes made
							// while the dialog was open are taken into account.
							requestJobActionOnSelectedJobs(getListView().getCheckedItemPositions(), jobAction);
							closeActoinMode();
						}
	        		})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closeActoinMode();
						}
					});
	       
	        // Kept in a field so setActionModeItemsAndMenu can dismiss it if the selected jobs
	        // disappear.
	        mConfirmAlertDialog = builder.create();
	        mConfirmAlertDialog.show();
        } else 
        	closeActoinMode();
    }
    
	/**
	 * Builds two parallel lists, one job index and one state per checked position, in the same
	 * order, and sends them to the Fiery in one request.
	 */
	private void requestJobActionOnSelectedJobs(SparseBooleanArray checkedItems, JobAction jobAction)
	{
    	Fiery fiery  = FierysViewData.getFierysViewData().getFiery(mIp);
		ArrayList<Integer> jobIndexes = new ArrayList<Integer>();
		ArrayList<JobState> jobStates = new ArrayList<JobState>();
    	for (int i = 0; i < checkedItems.size(); i++) {
    		if(checkedItems.valueAt(i)) {
    			jobIndexes.add(getJobIndex(checkedItems.keyAt(i)));
    			jobStates.add(getJobState(checkedItems.keyAt(i)));
    		}
    	}
    	fiery.requestJobAction(jobIndexes, jobAction, jobStates, JobSort.JOB_SORT_TIME);
    	
    	// The analytics screen name is picked from the tab type.
    	AnalyticsView av = this.getAnalyticView();

    	//for analytics
		FieryAnalytics.getInstance().jobAction(jobAction, av, fiery.getDeviceName());
	}
    
    /**
     * Like refreshList, but leaves the empty slate as it is.
     */
    public void didReceiveJobs() {
        setJobList();
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Maps an adapter position to its index in mJobDetailsList; under a filter the two differ. An
     * out-of-range position is returned unchanged, and an entry not found gives -1.
     */
    private int getListIndex(int position) 
    {
    	int listIndex = position;
    	if(mJobDetailsList.size() > position && mAdapter.getCount() > position) {
    		HashMap<String, String> item = (HashMap<String, String>) mAdapter.getItem(position);
    		listIndex = mJobDetailsList.indexOf(item);
    	}
    	return listIndex;
    }
    
    /**
     * Held and printed tabs hold one state, so the state is fixed. Otherwise the block containing
     * the list index is found: with counts [2, 3] and list index 3, the running end is 2 and then
     * 5, and 5 > 3 picks the second state.
     */
    private JobState getJobState(int pos) {
        JobState jobState = JobState.JOB_STATE_HELD;
    	if (mJobsTabType.equals(JobsTabType.JOBS_TAB_HELD))
			jobState = JobState.JOB_STATE_HELD;
		else if (mJobsTabType.equals(JobsTabType.JOBS_TAB_PRINTED))
    		jobState = JobState.JOB_STATE_PRINTED;
		else {
			int listIndex = getListIndex(pos);
			int blockEnd = 0;
			for (int i = 0; i < mJobStates.size(); i++) {
				if ((blockEnd += mJobStatesCount.get(i)) > listIndex) {
					jobState = mJobStates.get(i);
					break;
				}
			}
		}
        
    	return jobState;
    }
    
    /**
     * Subtracts the start of the job's block: with counts [2, 3], list index 3 lies in the second
     * block, which starts at 2, so the job index is 1.
     */
    private int getJobIndex(int pos) {
    	int jobIndex = getListIndex(pos);
    	
    	if (!mJobsTabType.equals(JobsTabType.JOBS_TAB_HELD) && !mJobsTabType.equals(JobsTabType.JOBS_TAB_PRINTED)) {
    		int oldJobIndex = 0;
			int newJobIndex = 0;
			for (int i = 0; i < mJobStates.size(); i++) {
				newJobIndex = oldJobIndex + mJobStatesCount.get(i);
				if(jobIndex < newJobIndex) {
					jobIndex -= oldJobIndex;
					return jobIndex;
				}
				oldJobIndex = newJobIndex;
			}
    	}
    	
    	return jobIndex;
    }
    
    /**
     * Reverse of getJobIndex: adds the sizes of the blocks before jobState. With counts [2, 3],
     * job 1 of the second state gives 2 + 1 = 3; a state not in this tab gives the total job
     * count.
     */
    private int getListIndex(int jobIndex, JobState jobState) {
    	int listIndex = jobIndex;
    	if (!mJobsTabType.equals(JobsTabType.JOBS_TAB_HELD) && !mJobsTabType.equals(JobsTabType.JOBS_TAB_PRINTED)) {
    		int oldListIndex = 0, index = 0;
			while(index < mJobStates.size()) {
				if (jobState == mJobStates.get(index)) {
					listIndex += oldListIndex;
					return listIndex;
				}
				oldListIndex += mJobStatesCount.get(index);
				index++;
			}
			// state not in this tab: point past all jobs
			listIndex = oldListIndex;
    	}
    	return listIndex;
    }
    
    /**
     * Inserts a new job map at listIndex; a job with no title gets a placeholder title.
     */
    private void addJobToList(int jobIndex, JobState jobState, int listIndex) {
    	Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
    	String jobTitle = fiery.getJobTitle(jobIndex, jobState, JobSort.JOB_SORT_TIME);
    	if (jobTitle == null) {
    		jobTitle = "JOB_TITLE";// placeholder title when none is available
    	}
    	
    	// ArrayList.add accepts an index up to the current size, which this check keeps.
    	if (jobTitle != null && listIndex <= mJobDetailsList.size()) {
    		HashMap<String,String> jobDetails = new HashMap<String,String>(m_JobHashMapCapacity);
    		fillJobDetails(jobDetails, m_jobUniqueIndex++, jobState, jobTitle);
    		
    		//add new job to the mJobDetailsList
    		mJobDetailsList.add(listIndex, jobDetails);
    		// In search mode a new filtered adapter is built and swapped in when filtering
    		// completes.
    		if(mSearchQuery != null) resetFilterAdapter();
    		else {
    			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    			jobsCountChanged(mAdapter.getCount());
    		}
    	}
    }
    
    /**
     * Handles a job added at jobIndex within jobState: shifts the open settings dialog's index,
     * inserts the row, shifts the checked positions and bumps the state's count.
     */
    public void addJob(int jobIndex, JobState jobState) {
    	// get current job details dialog
    	JobSettingsDailogFragment jobSettings = (JobSettingsDailogFragment)getFragmentManager().findFragmentByTag("jobSettingDialog");
    	
    	// if the job details displayed is of this job, update the mJobIndex
    	if((jobSettings != null) && (jobSettings.getDialog() != null) && 
    			(jobSettings.mJobState == jobState) && (jobSettings.mJobIndex >= jobIndex))
    		jobSettings.mJobIndex ++;
    	
    	// Computed with the counts from before this job is counted, which places it at jobIndex
    	// inside its block.
    	int listIndex = getListIndex(jobIndex, jobState);
    	//store checked items
        SparseBooleanArray checkedClone = null;
    	// Checked positions are rebuilt only while an action mode is active; otherwise
    	// checkedClone stays null and setActionModeItemsAndMenu does nothing.
    	if(mActionmode != null) {
    		SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
    		checkedClone = new SparseBooleanArray(checkedItems.size());
    		
    		// Update ListIndexes of the checked items
    		for (int i = 0; i < checkedItems.size(); i++) {
				if(checkedItems.valueAt(i)) {
					// Positions of a filtered list are taken as indexes in mJobDetailsList, as
					// listIndex is.
					int key = getListIndex(checkedItems.keyAt(i));
					// Checked rows above the insertion keep their index and rows at or below it
					// move down by one; checked {1, 3} with an insertion at 2 becomes {1: true, 3:
					// false, 4: true}, the false entry unchecking the old row.
					if (listIndex > key) 
						checkedClone.put(key, true);
					else {
						if (!checkedClone.get(key)) 
							checkedClone.put(key, false);
						checkedClone.put(key+1, true);
					}
				}
			}
    	}
    	
    	//Add job to list, mJobDetailsList
		addJobToList(jobIndex, jobState, listIndex);
		
		//Update mJobStatesCount
		if(mJobStates != null) {
			// Counted only after the row is inserted, matching the order used for listIndex above.
			int index = mJobStates.indexOf(jobState);
			mJobStatesCount.set(index, mJobStatesCount.get(index) + 1);
		}
		
		// During a search the list view's positions belong to the old adapter, so the selection is
		// parked for onFilterComplete instead.
		if(mSearchQuery == null) 
			setActionModeItemsAndMenu(checkedClone, true);
		else
			mFilteredSelectedJobs = checkedClone;

    }
    
    /**
     * Indexes beyond the list are ignored.
     */
    private void deleteJobFromList(int listIndex) {
    	if (listIndex < mJobDetailsList.size()) {
    		mJobDetailsList.remove(listIndex);
    		if(mSearchQuery != null) resetFilterAdapter();
    		else {
		    	((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		    	jobsCountChanged(mAdapter.getCount());
    		}
    	}
    }
    
    /**
     * Handles a job removed from jobState: dismisses or reindexes the open settings dialog,
     * removes the row, shifts the checked positions and lowers the state's count.
     */
    public void deleteJob(int jobIndex, JobState jobState) {
    	// get current job details dialog
		JobSettingsDailogFragment jobSettings = (JobSettingsDailogFragment)getFragmentManager().findFragmentByTag("jobSettingDialog");
		
		// if the job details displayed is of this job, dismiss it or update its mJobIndex
    	if((jobSettings != null) && (jobSettings.getDialog() != null) && 
    			(jobSettings.mJobState == jobState))
    		if(jobSettings.mJobIndex == jobIndex)
    			jobSettings.dismiss(); // dismiss the job detail dialog box
    		else if(jobSettings.mJobIndex > jobIndex)
    				jobSettings.mJobIndex --; // Update job details' dialog box's job index
    		
    	// Computed before the count is lowered, so it still points at the removed job's row.
    	int listIndex = getListIndex(jobIndex, jobState);

    	//store checked items
        SparseBooleanArray checkedClone = null;
    	if(mActionmode != null) {
    		SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
    		checkedClone = new SparseBooleanArray(checkedItems.size());
    		
    		// Update ListIndexes of the checked items
    		for (int i = 0; i < checkedItems.size(); i++) {
				if(checkedItems.valueAt(i)) {
					// As in addJob, a filtered position is taken as its index in mJobDetailsList.
					int key = getListIndex(checkedItems.keyAt(i));
					// Rows above the deletion keep their index and rows below move up by one;
					// checked {1, 2, 4} with a deletion at 2 becomes {1: true, 2: false, 3: true,
					// 4: false}.
					if (listIndex > key)
						checkedClone.put(key, true);
					else {
						if (!checkedClone.get(key))
							checkedClone.put(key, false);
						
						// The deleted row itself is not carried over, so it drops out of the
						// selection.
						if (listIndex != key) {
							int newKey = key - 1;
							if(newKey >= 0) checkedClone.put(newKey, true);
						}
					}
				}
			}
    	}
    	
    	//delete job from list, mJobDetailsList
		deleteJobFromList(listIndex);
		
		//Update mJobStatesCount
		if(mJobStates != null) {
			// Lowered after the row is removed, mirroring addJob.
			int index = mJobStates.indexOf(jobState);
			mJobStatesCount.set(index, mJobStatesCount.get(index) - 1);
		}
		
		if(mSearchQuery == null) 
			setActionModeItemsAndMenu(checkedClone, true);
		else
			mFilteredSelectedJobs = checkedClone;
    }
    
    /**
     * Refreshes a row's title in place; if the open settings dialog shows this job and cannot
     * update itself, it is closed and reopened.
     */
    private void updateJobInList(int jobIndex, JobState jobState, int listIndex) {
    	String jobTitle = FierysViewData.getFierysViewData().getFiery(mIp).getJobTitle(jobIndex, jobState, JobSort.JOB_SORT_TIME);
    	if (jobTitle == null) {
    		return;
    	}
    	
    	if (jobTitle != null && listIndex < mJobDetailsList.size()) {
    		JobSettingsDailogFragment jobSettings = (JobSettingsDailogFragment)getFragmentManager().findFragmentByTag("jobSettingDialog");
        	
        	if((jobSettings != null) && (jobSettings.getDialog() != null) && 
        			(jobSettings.mJobState == jobState) && (jobSettings.mJobIndex == jobIndex) 
        			&& (jobSettings.updateJobProperties() == false)) {
        		jobSettings.dismiss(); // dismiss the job detail dialog box
        		openJobSettings(jobIndex, jobState);
        	}
    		
    		HashMap<String,String> jobDetails =  mJobDetailsList.get(listIndex);
    		// The existing unique index is reused, so the row keeps its identity for indexOf
    		// lookups.
    		fillJobDetails(jobDetails, Long.parseLong(jobDetails.get(JOB_UNIQUE_INDEX)), jobState, jobTitle);
    		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    	}
    }
    
    /**
     * After an update the menu is recomputed only if the changed job is among the checked rows,
     * since its state, error or preview may have changed.
     */
    public void updateJob(int jobIndex, JobState jobState) {
    	int listIndex = getListIndex(jobIndex, jobState);
    	updateJobInList(jobIndex, jobState, listIndex);
    	if (mActionmode != null) {
			boolean updatedJobChecked = false;
			SparseBooleanArray checkedClone = getListView().getCheckedItemPositions().clone();
			for (int i = 0; i < checkedClone.size(); i++) {
				if (checkedClone.valueAt(i)) {
					JobState checkedJobState = getJobState(checkedClone.keyAt(i));
					int checkedJobIndex = getJobIndex(checkedClone.keyAt(i));					
					if (checkedJobState.equals(jobState) && jobIndex == checkedJobIndex) {
						updatedJobChecked = true;
						break;
					}
				}
			}
			if (updatedJobChecked)
				setActionModeItemsAndMenu(checkedClone, false);
    	}
    }
    
    public void updatePresets() {
    	JobSettingsDailogFragment jobSettings = (JobSettingsDailogFragment) getFragmentManager().findFragmentByTag("jobSettingDialog");
		
    	if((jobSettings != null) && (jobSettings.getDialog() != null))
    		jobSettings.updatePresets();
    }
    
    /**
     * A null query restores the full list with a new adapter; otherwise the current adapter
     * filters and reports back to onFilterComplete.
     */
    public void filter(String s) {
    	mSearchQuery = s;
    	if (s == null) setAdapter();
    	else mAdapter.getFilter().filter(s, this);
    }

    /**
     * Builds a new adapter over the full list, applies any current query, then updates the empty
     * slate; before onCreateView the slate update does nothing.
     */
    private void setAdapter() 
    {
		//Set up the adapter
        mAdapter = new JobListAdapter(mIp, mJobsTabType, mJobStates, mJobStatesCount,
                this.getActivity(), mJobDetailsList,
                R.layout.jobs_fragment_row, mAdapterColumnList, mAdapterValueList);

        if(mSearchQuery != null) {
			mAdapter.getFilter().filter(mSearchQuery, this);
        }

        setListAdapter(mAdapter);
        jobsCountChanged(mAdapter.getCount());
	}
	
	/**
	 * Builds a fresh adapter after a search-mode change; it is not shown until onFilterComplete
	 * swaps it in.
	 */
	private void resetFilterAdapter() {
		mFilterAdapter = new JobListAdapter(mIp, mJobsTabType, mJobStates, mJobStatesCount,
                this.getActivity(), mJobDetailsList,
                R.layout.jobs_fragment_row, mAdapterColumnList, mAdapterValueList);
	
        if(mSearchQuery != null) {
        	mFilterAdapter.getFilter().filter(mSearchQuery, this);
        }
	}
	
    /**
     * Clears the list and refills it block by block in mJobStates order, which sets up the layout
     * the index mapping relies on.
     */
    private void setJobList() {
    	mJobDetailsList.clear();
    	
        // Fill Job Details in the List for all job states
        for (int index = 0; index < mJobStates.size(); index++)
        	fillJobs(mJobStates.get(index));
    }
    
    /**
     * Sets the state's count to the number of titles and appends one map per title; with no Fiery
     * or no titles it returns before touching the count.
     */
    private void fillJobs(JobState jobState) {
    	Fiery fiery  = FierysViewData.getFierysViewData().getFiery(mIp);
		List<String> jobs = (fiery != null) ? fiery.getJobTitles(jobState, JobSort.JOB_SORT_TIME) : null;
		if(jobs == null) return;
        int numberOfJobsInThisState = jobs.size();

        mJobStatesCount.set(mJobStates.indexOf(jobState), numberOfJobsInThisState);
        
        mJobDetailsList.ensureCapacity(numberOfJobsInThisState);
        for (int index = 0; index < numberOfJobsInThisState; index++) {
        	HashMap<String,String> jobDetails = new HashMap<String,String>(m_JobHashMapCapacity);
        	fillJobDetails(jobDetails, m_jobUniqueIndex++, jobState, jobs.get(index));
        	mJobDetailsList.add(jobDetails);
        }
    }
    
    /**
     * Shows the empty slate when the count is zero; does nothing until the fragment has a view.
     */
    private void jobsCountChanged(int jobsCount) {
    	View v = getView();
    	if (v != null) {
    		LinearLayout noJobs = (LinearLayout) v.findViewById(R.id.noJobsLayout);
    		noJobs.setVisibility( jobsCount == 0 ? View.VISIBLE : View.INVISIBLE);
    	}
    }
    
    private void fillJobDetails(HashMap<String,String> jobDetails, long uniqueIndex, JobState jobState, String jobTitle) {
    	jobDetails.put(JOB_UNIQUE_INDEX, String.valueOf(uniqueIndex));
		jobDetails.put("JOB_TITLE", jobTitle);
    }

	/**
	 * The "jobSettingDialog" tag is what every other method uses to find this dialog again.
	 */
	private void openJobSettings(int jobIndex, JobState jobState) {
		JobSettingsDailogFragment alert = new JobSettingsDailogFragment();
    	Bundle data = new Bundle();
    	data.putString("ip", mIp);
    	data.putInt("jobindex", jobIndex);
		data.putString("jobstate", jobState.name());
		alert.setArguments(data);
		alert.show(getFragmentManager(), "jobSettingDialog");
	}
	
	
	@Override
	public void onFilterComplete(int count) {
		// A pending adapter from resetFilterAdapter replaces the current one; a plain filter call
		// leaves the current adapter in place.
		if(mFilterAdapter != null) {
			mAdapter = mFilterAdapter;
			setListAdapter(mAdapter);
			mFilterAdapter = null;
		}
		
    	// The result count view lives in the activity layout, so it may be absent, which is
    	// checked before use.
    	TextView resultsView = (TextView) getActivity().findViewById(R.id.serachResults);
    	if (resultsView != null) {
	    	if(count > 0) {
	    		String message = String.format(getString(R.string.search_results), count);
	    		resultsView.setText(message);
	    		resultsView.setVisibility(View.VISIBLE);
	    	} else 
	    		resultsView.setVisibility(View.GONE);
    	}
		jobsCountChanged(count);
		
		View v = getView();
		if (v != null) {
			TextView tb = (TextView)v.findViewById(R.id.noJobsText);
			// The empty text is replaced with a search message that includes the query.
			tb.setText(String.format(getActivity().getString(R.string.no_search_results), mSearchQuery));
		}
		
		// Selection parked by addJob or deleteJob during a search, by index in mJobDetailsList,
		// applied now to the positions of the new adapter.
		if(mFilteredSelectedJobs != null) {
			// Parked selection is mapped onto the new adapter: each position is checked when its
			// index in mJobDetailsList was parked as true.
			SparseBooleanArray selectedJobs = new SparseBooleanArray();
			for (int pos = 0; pos < mAdapter.getCount(); pos++)
				if (mFilteredSelectedJobs.get(getListIndex(pos))) selectedJobs.put(pos, true);
			setActionModeItemsAndMenu(selectedJobs, true);
			mFilteredSelectedJobs = null;
		}
		
		// The menu is recomputed for the current selection, because the visible rows may have
		// changed.
		if(mActionmode != null) {
			SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
			setActionModeItemsAndMenu(checkedItems, false);
		}
	}
	
	/**
	 * Maps each tab to its analytics screen; used both for screen tracking and for job action
	 * events.
	 */
	private AnalyticsView getAnalyticView() {
		AnalyticsView av = null;
		switch(mJobsTabType) {
		case JOBS_TAB_PRINTQ:
			av = AnalyticsView.ViewPrintQueueJobsTable;
			break;
		case JOBS_TAB_PROCESSQ:
			av = AnalyticsView.ViewProcessQueueJobsTable;
			break;
		case JOBS_TAB_HELD:
			av = AnalyticsView.ViewHeldJobsTable;
			break;
		case JOBS_TAB_PRINTED:
			av = AnalyticsView.ViewPrintedJobsTable;
			break;
		case JOBS_TAB_ALL:
			av = AnalyticsView.ViewJobsSearch;
			break;
		}
		return av;
	}
	
	public void viewSelected() {
		AnalyticsView av = this.getAnalyticView();
		FieryAnalytics.getInstance().startScreen(av);
	}
	
	/**
	 * Closes the settings dialog only if it is found and still has a dialog.
	 */
	public void closeJobSettings() {
		JobSettingsDailogFragment jobSettings = (JobSettingsDailogFragment)getFragmentManager().findFragmentByTag("jobSettingDialog");
		
    	if((jobSettings != null) && (jobSettings.getDialog() != null)) {
    		jobSettings.dismiss(); // dismiss the job detail dialog box
    	}
	}

	/**
	 * Clears the guard so a later tap can show a job error dialog again.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		jobErrorDialogOpen = false;
	}
}
