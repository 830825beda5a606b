/*
 * Uploads one job file to a Fiery server in the background and mirrors the upload in a single
 * status-bar notification. onHandleIntent reads the request from intent extras and posts the file
 * through URLConnectionTask.postFile, which reports progress back through jobImportProgress. When
 * a post-upload action was requested, it polls the new job's status until spooling ends and then
 * sends that action. mNotificationBuilder, mNotificationManager and mNotificationId are set at the
 * start of each intent and shared with jobImportProgress, so every update replaces the same
 * notification. The static isIntentServiceRunning flag is raised while intents are handled and
 * dropped in onDestroy.
 */
package com.brirolor.fierygo.fiery;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fieryui.FierysActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.HttpURLConnection;

public class JobImportService extends IntentService implements FieryJobImportServiceInterface
{
	private final static String NOTIFICATION_CHANNEL_ID = "FieryGoID";
	private final static CharSequence NOTIFICATION_CHANNEL_NAME = "FieryGo";
	private final static String CHANNEL_ID = "FieryGoID2";
	NotificationCompat.Builder mNotificationBuilder;
	int mNotificationId;
	NotificationManager mNotificationManager;
	/**
	 * Set true when an intent starts being handled and false only in onDestroy, so it stays true
	 * between queued intents.
	 */
	public static boolean isIntentServiceRunning = false;

	public JobImportService()
	{
		super("JobImportService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		isIntentServiceRunning = true;
		// The id defaults to 0 when absent. Every notify call in this service reuses it, so
		// progress and result updates replace one notification instead of stacking.
		mNotificationId = intent.getIntExtra("id", 0);
		String urlString = intent.getStringExtra("url");
		String ip = intent.getStringExtra("ip");
		String fieryName = intent.getStringExtra("fieryName");
		String jobName = intent.getStringExtra("jobName");
		// The "bodyString" extra carries the form parameters that are passed to postFile.
		String params = intent.getStringExtra("bodyString");
		FieryUIInterface.JobAction action = null;
		if (intent.hasExtra("postJobAction"))
		{
			// valueOf throws IllegalArgumentException for a name that is not a JobAction constant.
			// Without the extra, action stays null and no action is sent after the upload.
			action = FieryUIInterface.JobAction.valueOf(intent.getStringExtra("postJobAction"));
		}
		String cookie = intent.getStringExtra("cookie");
		Uri uri = intent.getData();
		String resultText = "";
		// Must be assigned before buildNotification, which uses the manager to create the channel
		// on Android O and later.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationBuilder = buildNotification(fieryName, String.format(getResources().getString(R.string.import_progress), jobName));
		mNotificationBuilder.setProgress(100, 0, false);

		// send the notification
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			mNotificationManager.notify(mNotificationId, mNotificationBuilder.getNotification());
		}
		else
		{
			mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
		}

		// One-element array used as an out parameter: postFile writes the response body into slot
		// 0 and returns the HTTP status.
		String [] bodyResultString = {""};
		int httpResultCode = URLConnectionTask.postFile(urlString, cookie, uri, jobName, params, bodyResultString, this);

		if (action != null && (httpResultCode == HttpURLConnection.HTTP_OK || httpResultCode == HttpURLConnection.HTTP_CREATED))
		{
			try
			{
				// The upload response is expected to be a JSON object with the new job's "id". Any
				// other JSON value skips the action silently, and a missing id throws
				// JSONException, which is caught below.
				Object jsonResponse = new JSONTokener(bodyResultString[0]).nextValue();
				if (jsonResponse instanceof JSONObject)
				{
					JSONObject job = (JSONObject)jsonResponse;
					String jobId = job.getString("id");
					String statusURL = Jobs.getJobStatusURL(ip, jobId);

					// Polls job status every 100 ms until the server reports spooling done, or until a
					// status request fails. Only then is the action sent, because the job must finish
					// spooling first.
					while(true)
					{
						Thread.sleep(100);

						String [] statusResultString = {""};
						int statusCode = URLConnectionTask.getSync(statusURL, cookie, statusResultString);

						if (statusCode != HttpURLConnection.HTTP_OK || Jobs.isDoneSpooling(statusResultString[0]))
						{
							break;
						}
					}
					String actionURL = Jobs.getJobActionURL(ip, jobId, action);
					// The final notification depends only on the upload status, not on the outcome
					// of this request.
					URLConnectionTask.putSync(actionURL, null, cookie, new String [] {""});
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		if (httpResultCode == HttpURLConnection.HTTP_OK || httpResultCode == HttpURLConnection.HTTP_CREATED)
		{
			// Fills the bar to 100 so completion is shown before the final text replaces it.
			mNotificationBuilder.setProgress(100, 100, false);
			// send the notification
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				mNotificationManager.notify(mNotificationId, mNotificationBuilder.getNotification());
			}
			else
			{
				mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
			}
			resultText = String.format(getResources().getString(R.string.import_job_success), jobName);
		}
		else
		{
			resultText = String.format(getResources().getString(R.string.import_failed), jobName);
		}
		// A max of 0 removes the progress bar, leaving only the result text.
		mNotificationBuilder.setProgress(0, 0, false);
		// Sound is set only on this last update, so the earlier progress updates stay silent.
		mNotificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
		mNotificationBuilder.setContentText(resultText);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			mNotificationManager.notify(mNotificationId, mNotificationBuilder.getNotification());
		}
		else
		{
			mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
		}
	}

	@Override
	public void onDestroy()
	{
		isIntentServiceRunning = false;
		super.onDestroy();
	}

	// Build the import progress notification, which opens FierysActivity when tapped
	private NotificationCompat.Builder buildNotification(String fieryName, String contentText)
	{
		Intent notificationIntent = new Intent(this, FierysActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means each import reuses one PendingIntent and
		// updates it rather than creating a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel whose id already exists keeps the user's settings for it, so
			// repeating this for each import does not reset them.
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel.
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mNotificationManager.createNotificationChannel(mChannel);
		}
		{
			builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.icon_app).setContentTitle(fieryName).setContentText(contentText);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(FierysActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(notificationIntent);
			builder.setContentIntent(contentIntent);
		}
		return builder;
	}

	@Override
	public boolean jobImportProgress(int progress)
	{
		// Progress is measured out of 100, and the value passed by postFile is shown as it is.
		mNotificationBuilder.setProgress(100, progress, false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			mNotificationManager.notify(mNotificationId, mNotificationBuilder.getNotification());
		}
		else
		{
			mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
		}
		return false;
	}
}
