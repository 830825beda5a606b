/*
 * Shows a dialog for one job on a connected printer. In it the user picks a copy count from 1 to
 * 9999 and, when the job's controls offer presets, a preset, and then prints, processes or
 * previews the job. onCreateDialog reads the printer address, job index and job state from the
 * arguments, builds the views and buttons, and fills them through updateJobProperties.
 * updatePresets and updateJobProperties can be called again later to refresh from the printer.
 * mPresets is the same list object the spinner's adapter shows, and its last entry may be a
 * disabled placeholder or starred preset name.
 */
package com.brirolor.fierygo.fieryui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class JobSettingsDailogFragment extends DialogFragment {
    /**
     * Role of the dialog's neutral button. Hidden means no neutral button was added when the
     * dialog was built, and later refreshes never add one.
     */
    private enum NeutralButtonState {
        Hidden,
        Preview,
        Process
    };
    
    private NeutralButtonState mNeutralButtonState;

    /**
     * Built over the same list object as mPresets, so changes to mPresets reach the spinner after
     * notifyDataSetChanged. Its last item can be disabled to mark a placeholder or starred entry.
     */
    FieryPresetAdapter mSpinnerDataAdapter;

    private String mIp = null;
    public int mJobIndex;
    public FieryUIInterface.JobState mJobState = null;
    private View mJPDialogView = null;
    private View mTitleView = null;
    private String mPreset = null;
    private ArrayList<String> mPresets = new ArrayList<String>();
    /**
     * True only when the job's settings controls include presets. updateJobProperties and
     * applyJobPropertiesAt skip all preset work when it is false.
     */
    private boolean mPresetsAvailable;
    /**
     * Set by onDismiss and never reset, so code holding this fragment can tell that it has been
     * closed.
     */
    public boolean mDismissed = false;
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	FierysViewData.init(getActivity().getApplication().getApplicationContext());
    	
		mIp = getArguments().getString("ip");
		mJobIndex = getArguments().getInt("jobindex");
        // The job state arrives as its enum constant name, so the argument must match a JobState
        // constant or valueOf throws.
        mJobState = FieryUIInterface.JobState.valueOf(getArguments().getString("jobstate"));

		LayoutInflater inflater = getActivity().getLayoutInflater();
		mJPDialogView = inflater.inflate(R.layout.job_properties, null);
		
		TextView noPresetsText = (TextView)mJPDialogView.findViewById(R.id.noPresetsText); 
		noPresetsText.setVisibility(View.GONE);
			
        NumberPicker numberPicker = (NumberPicker)mJPDialogView.findViewById(R.id.numberPicker);
        // Copies range from 1 to 9999, and the wheel stops at both ends instead of wrapping.
        numberPicker.setMaxValue(9999);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(false);

		final Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		// Without a connected printer, no dialog is created at all.
		if (fiery == null || fiery.getStatus() != Fiery.FieryStatus.CONNECTED)
			return null;
		
		// Jobs are addressed by index within the time-sorted list for mJobState. The id found here
		// drives the controls, attributes and preview checks below.
		String selectedJobId = fiery.getJobIdAtIndex(mJobIndex, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
		HashMap<String, String> selectedJobAttributes = fiery.getJobAttributes(selectedJobId);
		
		Spinner spinner = (Spinner)mJPDialogView.findViewById(R.id.presetsSpinner);
	    // A job whose controls lack a presets entry gets no preset UI, and mPresetsAvailable stays
	    // false for the dialog's life.
	    if (fiery.getJobSettingsControls(selectedJobId).get("presets") == null) {
	    	mPresetsAvailable = false;
	    	spinner.setVisibility(View.GONE);
			TextView presetsLabel = (TextView)mJPDialogView.findViewById(R.id.Presets);
			presetsLabel.setVisibility(View.GONE);
	    } else {
	    	mPresetsAvailable = true;
	    	mPresets = fiery.getPresets();
	    	// If presets are supported but the printer has none, the spinner is hidden. The text
	    	// then shows either the no-presets message or the job's own preset with a leading star
	    	// when the printer reports it invalid.
	    	if (mPresets.size() == 0) {
	    		mPreset = selectedJobAttributes.get("preset name");
	    		spinner.setVisibility(View.GONE);
				noPresetsText.setVisibility(View.VISIBLE);
				if (mPreset == null) {
					noPresetsText.setText(R.string.no_presets);
				} else if (!fiery.isJobPresetValid(fiery.getJobIdAtIndex(mJobIndex, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME))) {
					noPresetsText.setText("*" + mPreset);
				}

	    	}
	    }
        mSpinnerDataAdapter = new FieryPresetAdapter(getActivity(), R.layout.job_properties_spinner_row, R.id.job_properties_spinner_row_text, mPresets);
		spinner.setAdapter(mSpinnerDataAdapter);

		mTitleView = inflater.inflate(R.layout.job_properties_title, null);
	    // Fills copies, preset and title before the listener below exists. getDialog is still null
	    // here, so the neutral-button part of updateJobProperties is skipped.
	    updateJobProperties();

	    // Set after the initial selection so it does not fire for it
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Picking a real preset while the disabled placeholder or starred entry sits last
				// removes that entry and re-enables the last slot. Picking the last position
				// itself changes nothing.
				if(position != mPresets.size()-1 && !mSpinnerDataAdapter.isEnabledLastItem()) {
					mPresets.remove(mPresets.size()-1);
					mSpinnerDataAdapter.enableLastItem(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			    
			}

	    });

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mJPDialogView);
		builder.setCustomTitle(mTitleView)
		    .setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Settings are written before the print request so the job prints with the
		        	// chosen copies and preset.
		        	applyJobPropertiesAt(mJobIndex);
		        	fiery.requestJobAction(mJobIndex, FieryUIInterface.JobAction.JOB_ACTION_PRINT, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
		    		FieryAnalytics.getInstance().jobAction(FieryUIInterface.JobAction.JOB_ACTION_PRINT, FieryAnalytics.AnalyticsView.ViewJobSettings, fiery.getDeviceName());
		        	dismiss();
		        }
		    })
		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dismiss();
		        }
		    });

		// Preview needs a tablet, mounted external storage and a job with a preview. A job without
		// a preview gets Process instead. A job with a preview on a phone or without storage gets
		// no neutral button.
		mNeutralButtonState = NeutralButtonState.Hidden;

		String storageState = Environment.getExternalStorageState();
		if (getResources().getBoolean(R.bool.isTablet) && Environment.MEDIA_MOUNTED.equals(storageState) && fiery.hasJobPreview(selectedJobId)) {
	        // The null listener here, with the real one attached in onShow, keeps the dialog open
	        // after Preview. A listener set on the button itself replaces the dialog's automatic
	        // dismiss.
	        builder.setNeutralButton(R.string.preview, null);
	        mNeutralButtonState = NeutralButtonState.Preview;
		} else if (!fiery.hasJobPreview(selectedJobId)) {
	        builder.setNeutralButton(R.string.process, null);
	        mNeutralButtonState = NeutralButtonState.Process;
		}

	    final AlertDialog dialog = builder.create();
        // Touches outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

	            @Override
	            public void onShow(DialogInterface dialogInterface) {
	                Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
	                // The neutral button exists only when Preview or Process was set up above.
	                if (button != null)
	                button.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	        		        // Preview opens PreviewActivity and leaves this dialog showing.
	        		        // Process applies the settings, requests the RIP action and closes the
	        		        // dialog.
	        		        if (mNeutralButtonState == NeutralButtonState.Preview) {
	        					Intent intent = new Intent(getActivity(), PreviewActivity.class);
	        					intent.putExtra("ip", mIp);
	        					intent.putExtra("jobIndex", mJobIndex);
	        					intent.putExtra("jobState", mJobState);
	        					// The request code identifies the preview result in the activity.
	        					getActivity().startActivityForResult(intent, FierysViewData.ACTIVITY_REQUEST_CODE_PREVIEW);
	        		        } else if (mNeutralButtonState == NeutralButtonState.Process) {
	        		        	applyJobPropertiesAt(mJobIndex);
	        		        	fiery.requestJobAction(mJobIndex, FieryUIInterface.JobAction.JOB_ACTION_RIP, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
	        		    		FieryAnalytics.getInstance().jobAction(FieryUIInterface.JobAction.JOB_ACTION_RIP, FieryAnalytics.AnalyticsView.ViewJobSettings, fiery.getDeviceName());
	        		        	dismiss();
	        		        }
	                    }
	                });
	            }
	        });

		return dialog;
	}
    
    public void onDismiss(DialogInterface dlg)
    {
    	mDismissed = true;
    }

    public void onCancel(DialogInterface dlg){
    	dismiss();		
    }
    
	/**
	 * Analytics screen timing runs only while the dialog is resumed.
	 */
	public void onResume() {
		super.onResume();
		FieryAnalytics.getInstance().startScreen(FieryAnalytics.AnalyticsView.ViewJobSettings);		
	}
	
	public void onPause() {
		super.onPause();
		FieryAnalytics.getInstance().stopScreen();		
	}
	
    /**
     * Values below 1, such as 0 from a job that reports zero copies, become 1. The picker was
     * given a maximum of 9999.
     */
    private void updateCopies(int copies)
    {
    	if (copies < 1)
			copies = 1;
    	
        NumberPicker numberPicker = (NumberPicker)mJPDialogView.findViewById(R.id.numberPicker);
        numberPicker.setValue(copies);
    }
    
    /**
     * Makes the spinner show the job's preset mPreset. With no preset, the apply-preset string is
     * appended once as a disabled last item and selected. With a valid preset, any disabled last
     * entry is removed and the preset's own position is selected. With an invalid preset, the
     * disabled last entry is swapped for the name with a leading star, disabled and selected; for
     * example [A, B] with invalid preset C becomes [A, B, *C] with *C selected.
     */
    private void updatePresetName()
    {
		Spinner spinner = (Spinner)mJPDialogView.findViewById(R.id.presetsSpinner);
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		if (mPreset == null) {
			String apply = getActivity().getString(R.string.apply_preset);
			if (!mPresets.contains(apply)) {
		        mPresets.add(apply);
		        mSpinnerDataAdapter.notifyDataSetChanged();
		        mSpinnerDataAdapter.enableLastItem(false);
				// Selecting the last position does not trigger the listener's cleanup, which acts
				// only on other positions.
				spinner.setSelection(mPresets.size() - 1, false);
			}
		} else {
			if (fiery.isJobPresetValid(fiery.getJobIdAtIndex(mJobIndex, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME))) {				
				if (!mSpinnerDataAdapter.isEnabledLastItem()) {
					//remove the last item before calling notifyDataSetChanged
					mPresets.remove(mPresets.size() - 1);
					mSpinnerDataAdapter.notifyDataSetChanged();
				}
		        mSpinnerDataAdapter.enableLastItem(true);
		        spinner.setSelection(mPresets.indexOf(mPreset), false);
			} else {
				if (!mSpinnerDataAdapter.isEnabledLastItem()) {
					//remove the last item before calling notifyDataSetChanged
					mPresets.remove(mPresets.size() - 1);
				}
				mPresets.add("*" + mPreset);
			    mSpinnerDataAdapter.notifyDataSetChanged();
			    mSpinnerDataAdapter.enableLastItem(false);
				spinner.setSelection(mPresets.size() - 1, false);
			}
		}
    }
    
    /**
     * Sends the chosen copies, and the preset name when a real preset is selected, to the printer
     * for the job at index. Only settings that requestSetJobAttributes returns as accepted are
     * reported to analytics.
     */
    private void applyJobPropertiesAt(int index)
    {
        HashMap<String, String> requestedSettings = new HashMap<String, String>();
        if (mPresetsAvailable && mPresets.size() > 0) {
    		Spinner spinner = (Spinner)mJPDialogView.findViewById(R.id.presetsSpinner);
    		// A selected disabled last item is the placeholder, not a preset, so none is sent.
    		if (mSpinnerDataAdapter.isEnabled(spinner.getSelectedItemPosition()))
        		requestedSettings.put("preset name", mPresets.get(spinner.getSelectedItemPosition()));
        }
        NumberPicker numberPicker = (NumberPicker)mJPDialogView.findViewById(R.id.numberPicker);
        // Clearing focus commits a number still being typed into the picker's text field, so
        // getValue reads it.
        numberPicker.clearFocus();
        int copies = numberPicker.getValue();
        // Copies are sent as a decimal string, for example 3 becomes "3".
        requestedSettings.put("num copies", String.format("%d", copies));

        Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
        HashMap<String, String> validSettings = fiery.requestSetJobAttributes(index, requestedSettings, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
        
        String numCopies = validSettings.get("num copies");
        if (numCopies != null)
        	FieryAnalytics.getInstance().jobSetting(FieryAnalytics.AnalyticsJobSetting.JobSettingCopies, numCopies, fiery.getDeviceName());
        
        String presetName = validSettings.get("preset name");
        if (presetName != null)
        	FieryAnalytics.getInstance().jobSetting(FieryAnalytics.AnalyticsJobSetting.JobSettingPreset, presetName, fiery.getDeviceName());
    }
    
    /**
     * Reloads the printer's preset list into mPresets in place, so the adapter keeps seeing the
     * same list. It then reapplies the current mPreset through updatePresetName, which may append
     * the placeholder or starred entry again.
     */
    public void updatePresets()
    {
    	Spinner spinner = (Spinner)mJPDialogView.findViewById(R.id.presetsSpinner);
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		
		TextView noPresetsText = (TextView)mJPDialogView.findViewById(R.id.noPresetsText); 
		if (fiery.getPresets().size() == 0) {
			mPresets.clear();
			spinner.setVisibility(View.GONE);
			noPresetsText.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.VISIBLE);
			noPresetsText.setVisibility(View.GONE);
			ArrayList<String> presets = fiery.getPresets();
			mPresets.clear();
			mPresets.addAll(presets);
			mSpinnerDataAdapter.notifyDataSetChanged();
		}
		// The list now holds no placeholder, so its last item is a real preset again.
		mSpinnerDataAdapter.enableLastItem(true);
		updatePresetName();
    }
    
    /**
     * Reloads the job's copies, preset and title from the printer. The neutral button is only
     * relabelled here, never added or removed. Returns false when the preview or process choice
     * now needs a neutral button the dialog lacks, or no longer needs one it has; otherwise
     * returns true, including whenever no dialog exists yet.
     */
    public boolean updateJobProperties()
    {
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		String jobId = fiery.getJobIdAtIndex(mJobIndex, mJobState, FieryUIInterface.JobSort.JOB_SORT_TIME);
		HashMap<String,String> attrs = fiery.getJobAttributes(jobId);
		String numCopies = attrs.get("num copies");
	    // A missing or non-numeric copies value falls back to 1; for example "abc" makes parseInt
	    // throw, and copies stays 1.
	    int copies = 1;
	    try
	    {
	    	copies = Integer.parseInt(numCopies);
	    } catch (Exception e)
	    {
	    	copies = 1;
	    }
		updateCopies(copies);

		if (mPresetsAvailable) {
			mPreset = attrs.get("preset name");
			updatePresetName();
		}

		FierysViewData.getFierysViewData().setJobAttributesInView(mTitleView, mJobState, attrs);
		
		// The dialog exists only once built, so the first call, from onCreateDialog, skips this
		// block.
		if (getDialog() != null) {
			String storageState = Environment.getExternalStorageState();
			if (getResources().getBoolean(R.bool.isTablet) && Environment.MEDIA_MOUNTED.equals(storageState) && fiery.hasJobPreview(jobId)) {
				if (mNeutralButtonState == NeutralButtonState.Hidden) {
					return false;
				}
		        Button neutralButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
		        neutralButton.setText(R.string.preview);
		        mNeutralButtonState = NeutralButtonState.Preview;
			} else if (!fiery.hasJobPreview(jobId)) {
				if (mNeutralButtonState == NeutralButtonState.Hidden) {
					return false;
				}
	            Button neutralButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
	            neutralButton.setText(R.string.process);
		        mNeutralButtonState = NeutralButtonState.Process;
			} else {
				if (mNeutralButtonState != NeutralButtonState.Hidden) {
					return false;
				}
			}
		}

		return true;
    }
}
