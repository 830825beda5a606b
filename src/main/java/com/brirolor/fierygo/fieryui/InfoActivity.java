package com.brirolor.fierygo.fieryui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;

import java.io.File;

/**
 * Screen with the terms-of-use and privacy-statement handlers. The terms-of-use viewer needs
 * storage permission, and its files are deleted when the user returns here.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		// Fixed to portrait whatever the device orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Set only after the terms of use launched successfully. The next onResume does the cleanup
	 * and clears the flag.
	 */
	private boolean mDeleteEULAFile = false;

	@Override
	public void onResume() {
		super.onResume();
		FieryAnalytics.getInstance().startScreen(
				FieryAnalytics.AnalyticsView.ViewAbout);
		// Returning from the terms-of-use viewer removes the EULA file and media directory once
		// per launch. The flag reset stops later resumes from deleting again.
		if (mDeleteEULAFile) {
			String EULAFilePath = FierysViewData.getFierysViewData()
					.getEULAFilePath();
			File file = new File(EULAFilePath);
			file.delete();

			FierysViewData.getFierysViewData().deleteMediaDir();

			mDeleteEULAFile = false;
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Memory pressure is handed to the shared view data.
		FierysViewData.getFierysViewData().onTrimMemory(level);
	}


	public void onTermsOfUse(View view) {
		FieryAnalytics.getInstance().startScreen(
				FieryAnalytics.AnalyticsView.TermsOfUse);
		
		// The permission is requested also after an earlier denial, when the platform would have
		// a rationale shown, so the tap can still open the terms of use.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[] {
							android.Manifest.permission.READ_EXTERNAL_STORAGE,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					MY_PERMISSIONS_REQUEST_STORAGE);

		} else {
			// permission has been granted, continue to access the file
			if (FierysViewData.launchTermsOfUse(this)) {
				mDeleteEULAFile = true;
			}
		}
	}

	/**
	 * Request code; must match the case in onRequestPermissionsResult.
	 */
	public static final int MY_PERMISSIONS_REQUEST_STORAGE = 2;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Only grantResults[0] is checked, and it belongs to READ_EXTERNAL_STORAGE, the first
		// permission in the request array.
		case MY_PERMISSIONS_REQUEST_STORAGE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// permission was granted, open the terms of use. This callback comes before the
				// screen resumes, so the files are marked for deletion only after that resume,
				// which would otherwise delete them while the viewer opens them.
				if (FierysViewData.launchTermsOfUse(this)) {
					getWindow().getDecorView().post(new Runnable() {
						public void run() {
							mDeleteEULAFile = true;
						}
					});
				}

			} else {

				// permission denied, tell the user
				Context context = this;
				CharSequence text = "Require User Permission to View this file.";
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();

			}
			return;
		}
		}
	}

	public void onPrivacyStatement(View view) {
		FieryAnalytics.getInstance().startScreen(
				FieryAnalytics.AnalyticsView.PrivacyStatement);
		FierysViewData.launchPrivacyStatement(this);
	}
}
