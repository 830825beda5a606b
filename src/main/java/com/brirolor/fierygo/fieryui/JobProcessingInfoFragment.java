/*
 * Shows the processing side of one server: the count of jobs waiting to rip in an animated text
 * switcher, plus the name, user, page progress and estimated time of the job being ripped. The
 * server comes from the "ip" extra read in onCreate, and switchIP can change it. updateView, run
 * when the view is created and on every resume, redraws from the server's current data;
 * updateQueueCount can also be called alone with an animation name. There is no error or warning
 * panel here, only job progress.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface;

import java.util.HashMap;

public class JobProcessingInfoFragment extends Fragment implements
		ViewSwitcher.ViewFactory {

	/**
	 * Last count shown, compared against so that animated updates run only when the count changes.
	 */
	int mProcessQCount = 0;

	TextSwitcher mProcessingTextSwitcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIp = getActivity().getIntent().getStringExtra("ip");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.job_processinginfo_fragment,
				container, false);

		mProcessingTextSwitcher = (TextSwitcher) view
				.findViewById(R.id.processingTextSwitcher);
		// setFactory makes the switcher call makeView for each of the two TextViews it alternates
		// between.
		mProcessingTextSwitcher.setFactory(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fills the view on first display, before the resume refresh.
		updateView();
	}

	@Override
	public View makeView() {
		TextView t = new TextView(getActivity());
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		t.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		t.setTextColor(Color.WHITE);
		return t;
	}

	private String mIp;

	public void switchIP(String ip) {
		mIp = ip;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateView();
	}

	public void updateView() {
		updateQueueCount(null);

		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

		HashMap<String, String> jobAttrs = fiery.getJobRipProgress();

		// Null rip progress means nothing is being processed: name shows idle, details are hidden
		// and the user line shows the empty-queue message.
		if (jobAttrs != null) {
			updateProcessProgressView(jobAttrs);
		} else {
			TextView t = ((TextView) getView().findViewById(
					R.id.processingJobName));
			t.setText(R.string.idle);

			getView().findViewById(R.id.processingSubArea).setVisibility(
					View.INVISIBLE);
			t = ((TextView) getView().findViewById(
					R.id.processingUserNameText));
			t.setText(R.string.no_jobs_processq);
		}
	}

	public void updateQueueCount(String animation) {

		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		// getFiery(mIp) must return a server here, since its result is used without a check.
		int total = fiery
				.getJobCount(FieryUIInterface.JobState.JOB_STATE_WAITING_TO_RIP);

		if (animation != null) {
			// Animates only when the total changed from the last shown; "%02d" then shows 5 as
			// "05".
			if (mProcessQCount != total) {
				mProcessQCount = total;
				FierysViewData.setViewSwitcherAnimation(
						mProcessingTextSwitcher, getActivity(), animation);
				mProcessingTextSwitcher.setText(String
						.format("%02d", mProcessQCount));
			}
		} else {
			// Without an animation the count is stored and shown at once, even when unchanged.
			mProcessQCount = total;
			mProcessingTextSwitcher.setCurrentText(String.format("%02d",
					mProcessQCount));
		}
	}

	public void updateProcessProgressView(HashMap<String, String> jobAttrs) {

		ProgressBar processingProgressBar = (ProgressBar) getView()
				.findViewById(R.id.processingProgressBar);
		TextView processingPagesText = (TextView) getView().findViewById(
				R.id.processingPagesText);

		TextView estProcessTimetext = (TextView) getView().findViewById(
				R.id.estProcessTimetext);

		View subArea = getView().findViewById(R.id.processingSubArea);

		TextView jobNameText = (TextView) getView().findViewById(R.id.processingJobName);
		// Fields are reset to idle and hidden first so missing attributes do not keep the previous
		// job's values.
		jobNameText.setText(R.string.idle);
		TextView processProgressText = (TextView) getView().findViewById(
				R.id.processProgressText);

		TextView processingUserNameText = (TextView) getView().findViewById(
				R.id.processingUserNameText);
		subArea.setVisibility(View.INVISIBLE);

		String title = jobAttrs.get("title");
		if (title != null) {

			jobNameText.setText(title);
			// Page figures are filled only when "current" is present; "progress" and "total" are
			// then parsed as ints and throw NumberFormatException if absent or not numeric.
			if (jobAttrs.get("current") != null) {

				if (subArea.getVisibility() == View.INVISIBLE) {
					subArea.setVisibility(View.VISIBLE);
				}
				int progLevel = Integer.parseInt(jobAttrs.get("progress"));
				// Progress is kept at least 1: "0" displays as "1%" with the bar at 1.
				if (progLevel < 1)
					progLevel = 1;
				processProgressText.setText(String.format("%d", progLevel)
						+ "%");
				processingProgressBar.setProgress(progLevel);
				processingPagesText.setText(String.format(getActivity()
						.getString(R.string.page_x_of_y),
						jobAttrs.get("current"),
						Integer.parseInt(jobAttrs.get("total"))));

				String time = jobAttrs.get("estimate time");
				estProcessTimetext.setText(FierysViewData.getFierysViewData().getEstimationTime(time));
			}
			Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
			// The user name is looked up by the id of the job being ripped rather than taken from
			// jobAttrs.
			String userName = fiery
					.getJobUsername(fiery.getRippingJobId());
			if (userName != null) {
				processingUserNameText.setText(String.format(getActivity()
						.getString(R.string.user_s), userName));
			} else {
				processingUserNameText.setText("");
			}
		} else {
			// Without a title every field is cleared and the bar goes to 0.
			jobNameText.setText(R.string.idle);
			subArea.setVisibility(View.INVISIBLE);
			processingUserNameText.setText(R.string.no_jobs_processq);
			processingPagesText.setText("");
			processProgressText.setText("");
			processingProgressBar.setProgress(0);
			estProcessTimetext.setText("");
		}
	}
}
