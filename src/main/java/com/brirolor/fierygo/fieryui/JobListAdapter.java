/*
 * Binds job rows for one server, named by an IP, on top of SimpleAdapter's binding of map values
 * to views. Each row's position is mapped back to its index in the data list, then to a job state
 * and an index within that state, and the job id found for that pair fetches live attributes that
 * overwrite the row. In held and printed tabs every row has one state; in other tabs the rows form
 * consecutive groups whose states and sizes come from two parallel lists.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobSort;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobState;

import java.util.ArrayList;
import java.util.HashMap;

public class JobListAdapter extends SimpleAdapter {

	/**
	 * The same list is handed to SimpleAdapter, so a title written back here shows in later binds.
	 */
	ArrayList<HashMap<String, String>> mJobDetailsList;
	Context mContext;
	private String mIp;

	public static final String JOB_TITLE = "JOB_TITLE";

	/**
	 * jobStates and jobStatesCount are parallel: entry i's state owns the next jobStatesCount[i]
	 * rows, in list order.
	 */
	public JobListAdapter(String ip, JobsListFragment.JobsTabType jobsTabType,
			ArrayList<JobState> jobStates, ArrayList<Integer> jobStatesCount,
			Context context, ArrayList<HashMap<String, String>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);

		mJobDetailsList = data;
		mContext = context;
		mIp = ip;
		mJobsTabType = jobsTabType;
		mJobStates = jobStates;
		mJobStatesCount = jobStatesCount;
	}

	ArrayList<JobState> mJobStates = null;
	JobsListFragment.JobsTabType mJobsTabType = null;
	ArrayList<Integer> mJobStatesCount = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// let SimpleAdapter return the base view so xml takes care of all else
		View view = super.getView(position, convertView, parent);

		int jobIndex = getJobIndex(position);

		// -1 comes back when the row's map is not found in the data list; the row then keeps
		// SimpleAdapter's plain binding.
		if (jobIndex == -1) {
			return view;
		}
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		JobState targetState = getJobState(position);
		HashMap<String, String> jobAttrs = getJobAttrs(fiery, targetState,
				jobIndex);

		FierysViewData.getFierysViewData().setJobAttributesInView(view,
				targetState, jobAttrs);
		if (jobAttrs != null) { // keep the stored title in the list up to date
			int listIndex = getListIndex(position);
			try {
				HashMap<String, String> jobDetails = mJobDetailsList.get(listIndex);
				String title = jobAttrs.get("title");
				if (!jobDetails.get(JOB_TITLE).equals(title)) {
					jobDetails.put(JOB_TITLE, title);
					mJobDetailsList.set(listIndex, jobDetails);
				}

			} catch (Exception e) {
				// failure setting title, but ignore failure
			}
		}
		return view;
	}

	private HashMap<String, String> getJobAttrs(Fiery fiery,
			JobState targetState, int jobIndex) {
		String jobId = null;
		if (targetState.equals(JobState.JOB_STATE_RIPPING)) {
			jobId = fiery.getRippingJobId();
		} else if (targetState.equals(JobState.JOB_STATE_PRINTING)) {
			// Within the printing group, row 0 shows the current printing job and any later row
			// shows the paused printing job.
			if (jobIndex == 0) {
				jobId = fiery.getPrintingJobId();
			} else {
				jobId = fiery.getPausePrintingJobId();
			}

		} else {
			jobId = fiery.getJobIdAtIndex(jobIndex, targetState,
					JobSort.JOB_SORT_TIME);
		}

		HashMap<String, String> jobAttrs = null;
		if (jobId != null) {
			jobAttrs = fiery.getJobAttributes(jobId);
		}
		return jobAttrs;
	}

	private JobState getJobState(int position) {
		// each tab shows only one job state
		if (mJobsTabType.equals(JobsListFragment.JobsTabType.JOBS_TAB_HELD)) {
			return JobState.JOB_STATE_HELD;
		} else if (mJobsTabType
				.equals(JobsListFragment.JobsTabType.JOBS_TAB_PRINTED)) {
			return JobState.JOB_STATE_PRINTED;
		}

		// find the state group the list index falls into
		JobState targetState = JobState.JOB_STATE_HELD;
		// A list index past the last group falls back to the held state set above.
		int listIndex = getListIndex(position);
		int sum = 0;
		for (int i = 0; i < mJobStates.size(); i++) {
			int count = mJobStatesCount.get(i);
			sum += count;
			if (listIndex < sum) {
				targetState = mJobStates.get(i);
				break;
			}
		}

		return targetState;
	}

	private int getJobIndex(int position) {

		int listIndex = getListIndex(position);

		// held and printed tabs use the list index directly
		if (mJobsTabType.equals(JobsListFragment.JobsTabType.JOBS_TAB_HELD)
				|| mJobsTabType
						.equals(JobsListFragment.JobsTabType.JOBS_TAB_PRINTED)) {
			return listIndex;
		}

		// find starting position for job
		int sum = 0;
		// Walks cumulative group sizes: with counts [1, 2, 5] and list index 4, the sums are 1, 3,
		// 8, so 4 lands in the third group at index 4 - 3 = 1. An index past every group is
		// returned unchanged.
		for (int i = 0; i < mJobStates.size(); i++) {
			int count = mJobStatesCount.get(i);
			int newSum = sum + count;
			if (listIndex < newSum) {
				return listIndex - sum;
			}
			sum = newSum;
		}
		// shouldn't reach here
		return listIndex;
	}

	private int getListIndex(int position) {
		// get view index from position
		int listIndex = position;
		// The lookup runs only when the position is inside both the data list and the adapter's
		// count; otherwise the position itself is used.
		if (mJobDetailsList.size() > position && getCount() > position) {
			HashMap<String, String> map = (HashMap<String, String>) this
					.getItem(position);
			// indexOf compares maps by content, so two rows with equal maps both resolve to the
			// first one.
			listIndex = mJobDetailsList.indexOf(map);
		}

		return listIndex;
	}

	/**
	 * The new IP takes effect on the next getView.
	 */
	public void switchIP(String ip) {
		mIp = ip;
	}

}
