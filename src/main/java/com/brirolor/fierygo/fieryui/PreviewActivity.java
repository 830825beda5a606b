/*
 * Loads a job's preview pages one request at a time and hands each arriving page to the fragment
 * showing it. onCreate looks up the job id, title and page count from the server's Fiery and
 * builds the pager and a device-down receiver. onResume makes this activity the shared data's UI
 * interface, registers the receiver and starts the request chain, and each matching
 * didReceiveJobPreview advances mNextPage and requests the following page until all mTotalPages
 * have arrived. onPause undoes both registrations; mNextPage survives it, so the chain picks up
 * from there on the next onResume.
 */
package com.brirolor.fierygo.fieryui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryJobsUIInterface;
import com.brirolor.fierygo.fiery.FieryUIInterface;

import java.util.HashMap;

/**
 * Pages through the preview of one job, opened from the job settings dialog with the extras "ip",
 * "jobIndex" and "jobState" under request code 5. Pages are requested one at a time and each one
 * is handed to its PreviewFragment when it arrives. Print and delete return the result codes 7 and
 * 6, and a lost network or server returns 3 or 4, as in the other screens.
 */
public class PreviewActivity extends Activity implements FieryJobsUIInterface, WifiDownInterface, FieryDownInterface {

	String mIp;
	int mJobIndex;
	FieryUIInterface.JobState mJobState;
	String mJobId;
	int mTotalPages;
	/**
	 * Index of the first page not received yet; it only moves forward in didReceiveJobPreview.
	 */
	int mNextPage = 0;
	ViewPager mViewPager;
	BroadcastReceiver mMessageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		Intent intent = getIntent();
		mIp = intent.getStringExtra("ip");
		mJobIndex = intent.getIntExtra("jobIndex", -1);
		mJobState = (FieryUIInterface.JobState) intent.getSerializableExtra("jobState");

		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		// The index is resolved under the time sort, the same sort every request below passes
		// along with mJobIndex.
		mJobId = fiery.getJobIdAtIndex(mJobIndex, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
		mTotalPages = fiery.getJobPages(mJobId);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(fiery.getJobTitle(mJobId));

		mViewPager = (ViewPager) findViewById(R.id.previewPager);
		mViewPager.setAdapter(new SectionsPagerAdapter(getFragmentManager(), mIp, mJobIndex, mJobState,
				getResources().getConfiguration().orientation, mTotalPages));

		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a DeviceDown for this screen's server closes it; calling equals on mIp
				// keeps a notification without an ip from matching.
				HashMap<String, Object> notification = (HashMap<String, Object>) intent.getSerializableExtra("DEVICE_NOTIFICATION");
				if (mIp.equals(notification.get("ip")) && "DeviceDown".equals(notification.get("status"))) {
					fieryDown();
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_print:
				// Print and delete name the job by index, state and sort, not by mJobId.
				fiery.requestJobAction(mJobIndex, FieryUIInterface.JobAction.JOB_ACTION_PRINT, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
				setResult(FierysViewData.ACTIVITY_RESULT_CODE_PREVIEW_ON_JOB_PRINTED);
				finish();
				return true;
			case R.id.action_delete:
				fiery.requestJobAction(mJobIndex, FieryUIInterface.JobAction.JOB_ACTION_DELETE, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
				setResult(FierysViewData.ACTIVITY_RESULT_CODE_PREVIEW_ON_JOB_DELETED);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FierysViewData.getFierysViewData().setFieryUIInterface(this);
		LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("DEVICE_NOTIFICATION"));
		requestNextPage();
	}

	@Override
	public void onPause() {
		super.onPause();
		FierysViewData.getFierysViewData().setFieryUIInterface(null);
		LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Asks for the next page that is not here yet, unless a page request is still on its way.
	 */
	private void requestNextPage() {
		FierysViewData fierysViewData = FierysViewData.getFierysViewData();
		// Stops when all pages are in, and also while the shared data reports any preview request
		// still open; with mTotalPages 0 nothing is ever requested.
		if (mNextPage >= mTotalPages || fierysViewData.isJobPreviewRequestInProgress()) {
			return;
		}
		fierysViewData.requestJobPreview(mIp, mJobIndex, mNextPage, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME, mJobId);
	}

	@Override
	public boolean didReceiveJobs(String ip) {
		// Job list updates are not handled on this screen.
		return false;
	}

	/**
	 * The arguments arrive as ip, job index, page index and the path the page was saved to.
	 */
	@Override
	public boolean didReceiveJobPreview(String ip, int jobIndex, int pageIndex, String filePath) {
		// Answers for another server or job are not handled here and return false.
		if (!mIp.equals(ip) || jobIndex != mJobIndex) {
			return false;
		}
		int item = pageIndex;
		// In landscape each pager item shows two pages, so pages 4 and 5 both map to item 2.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			item = pageIndex / 2;
		}
		// The tag form android:switcher:<pager id>:<item> finds the fragment the pager made for
		// that item; an item not created yet yields null and the page is not passed on here.
		PreviewFragment previewFragment = (PreviewFragment) getFragmentManager().findFragmentByTag(
				"android:switcher:" + mViewPager.getId() + ":" + item);
		if (previewFragment != null) {
			previewFragment.setjobImage(pageIndex);
		}
		// The next page follows the one that arrived, e.g. page 3 sets it to 4, and the chain
		// continues at once.
		mNextPage = pageIndex + 1;
		requestNextPage();
		return true;
	}

	@Override
	public void onTrimMemory(int level) {
		// Forwards memory trimming to the shared data.
		FierysViewData.getFierysViewData().onTrimMemory(level);
	}

	@Override
	public boolean wifiDown() {
		setResult(FierysViewData.ACTIVITY_RESULT_CODE_WIFIDOWN);
		finish();
		return false;
	}

	@Override
	public void fieryDown() {
		setResult(FierysViewData.ACTIVITY_RESULT_CODE_FIERYDOWN);
		finish();
	}
}
