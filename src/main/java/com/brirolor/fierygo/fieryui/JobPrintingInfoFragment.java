/*
 * Shows the print side of one server: the count of jobs waiting to print in an animated text
 * switcher, the printing job's name, user and progress, and a panel that swaps to an error or
 * warning display based on the device message. The server comes from the "ip" extra read in
 * onCreate, and switchIP can change it. updateView, run when the view is created and on every
 * resume, redraws everything from the server's current data, while updateQueueCount and
 * updateFieryStatus can also be called alone. Every update looks views up through getView, so
 * these methods need the fragment's view to exist.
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

public class JobPrintingInfoFragment extends Fragment implements
		ViewSwitcher.ViewFactory {

	/**
	 * Last count shown, compared against so that animated updates run only when the count changes.
	 */
	int mPrintQCount = 0;

	TextSwitcher mPrintingTextSwitcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken from the hosting activity's intent, so the fragment follows whichever server that
		// activity was started for.
		mIp = getActivity().getIntent().getStringExtra("ip");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.job_printinginfo_fragment,
				container, false);

		mPrintingTextSwitcher = (TextSwitcher) view
				.findViewById(R.id.printingTextSwitcher);
		// setFactory makes the switcher call makeView for each of the two TextViews it alternates
		// between.
		mPrintingTextSwitcher.setFactory(this);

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
		// Each switcher child is white 18dp text centred in a view filling the switcher.
		TextView t = new TextView(getActivity());
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		t.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		t.setTextColor(Color.WHITE);
		return t;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateView();
	}

	private String mIp;

	public void switchIP(String ip) {
		mIp = ip;
	}

	public void updateView() {
		// A null animation sets the count without a transition.
		updateQueueCount(null);
		updateFieryStatus();

		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		HashMap<String, String> jobAttrs = fiery.getJobPrintProgress();

		// Null progress means no job is printing: the name shows idle, the details are hidden and
		// the user line shows the empty-queue message.
		if (jobAttrs != null) {
			updatePrintProgressView(jobAttrs);
		} else {
			TextView t = ((TextView) getView().findViewById(R.id.printingJobName));
			t.setText(R.string.idle);

			getView().findViewById(R.id.printingSubArea).setVisibility(
					View.INVISIBLE);
			
			t = ((TextView) getView().findViewById(R.id.printingUserNameText));
			t.setText(R.string.no_jobs_printq);
		}
	}

	public void updateQueueCount(String animation) {
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

		if (fiery != null) {
			int total = fiery
					.getJobCount(FieryUIInterface.JobState.JOB_STATE_WAITING_TO_PRINT);

			// With an animation, the switcher changes only when the total differs from the last
			// shown: 3 to 4 animates, 4 to 4 does nothing.
			if (animation != null) {
				if (mPrintQCount != total) {
					mPrintQCount = total;
					FierysViewData.setViewSwitcherAnimation(
							mPrintingTextSwitcher, getActivity(), animation);
					// "%02d" pads to at least two digits: 7 shows as "07", 120 as "120".
					mPrintingTextSwitcher.setText(String.format("%02d",
							mPrintQCount));
				}
			} else {
				// Without an animation the count is stored and shown at once, even when unchanged.
				mPrintQCount = total;
				mPrintingTextSwitcher.setCurrentText(String.format("%02d",
						mPrintQCount));
			}
		}
	}

	public void updateFieryStatus() {
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		if (fiery != null) {
			HashMap<String, String> deviceMessage = fiery
					.getCurrentDeviceMessage();
			String status = deviceMessage.get("status");
			// While printing, the printing area stays unless the status is DeviceError with a
			// message id not containing DISKSPACE_LOW, so low disk space keeps progress visible.
			// When not printing, errors and warnings each get the error panel with their own
			// header and colour, and any other status shows the printing area.
			if (fiery.isJobPrinting()) {
				if (!status.equals("DeviceError")
						|| (deviceMessage.get("messageid")
								.matches("(?i:.*DISKSPACE_LOW.*)"))) {
					updatePrintingArea(true);
				} else {
					updateErrorArea(getString(R.string.error),
							deviceMessage.get("message"),
							false);
				}
			} else {
				if (status.equals("DeviceError")) {
					updateErrorArea(getString(R.string.error),
							deviceMessage.get("message"),
							false);
				} else if (status.equals("DeviceWarning")) {
					updateErrorArea(getString(R.string.warning),
							deviceMessage.get("message"),
							true);
				} else {
					updatePrintingArea(true);
				}
			}
		}
	}

	/**
	 * The printing and error layouts are always set to opposite visibility, and the background is
	 * reset to transparent on every call.
	 */
	private void updatePrintingArea(boolean vis) {
		View v = getView().findViewById(R.id.printingInfoLayout);
		v.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
		v = getView().findViewById(R.id.errorLayout);
		v.setVisibility(!vis ? View.VISIBLE : View.INVISIBLE);

		v = getView().findViewById(R.id.printingLinearLayout);
		v.setBackgroundColor(Color.TRANSPARENT);
	}

	private void updateErrorArea(String header, String error, boolean warning) {

		// Runs first because it clears the background; the colour set below must come after it.
		updatePrintingArea(false);

		TextView t = ((TextView) getView().findViewById(R.id.errorHeaderText));
		t.setText(header);
		t = ((TextView) getView().findViewById(R.id.errorText));
		t.setText(error);
		View v = getView().findViewById(R.id.printingLinearLayout);

		int color;
		if (warning) {
			color = this.getResources().getColor(R.color.fieryPrintingViewWarning);
		} else {
			color = this.getResources().getColor(R.color.fieryPrintingViewError);
		}
		v.setBackgroundColor(color);

	}

	public void updatePrintProgressView(HashMap<String, String> jobAttrs) {

		ProgressBar printProgressBar = (ProgressBar) getView().findViewById(
				R.id.printingProgressBar);
		TextView printCopiesText = (TextView) getView().findViewById(
				R.id.printCopiesText);

		TextView printPagesText = (TextView) getView().findViewById(
				R.id.printPagesText);

		TextView estPrintTimetext = (TextView) getView().findViewById(
				R.id.estPrintTimetext);

		View subArea = getView().findViewById(R.id.printingSubArea);

		TextView jobNameText = (TextView) getView().findViewById(R.id.printingJobName);
		// Every field is reset to idle or hidden first, so anything the attributes lack does not
		// keep the previous job's values.
		jobNameText.setText(R.string.idle);
		TextView printProgressText = (TextView) getView().findViewById(
				R.id.printProgressText);

		TextView printingUserNameText = (TextView) getView().findViewById(
				R.id.printingUserNameText);
		subArea.setVisibility(View.INVISIBLE);

		printingUserNameText.setText(R.string.no_jobs_printq);

		String title = jobAttrs.get("title");
		if (title != null) {

			// The sub area was hidden just above, so with a title this branch runs each time: it
			// sets the name and re-evaluates the status panel.
			if (subArea.getVisibility() == View.INVISIBLE) {
				jobNameText.setText(title);
				updateFieryStatus();
			}

			// Detail figures are filled only when "current" is present; "progress", "total" and
			// "total copies" are then parsed as ints and throw NumberFormatException if absent or
			// not numeric.
			if (jobAttrs.get("current") != null) {

				if (subArea.getVisibility() == View.INVISIBLE) {
					subArea.setVisibility(View.VISIBLE);
				}
				int progLevel = Integer.parseInt(jobAttrs.get("progress"));
				// Progress is kept at least 1: "0" displays as "1%" with the bar at 1.
				if (progLevel < 1)
					progLevel = 1;
				printProgressText.setText(String.format("%d", progLevel) + "%");
				printProgressBar.setProgress(progLevel);
				printPagesText.setText(String.format(getActivity().getString(
						R.string.sheet_x_of_y), jobAttrs.get("current"),
						Integer.parseInt(jobAttrs.get("total"))));
				printCopiesText.setText(String.format(getActivity().getString(
						R.string.copy_x_of_y), jobAttrs.get("current copy"),
						Integer.parseInt(jobAttrs.get("total copies"))));
				String time = jobAttrs.get("estimate time");

				estPrintTimetext.setText(FierysViewData.getFierysViewData().getEstimationTime(time));
			}

			Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
			// The user name is looked up by the currently printing job's id rather than taken from
			// jobAttrs.
			String userName = fiery
					.getJobUsername(fiery.getPrintingJobId());
			if (userName != null) {
				printingUserNameText.setText(String.format(getActivity() 
						.getString(R.string.user_s), userName));
			} else {
				printingUserNameText.setText("");
			}
		} else {
			// Without a title every field is cleared, the bar goes to 0 and the status panel is
			// re-evaluated.
			subArea.setVisibility(View.INVISIBLE);
			jobNameText.setText(R.string.idle);
			printPagesText.setText("");
			printCopiesText.setText("");
			estPrintTimetext.setText("");
			printingUserNameText.setText(R.string.no_jobs_printq);
			printProgressText.setText("");
			printProgressBar.setProgress(0);
			updateFieryStatus();
		}

	}
}
