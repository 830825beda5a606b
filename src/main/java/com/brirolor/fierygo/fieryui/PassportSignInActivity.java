package com.brirolor.fierygo.fieryui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.URLConnectionTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with an e-mail and a password at the sign-in service. A known account registers the
 * app with its user id, and the screen closes so the intro screen hides; a refused one shows an
 * alert.
 */
public class PassportSignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passport_sign_in);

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

	public void onSignIn(View view) {
		String email = ((EditText) findViewById(R.id.passportEmail)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.passportPassword)).getText().toString();
		findViewById(R.id.signInButton).setEnabled(false);
		findViewById(R.id.signInProgressBar).setVisibility(View.VISIBLE);
		new SignInTask(getString(R.string.passport_signin_url)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password);
	}

	/**
	 * Posts the e-mail and password and gives back the account's user id, or null when the
	 * service refuses them or cannot be reached.
	 */
	private class SignInTask extends AsyncTask<String, Void, String> {

		private final String mUrl;

		SignInTask(String url) {
			mUrl = url;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject body = new JSONObject();
				body.put("email", params[0]);
				body.put("password", params[1]);
				String[] outData = new String[1];
				int status = URLConnectionTask.passportSigninSync(mUrl, body.toString(), outData);
				if (status == HttpURLConnection.HTTP_OK && outData[0] != null) {
					return new JSONObject(outData[0]).getString("userId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String userId) {
			findViewById(R.id.signInButton).setEnabled(true);
			findViewById(R.id.signInProgressBar).setVisibility(View.GONE);
			if (userId == null) {
				new AlertDialog.Builder(PassportSignInActivity.this)
						.setTitle(R.string.sign_in)
						.setMessage(R.string.sign_in_failed)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				return;
			}
			FierysViewData fierysViewData = FierysViewData.getFierysViewData();
			fierysViewData.register(userId);
			fierysViewData.savePassPortUserId(userId);
			fierysViewData.savePassPortAnalyticsUserId(userId);
			finish();
		}
	}

	/**
	 * Sends the stored user id to the sign-in service's analytics, off the main thread.
	 */
	public static void sendUserID(final String uid) {
		Context context = FierysViewData.getFierysViewData().getAppContext();
		final String url = context.getString(R.string.passport_analytics_url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("userId", uid);
					URLConnectionTask.passportSendAnalytics(url, body.toString(), uid + ":", new String[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
