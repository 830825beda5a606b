/*
 * Shows the live state of one Fiery server, chosen by the "ip" argument, and lets the user open
 * its jobs or consumables screens or retry the connection. Each update method looks up the same
 * Fiery object through the FierysViewData singleton using mIp and writes into views found with
 * getView(), so they only work once onCreateView has returned. updateView fans out to the queue
 * counters, the consumables icon, the connection and status panel, and the print and process
 * progress panels. The progress methods call back into updateFieryStatus, which picks the panel
 * background colour and whether the printing area or the error area is shown.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobState;

import java.util.ArrayList;
import java.util.HashMap;

public class FieryDetailsFragment extends Fragment implements OnClickListener, ViewFactory {
	/**
	 * Key for looking up the Fiery in FierysViewData, and passed on as the "ip" extra to the
	 * activities this screen starts.
	 */
	String mIp;
	/**
	 * Last queue counts shown in the switchers; updateQueueCount compares against them so an
	 * animation only runs when the number really changes.
	 */
	int mPrintQCount = 0;
	int mProcessQCount = 0;
	/**
	 * Set in onAttach and used in onResume as the context for loading the server image.
	 */
	Activity mActivity = null;
	/**
	 * Both switchers get their two child TextViews from makeView.
	 */
	TextSwitcher mPrintingTextSwitcher;
	TextSwitcher mProcessingTextSwitcher;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The creator must supply an arguments bundle with "ip"; without any bundle getArguments
		// returns null and this line throws.
		mIp = this.getArguments().getString("ip");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fiery_details_fragment, container, false);
		Button button;

		button = (Button) view.findViewById(R.id.searchJobsButton);
		button.setOnClickListener(this);

		button = (Button) view.findViewById(R.id.tonerAndTrayButton);
		button.setOnClickListener(this);

		button = (Button) view.findViewById(R.id.connectButton);
		button.setOnClickListener(this);

		mPrintingTextSwitcher = (TextSwitcher) view.findViewById(R.id.printingTextSwitcher);
		// The factory has to be set before any setText or setCurrentText call, since it builds the
		// views the switcher swaps between.
		mPrintingTextSwitcher.setFactory(this);

		mProcessingTextSwitcher = (TextSwitcher) view.findViewById(R.id.processingTextSwitcher);
		mProcessingTextSwitcher.setFactory(this);

		// Hide the page control space when only one fiery is connected
		if (FierysViewData.getFierysViewData().getConnectedFierys().size() == 1) {
			Space space = (Space) view.findViewById(R.id.pageControlSpace);
			space.setVisibility(View.GONE);
		}

		return view;
	}
	/**
	 * Gets called immediately after onCreateView has returned, but before any
	 * saved state has been restored in to the view.
	 *
	 * @param view
	 *            The View returned by onCreateView
	 * @param savedInstanceState
	 *            this is saved object.
	 */

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Filling the screen is done here rather than in onCreateView because every update method
		// reads views through getView(), which is only non-null after onCreateView has returned.
		updateView();
	}

	/**
	 * Load the fiery image when resumed.
	 *
	 */
	public void onResume() {
		super.onResume();
		// The image is reloaded on every resume because onStop clears it.
		FierysViewData.setImageWithExceptionHandling(mActivity, ((ImageView) getView().findViewById(R.id.details_fieryImage)),  FierysViewData.getFierysViewData().getFieryImagePath(mIp, true), false);
	}

	/**
	 * Release the fiery image when the fragment stops.
	 *
	 */

	public void onStop() {
		super.onStop();
		((ImageView) getView().findViewById(R.id.details_fieryImage)).setImageURI(null);
	}

	/**
	 * Start FieryJobsActivity when click "Jobs" button to manager fiery jobs
	 *
	 */

	public void onJobs() {
		Intent intent = new Intent(this.getActivity(), FieryJobsActivity.class);

		// The target activity receives the same "ip" value so it can look up the same Fiery.
		intent.putExtra("ip", mIp);
		startActivity(intent);
	}

	/**
	 * Start FieryConsumables activity when click "Consumables" button to
	 * manager fiery consumables
	 *
	 */

	public void onConsumables() {
		Intent intent = new Intent(this.getActivity(), FieryConsumables.class);

		intent.putExtra("ip", mIp);
		startActivity(intent);
	}

	/**
	 * Retry to connect fiery server
	 *
	 */
	public void onConnect() {
		// The status panel is refreshed straight after asking for a reconnect, so it shows
		// whatever state the Fiery reports at that moment instead of the old one.
		FierysViewData.getFierysViewData().getFiery(mIp).reConnect();
		updateFieryStatus();
	}

	/**
	 * update the fiery state into UI.
	 *
	 */
	public void updateView() {

		// A null event makes both counters take the current value with no animation, which suits
		// the first fill of the screen.
		updateQueueCount(JobState.JOB_STATE_WAITING_TO_PRINT, null);
		updateQueueCount(JobState.JOB_STATE_WAITING_TO_RIP, null);

		updateConsumableButtonStatus();
		updateFieryStatus();

		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

		// A null map means there is no print progress, so the panel falls back to the idle text
		// and hides the page details.
		HashMap<String, String> dataMap = fiery.getJobPrintProgress();
		if (dataMap != null) {
			updatePrintProgressView(dataMap);
		} else {
			((TextView) getView().findViewById(R.id.printingJobName)).setText(R.string.idle);
			((TextView) getView().findViewById(R.id.printingUserNameText)).setText(R.string.no_jobs_printq);
			getView().findViewById(R.id.printingPagesInfoLayout).setVisibility(View.INVISIBLE);
		}

		dataMap = fiery.getJobRipProgress();
		if (dataMap != null) {
			updateProcessProgressView(dataMap);
		} else {
			((TextView) getView().findViewById(R.id.processingJobName)).setText(R.string.idle);
			((TextView) getView().findViewById(R.id.processingUserNameText)).setText(R.string.no_jobs_processq);
			getView().findViewById(R.id.processingPagesInfoLayout).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Update the queue count shown for the given job state
	 *
	 * @param jobState
	 *            the queue to update
	 * @param event
	 *            give the event of server notification, or null to set the
	 *            count without animation.
	 */

	public void updateQueueCount(JobState jobState, String event) {

		// Counts are only touched while the Fiery is CONNECTED; in any other state the last shown
		// numbers and fields are left as they are.
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

		if (fiery.getStatus() != Fiery.FieryStatus.CONNECTED) {
			return;
		}

		// With an event, the switcher animates only when the count differs from the stored one;
		// "%02d" pads to two digits, e.g. 5 becomes "05" while 123 stays "123".
		int jobCount = fiery.getJobCount(jobState);
		if (jobState.equals(JobState.JOB_STATE_WAITING_TO_PRINT)) {
			if (event != null) {
				if (mPrintQCount != jobCount) {
					mPrintQCount = jobCount;
					setViewSwitcherAnimation(mPrintingTextSwitcher, event);
					mPrintingTextSwitcher.setText(String.format("%02d", mPrintQCount));
				}
			} else {
				mPrintQCount = jobCount;
				// setCurrentText swaps the text at once, without running the in and out
				// animations.
				mPrintingTextSwitcher.setCurrentText(String.format("%02d", mPrintQCount));
			}
		} else if (jobState.equals(JobState.JOB_STATE_WAITING_TO_RIP)) {
			if (event != null) {
				if (mProcessQCount != jobCount) {
					mProcessQCount = jobCount;
					setViewSwitcherAnimation(mProcessingTextSwitcher, event);
					mProcessingTextSwitcher.setText(String.format("%02d", mProcessQCount));
				}
			} else {
				mProcessQCount = jobCount;
				mProcessingTextSwitcher.setCurrentText(String.format("%02d", mProcessQCount));
			}
		}

	}

	/**
	 * Show the fiery status in UI screen
	 *
	 */

	public void updateFieryStatus() {

		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

		LinearLayout fieryConnectView = (LinearLayout) getView().findViewById(R.id.fieryConnectView);
		LinearLayout fieryDisConnectView = (LinearLayout) getView().findViewById(R.id.fieryDisConnectView);
		View detailsView = getView().findViewById(R.id.fieryDetailsView);

		// Idle colour is the default; the branches below replace it for disconnected, connecting,
		// error and warning states, and it is applied once at the end.
		int color = getResources().getColor(R.color.fieryDetailsViewIdle);

		Fiery.FieryStatus fieryStatus = fiery.getStatus();
		// Disconnected: the connect button is shown so the user can retry, and the progress
		// spinner is hidden.
		if (fieryStatus == Fiery.FieryStatus.DISCONNECTED) {
			fieryConnectView.setVisibility(View.INVISIBLE);

			getView().findViewById(R.id.fieryDetailsConnectingProgressBar).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.connectButton).setVisibility(View.VISIBLE);
			fieryDisConnectView.setVisibility(View.VISIBLE);

			TextView disconnectTextView = (TextView) getView().findViewById(R.id.disconnectText);
			if (disconnectTextView != null)
				disconnectTextView.setText(this.getText(R.string.disconnected));

			color = getResources().getColor(R.color.fieryDetailsViewDisconnected);
		} else if (fieryStatus == Fiery.FieryStatus.CONNECTING) {
			fieryConnectView.setVisibility(View.INVISIBLE);

			getView().findViewById(R.id.fieryDetailsConnectingProgressBar).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.connectButton).setVisibility(View.INVISIBLE);
			fieryDisConnectView.setVisibility(View.VISIBLE);

			TextView disconnectTextView = (TextView) getView().findViewById(R.id.disconnectText);
			if (disconnectTextView != null)
				disconnectTextView.setText(this.getText(R.string.connecting));

			color = getResources().getColor(R.color.fieryDetailsViewDisconnected);
		} else {
			fieryConnectView.setVisibility(View.VISIBLE);
			fieryDisConnectView.setVisibility(View.INVISIBLE);

			HashMap<String, String> dataMap = fiery.getCurrentDeviceMessage();
			String status = dataMap.get("status");

			if (fiery.isJobPrinting() == true) {
				// While a job prints, only DeviceError counts, and an error whose message id
				// contains DISKSPACE_LOW in any letter case is ignored; e.g. id "diskspace_low"
				// keeps the printing area and the idle colour.
				if (status.equals("DeviceError") && !dataMap.get("messageid").matches("(?i:.*DISKSPACE_LOW.*)")) {
					color = getResources().getColor(R.color.fieryDetailsViewError);
					updateErrorArea(getString(R.string.error), dataMap.get("message"));
				} else {
					updatePrintingArea(true);
				}
			} else {
				// With no job printing, both errors and warnings replace the printing area with
				// the error area, each with its own header and colour.
				if (status.equals("DeviceError")) {
					color = getResources().getColor(R.color.fieryDetailsViewError);
					updateErrorArea(getString(R.string.error), dataMap.get("message"));
				} else if (status.equals("DeviceWarning")) {
					color = getResources().getColor(R.color.fieryDetailsViewWarning);
					updateErrorArea(getString(R.string.warning), dataMap.get("message"));
				} else {
					updatePrintingArea(true);
				}
			}
		}

		detailsView.setBackgroundColor(color);
	}

	/**
	 * Update consumable items to check if any items need to replace
	 *
	 */

	public void updateConsumableButtonStatus() {
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		ArrayList<HashMap<String, String>> consumableArray = fiery.getToners();
		// Works as a flag: 0 while nothing is low, 1 as soon as one toner or tray is at or below
		// the limit.
		int needReplace = 0;

		// update toner status

		if (consumableArray != null) {
			for (HashMap<String, String> dataMap : consumableArray) {
				// A missing or non-numeric "level" fails the parse and is treated as level 0 for
				// the comparison below.
				int consumableLevel = 0;
				try {
					consumableLevel = Integer.parseInt(dataMap.get("level"));
				} catch (Exception e) {
				}

				if (consumableLevel <= FierysViewData.CONSUMABLE_LOW_LEVEL_LIMIT) {
					needReplace = 1;
					break;
				}
			}
		}

		// update tray status
		if (needReplace == 0) {
			consumableArray = fiery.getTrays();
			if (consumableArray != null) {
				for (HashMap<String, String> dataMap : consumableArray) {
					int consumableLevel = 0;
					try {
						consumableLevel = Integer.parseInt(dataMap.get("level"));
					} catch (Exception e) {
					}

					if (consumableLevel <= FierysViewData.CONSUMABLE_LOW_LEVEL_LIMIT) {
						needReplace = 1;
						break;
					}
				}
			}
		}

		// Only the left compound drawable is set; the other three sides are cleared with 0.
		int drawable = (needReplace != 0 ? R.drawable.icon_bt_consumables_error : R.drawable.icon_bt_consumables);
		Button button = (Button) getView().findViewById(R.id.tonerAndTrayButton);
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
	}

	/**
	 * Show print job values from PrintProgress
	 *
	 * @param datamap
	 *            is new values from PrintProgress
	 *
	 */

	public void updatePrintProgressView(HashMap<String, String> datamap) {

		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.printingProgressBar);
		TextView printCopiesText = (TextView) getView().findViewById(R.id.printCopiesText);
		TextView printPagesText = (TextView) getView().findViewById(R.id.printPagesText);
		TextView estimationTimeView = (TextView) getView().findViewById(R.id.estPrintTimetext);
		View informationArea = getView().findViewById(R.id.printingPagesInfoLayout);
		TextView printJobName = (TextView) getView().findViewById(R.id.printingJobName);
		TextView printProgText = (TextView) getView().findViewById(R.id.printProgressText);
		TextView printingUserText = (TextView) getView().findViewById(R.id.printingUserNameText);

		// Resets the panel to idle before filling it, so fields from an earlier job do not remain
		// when the new map lacks them.
		printJobName.setText(R.string.idle);
		printingUserText.setText(R.string.no_jobs_printq);
		informationArea.setVisibility(View.INVISIBLE);

		String jobName = datamap.get("title");
		if (jobName != null) {
			// Because the info area was just made invisible, this check and the one below always
			// pass on this path.
			if (informationArea.getVisibility() == View.INVISIBLE) {
				printJobName.setText(jobName);
				// Refreshes the status panel so the colour and printing or error area match the
				// new job.
				updateFieryStatus();
			}

			String currentSheet = datamap.get("current");
			if (currentSheet != null) {

				if (informationArea.getVisibility() == View.INVISIBLE) {
					informationArea.setVisibility(View.VISIBLE);
				}

				// When "current" is present, "progress", "total" and "total copies" must parse as
				// integers or this method throws; progress below 1 is raised to 1, e.g. "0" shows
				// "1%".
				int progressValue = Integer.parseInt(datamap.get("progress"));
				if (progressValue < 1) {
					progressValue = 1;
				}

				printProgText.setText(String.format("%d", progressValue) + "%");
				progressBar.setProgress(progressValue);

				// The current sheet is passed as a string and the total as an int, so the
				// sheet_x_of_y format must take them in that order and with those types.
				printPagesText.setText(String.format(getActivity().getString(R.string.sheet_x_of_y), datamap.get("current"), Integer.parseInt(datamap.get("total"))));
				printCopiesText.setText(String.format(getActivity().getString(R.string.copy_x_of_y), datamap.get("current copy"), Integer.parseInt(datamap.get("total copies"))));

				estimationTimeView.setText(FierysViewData.getFierysViewData().getEstimationTime(datamap.get("estimate time")));
			}
			Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

			// The user name comes from the job the Fiery reports as printing; if it has none the
			// "no jobs" text set above stays.
			String printuserName = fiery.getJobUsername(fiery.getPrintingJobId());
			if (printuserName != null)
				printingUserText.setText(String.format(getActivity().getString(R.string.user_s), printuserName));
		} else { // Print Job has finished.
			// Clears every field to the idle state and refreshes the status panel, as the
			// job-start path does.
			informationArea.setVisibility(View.INVISIBLE);
			printJobName.setText(R.string.idle);
			printingUserText.setText(R.string.no_jobs_printq);
			printPagesText.setText("");
			printCopiesText.setText("");
			estimationTimeView.setText("");
			printProgText.setText("");
			progressBar.setProgress(0);
			updateFieryStatus();
		}
	}

	/**
	 * update Process job values from new json data
	 *
	 * @param datamap
	 *            is new the values from ProcessProgress
	 *
	 */

	public void updateProcessProgressView(HashMap<String, String> datamap) {

		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.processingProgressBar);
		TextView processPagesText = (TextView) getView().findViewById(R.id.processingPagesText);
		TextView estimationTimeView = (TextView) getView().findViewById(R.id.estProcessTimetext);
		View informationArea = getView().findViewById(R.id.processingPagesInfoLayout);
		TextView processJobName = (TextView) getView().findViewById(R.id.processingJobName);
		TextView processProgressText = (TextView) getView().findViewById(R.id.processProgressText);
		TextView userNameText = (TextView) getView().findViewById(R.id.processingUserNameText);

		processJobName.setText(R.string.idle);
		userNameText.setText(R.string.no_jobs_processq);
		informationArea.setVisibility(View.INVISIBLE);

		// Same flow as the print panel, but without the visibility check or the status refresh
		// when a job name is present.
		String jobName = datamap.get("title");
		if (jobName != null) {
			processJobName.setText(jobName);

			String currentPage = datamap.get("current");
			if (currentPage != null) {

				if (informationArea.getVisibility() == View.INVISIBLE) {
					informationArea.setVisibility(View.VISIBLE);
				}
				// "progress" and "total" must parse as integers here too; values below 1 are shown
				// as 1%.
				int processProgress = Integer.parseInt(datamap.get("progress"));
				if (processProgress < 1)
					processProgress = 1;

				progressBar.setProgress(processProgress);
				processProgressText.setText(String.format("%d", processProgress) + "%");

				processPagesText.setText(String.format(getActivity().getString(R.string.page_x_of_y), datamap.get("current"), Integer.parseInt(datamap.get("total"))));

				estimationTimeView.setText(FierysViewData.getFierysViewData().getEstimationTime(datamap.get("estimate time")));
			}
			Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

			// Looks up the user of the job the Fiery reports as ripping, not the printing one.
			String userName = fiery.getJobUsername(fiery.getRippingJobId());
			if (userName != null)
				userNameText.setText(String.format(getActivity().getString(R.string.user_s), userName));
		} else { // Process Job has finished.
			informationArea.setVisibility(View.INVISIBLE);
			processJobName.setText(R.string.idle);
			processPagesText.setText("");
			processProgressText.setText("");
			progressBar.setProgress(0);
			estimationTimeView.setText("");
			userNameText.setText(R.string.no_jobs_processq);
		}
	}

	/**
	 * Control which areas are visible in UI.
	 *
	 * @param bVisible
	 *            is Boolean value to control the area is visible or not
	 *
	 */

	private void updatePrintingArea(boolean bVisible) {
		View view = getView();

		// The three printing views and the error area always get opposite visibility, so only one
		// of the two areas shows at a time.
		view.findViewById(R.id.PrintingText).setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.printingSeperator).setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.printingArea).setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.errorArea).setVisibility(bVisible ? View.INVISIBLE : View.VISIBLE);
	}

	private void updateErrorArea(String errorHeaderText, String errorText) {
		// The printing area is hidden first so the error texts appear in its place.
		updatePrintingArea(false);

		TextView textView = (TextView) getView().findViewById(R.id.errorHeaderText);

		textView.setText(errorHeaderText);
		textView = (TextView) getView().findViewById(R.id.errorText);
		textView.setText(errorText);
	}

	/**
	 * Manage different button click events for fiery details UI
	 *
	 * @param v
	 *            is the button pressed
	 */

	public void onClick(View v) {
		// The three buttons wired up in onCreateView all route through here; clicks from any other
		// view are ignored.
		switch (v.getId()) {
		case R.id.searchJobsButton:
			onJobs();
			break;
		case R.id.tonerAndTrayButton:
			onConsumables();
			break;
		case R.id.connectButton:
			onConnect();
			break;
		}
	}

	/**
	 * Set the animation for TextSwitcher in UI.
	 * 
	 * @param switcher
	 *            is given for animation
	 * @param event
	 *            is nofication event from server
	 */

	private void setViewSwitcherAnimation(TextSwitcher switcher, String event) {
		Animation in;
		Animation out;

		// A "JOBEventNew" event makes the number slide up; any other event string makes it slide
		// down.
		if (event.equals("JOBEventNew")) {
			// Load animations:
			in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_from_bottom);
			out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_to_top);
		} else {
			// Load animations:
			in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_top);
			out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_to_bottom);
		}

		// These must be set before setText in updateQueueCount, since setText runs the in and out
		// animations that are in place at that moment.
		switcher.setInAnimation(in);
		switcher.setOutAnimation(out);
	}

	/**
	 * Shared by both switchers: each call returns a fresh, centred white 17dip TextView_Roboto
	 * filling the frame, so the two children of each switcher look the same.
	 */
	public View makeView() {
		// The TextSwitcher will call this method to get the two views between
		// which it will switch
		// This means we created a TextView by code, which will display the text
		// on screen.

		// Initially create a new TextView:
		FrameLayout.LayoutParams params;
		TextView myText;

		// Create the TextView:
		myText = new TextView_Roboto(getActivity());

		// Set the gravity to align the text within the TextView:
		myText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// Set the layout parameters of the TextView:
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		myText.setLayoutParams(params);

		// Set the text size:
		myText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

		// Set the text color:
		myText.setTextColor(Color.WHITE);

		// Finally return the created TextView:
		return myText;
	}

}
