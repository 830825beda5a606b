/*
 * Translates UI strings through a Fiery server's localize endpoint and caches the answers per
 * instance. Each lookup key is the text joined to an optional context with "|". Callers get cached
 * text at once; otherwise the key is marked pending and fetched. Requests made off the main thread
 * are handed to a static local-broadcast receiver, so the HTTP request is started from the main
 * thread. urlResponse fills the cache, clears pending keys and passes the batch to each registered
 * LocalizerInterface. Keys the server reports as unsupported are collected and asked for again in
 * English from urlUIResponse.
 */
package com.brirolor.fierygo.fiery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Localizer implements URLInterface
{
	public static final String LOCALIZE_REQUEST_NOTIFICATION = "LOCALIZE_REQUEST_NOTIFICATION";
	public static final String LOCALIZE_REQUEST_PARAMS = "LOCALIZE_REQUEST_PARAMS";
	private static final String URL_TOKEN_LOCALIZE = "LOCALIZE";

	/**
	 * Shared by all instances so the static receiver is registered only once, by the first
	 * Localizer created.
	 */
	static private boolean localizeRequestNotificationRegistered = false;

	private String mIp;
	private String mServerToken;
	/**
	 * mStringsCached maps each key to its translation. mStringsRequested holds keys that were sent
	 * but not yet answered, which stops repeated requests. Each collection is locked on itself.
	 */
	private HashMap<String, String> mStringsCached;
	private ArrayList<String> mStringsRequested;
	private ArrayList<LocalizerInterface> mLocalizerInterfaces;
	/**
	 * Keys the server marked unsupported for the current language; filled in urlResponse and
	 * drained in urlUIResponse.
	 */
	private ArrayList<String> mLoclFailed;

	static private BroadcastReceiver localizeRequestMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(LOCALIZE_REQUEST_NOTIFICATION))
			{
				// Position 0 holds the Localizer that sent the broadcast and position 1 its keys,
				// as packed by requestLoclizeKeys.
				ArrayList<Object> objects = (ArrayList<Object>)intent.getSerializableExtra(Localizer.LOCALIZE_REQUEST_PARAMS);
				final Localizer localizer = (Localizer)objects.get(0);
				final ArrayList<String> strings = (ArrayList<String>)objects.get(1);
				// The language is read when the broadcast is delivered, not when the request was
				// queued.
				String language = AppContext.getLanguage();
				localizer.urlRequestLoclizeKeys(strings, language);
			}
		}
	};

	public Localizer(String ip)
	{
		mIp = ip;
		mStringsCached = new HashMap<String, String>();
		mStringsRequested = new ArrayList<String>();
		mLocalizerInterfaces = new ArrayList<LocalizerInterface>();
		mLoclFailed = new ArrayList<String>();
		// Registration needs AppContext.getContext() to return a context already.
		RegisterLocalizeNotification(true);
	}

	public void init(String serverToken)
	{
		mServerToken = serverToken;
	}

	public void setLocalizerInterface(LocalizerInterface li)
	{
		synchronized (mLocalizerInterfaces)
		{
			// contains uses equals, so adding the same listener twice keeps one entry.
			if (!mLocalizerInterfaces.contains(li))
			{
				mLocalizerInterfaces.add(li);
			}
		}
	}

	/**
	 * Returns true only when every string is already cached, and then adds the translations to
	 * results (when given) in order. Otherwise it requests the uncached keys that are not yet
	 * pending, and answers arrive later through localizeResponse.
	 */
	public boolean getLocalizeKeys(JSONArray originalStrings, String context, List<String> results)
	{
		List<String> list = new ArrayList<String>();
		ArrayList<String> stringsToRequest = new ArrayList<String>();
		for (int index = 0; index < originalStrings.length(); index += 1)
		{
			try
			{
				String originalString = originalStrings.getString(index);
				String cachedString = getCachedLocalizeKeyValue(originalString, context);
				if (cachedString != null)
				{
					list.add(cachedString);
				}
				else if (!isRequestedLocalizeKeyValue(originalString, context))
				{
					stringsToRequest.add(getKey(originalString, context));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// A JSONException on an element leaves it out of list, so the counts differ and false is
		// returned for that array.
		if (originalStrings.length() == list.size())
		{
			if (results != null)
			{
				results.addAll(list);
			}
			return true;
		}
		// Reaching here means every missing key is already pending, so its answer will come from
		// the earlier request.
		if (stringsToRequest.size() == 0)
		{
			return false;
		}
		synchronized (mStringsRequested)
		{
			mStringsRequested.addAll(stringsToRequest);
		}
		requestLoclizeKeys(stringsToRequest);
		return false;
	}

	public boolean getLocalizeKey(String originalString, String context, String [] result)
	{
		// The original text is put in slot 0 first so the caller can show it untranslated until
		// the translation arrives.
		result[0] = originalString;
		String cachedString = getCachedLocalizeKeyValue(originalString, context);
		if (cachedString != null)
		{
			result[0] = cachedString;
			return true;
		}
		if (isRequestedLocalizeKeyValue(originalString, context))
		{
			result[0] = originalString;
			return false;
		}
		String stringToRequest = getKey(originalString, context);
		synchronized (mStringsRequested)
		{
			mStringsRequested.add(stringToRequest);
		}
		requestLocalizeKey(stringToRequest);
		return false;
	}

	static private void RegisterLocalizeNotification(boolean register)
	{
		Context context;
		LocalBroadcastManager lbm;
		if (register && !localizeRequestNotificationRegistered)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(LOCALIZE_REQUEST_NOTIFICATION);
			context = AppContext.getContext();
			lbm = LocalBroadcastManager.getInstance(context);
			lbm.registerReceiver(localizeRequestMessageReceiver, intentFilter);
			localizeRequestNotificationRegistered = true;
		}
		if (!register && localizeRequestNotificationRegistered)
		{
			context = AppContext.getContext();
			lbm = LocalBroadcastManager.getInstance(context);
			lbm.unregisterReceiver(localizeRequestMessageReceiver);
			localizeRequestNotificationRegistered = false;
		}
	}

	private String getKey(String originalString, String context)
	{
		// Example: "Print" with context "menu" gives "Print|menu", and with a null context the key
		// is just "Print".
		String key = String.format("%s", originalString);
		if (context != null)
		{
			key = key.concat(String.format("|%s", context));
		}
		return key;
	}

	private boolean isRequestedLocalizeKeyValue(String originalString, String context)
	{
		String key = getKey(originalString, context);
		synchronized (mStringsRequested)
		{
			if (mStringsRequested.contains(key))
			{
				return true;
			}
		}
		return false;
	}

	private String getCachedLocalizeKeyValue(String originalString, String context)
	{
		String key = getKey(originalString, context);
		synchronized (mStringsCached)
		{
			return mStringsCached.get(key);
		}
	}

	private void requestLocalizeKey(String originalString)
	{
		ArrayList<String> strings = new ArrayList<String>();
		strings.add(originalString);
		requestLoclizeKeys(strings);
	}

	private void requestLoclizeKeys(ArrayList<String> strings)
	{
		// On the main thread the request starts directly. Elsewhere a local broadcast hands it to
		// the static receiver, which LocalBroadcastManager runs on the main thread.
		if (Looper.getMainLooper().equals(Looper.myLooper()))
		{
			String language = AppContext.getLanguage();
			urlRequestLoclizeKeys(strings, language);
		}
		else
		{
			Intent localizeRequestNotification = new Intent(LOCALIZE_REQUEST_NOTIFICATION);
			ArrayList<Object> localizeRequestParams = new ArrayList<Object>();
			localizeRequestParams.add(this);
			localizeRequestParams.add(strings);
			localizeRequestNotification.putExtra(LOCALIZE_REQUEST_PARAMS, localizeRequestParams);
			Context context = AppContext.getContext();
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.sendBroadcast(localizeRequestNotification);
		}
	}

	private void urlRequestLoclizeKeys(ArrayList<String> strings, String language)
	{
		String urlString = String.format(Locale.ENGLISH, "https://%s/live/api/v1/localize", mIp);
		for (int index = 0; index < strings.size(); index += 1)
		{
			try
			{
				if (index == 0)
				{
					urlString = urlString.concat(String.format("?key[]=%s", URLEncoder.encode(strings.get(index), "UTF-8")));
				}
				else
				{
					urlString = urlString.concat(String.format("&key[]=%s", URLEncoder.encode(strings.get(index), "UTF-8")));
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		urlString = urlString.concat(String.format("&locale=%s", language));
		// The answer comes back through urlResponse and then urlUIResponse with the LOCALIZE
		// token. mServerToken is whatever init stored, or null before init.
		URLConnectionTask.getAsync(urlString, URL_TOKEN_LOCALIZE, mServerToken, this, null);
	}

	@Override
	public boolean urlResponse(int serverUrlResponseCode, String serverUrlResponseText, String urlToken, ArrayList<Object> objects)
	{
		if (serverUrlResponseText == null || serverUrlResponseText.equals(""))
		{
			return false;
		}
		if (urlToken.equals(URL_TOKEN_LOCALIZE))
		{
			try
			{
				Object jsonResponse = new JSONTokener(serverUrlResponseText).nextValue();
				if (jsonResponse instanceof JSONObject)
				{
					ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
					JSONObject localizedStrings = (JSONObject)jsonResponse;
					Iterator<?> keys = localizedStrings.keys();
					while (keys.hasNext())
					{
						boolean addThis = true;
						String key = (String)keys.next();
						Object value = localizedStrings.get(key);
						// An array value is read by its last element. An object holding
						// HARMONY_RESULT_LOCL_UNSUPPORTED marks the key for the English retry and
						// skips it here; any other object makes the value null, so the text part
						// of the key is used.
						if (value instanceof JSONArray)
						{
							JSONArray jArray = ((JSONArray)value);
							Object lastObject = jArray.get(jArray.length() - 1);
							if (lastObject instanceof JSONObject)
							{
								JSONObject lastJSONObject = (JSONObject)lastObject;
								if (lastJSONObject.has("HARMONY_RESULT_LOCL_UNSUPPORTED"))
								{
									mLoclFailed.add(key);
									addThis = false;
								}
								else
								{
									value = null;
								}
							}
						}
						if (addThis)
						{
							HashMap<String, String> map = new HashMap<String, String>();
							// The key splits back on "|": slot 0 is the text and slot 1 the
							// context, when present.
							String [] keyContext = key.split("\\|");
							map.put("key", keyContext[0]);
							// JSONObject.NULL equals null, so a JSON null from the server also
							// falls back to the untranslated text.
							if (value == null || value.equals(null))
							{
								value = keyContext[0];
							}
							if (keyContext.length > 1)
							{
								map.put("context", keyContext[1]);
							}
							try
							{
								map.put("value", (String)value);
							}
							catch (Exception e)
							{
								// A number, or an array not ending in an object, falls back to the
								// text part of the key, which is then cached too.
								value = keyContext[0];
								map.put("value", keyContext[0]);
								e.printStackTrace();
							}
							results.add(map);
							synchronized (mStringsCached)
							{
								// The same value put in the map is cached, so later lookups return
								// it without another request.
								mStringsCached.put(key, (String)value);
							}
							synchronized (mStringsRequested)
							{
								// A key leaves the pending list only once it is cached. A key the
								// server never answers stays pending and is not asked for again.
								mStringsRequested.remove(key);
							}
						}
					}
					// Each listener receives the whole batch of this response, one map per key
					// with "key", an optional "context" and "value".
					if (results.size() > 0)
					{
						synchronized (mLocalizerInterfaces)
						{
							for (int i = 0; i < mLocalizerInterfaces.size(); i += 1)
							{
								LocalizerInterface li = mLocalizerInterfaces.get(i);
								if (li != null)
								{
									li.localizeResponse(results);
								}
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean urlUIResponse(String urlToken, ArrayList<Object> objects)
	{
		// Keys the server could not localize in the user's language are asked for again with
		// locale "en" and go through the same urlResponse path. Clearing afterwards is fine
		// because the list is read only while the URL is built.
		if (mLoclFailed.size() > 0)
		{
			String language = "en";
			urlRequestLoclizeKeys(mLoclFailed, language);
			mLoclFailed.clear();
		}
		return false;
	}
}
