/*
 * Keeps a per-server cache of print presets, keyed by preset name, with each preset stored as the
 * server's JSON object. init saves the token and fetches the full list; urlResponse stores every
 * preset marked available, and urlUIResponse then tells the UI interface. Afterwards
 * updatePresetsMessage applies incremental "new", "deleted" and "changed" messages and broadcasts
 * PRESETS_NOTIFICATION with the server ip. Every read and write of the map locks on it, and the
 * getters return null when the name or field is missing.
 */
package com.brirolor.fierygo.fiery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Presets implements URLInterface
{
	private static final String URL_TOKEN_PRESETS = "PRESETS";

	private String mIp;
	private String mServerToken;
	private FieryPresetsUIInterface mUIInterface;
	/**
	 * Maps each name to its preset JSON; a later preset with the same name replaces the earlier
	 * one.
	 */
	private HashMap<String, JSONObject> mPresets = null;

	public Presets(String ip, FieryPresetsUIInterface uiInterface)
	{
		mIp = ip;
		mUIInterface = uiInterface;
		mPresets = new HashMap<String, JSONObject>();
	}

	public void init(String serverToken)
	{
		mServerToken = serverToken;
		// Runs after the token is stored because the request carries mServerToken.
		requestPresetsAsync();
	}

	public void clear()
	{
		synchronized (mPresets)
		{
			mPresets.clear();
		}
	}

	public String getId(String name)
	{
		synchronized (mPresets)
		{
			JSONObject map = mPresets.get(name);
			if (map != null && map.has("id"))
			{
				try
				{
					return map.getString("id");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public String getTimeStampOf(String name)
	{
		synchronized (mPresets)
		{
			JSONObject map = mPresets.get(name);
			if (map != null && map.has("timestamp modified"))
			{
				try
				{
					return map.getString("timestamp modified");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public ArrayList<String> getNames()
	{
		synchronized (mPresets)
		{
			ArrayList<String> names = new ArrayList<String>(mPresets.keySet());
			// Natural String order, so names starting in uppercase sort before lowercase ones.
			Collections.sort(names);
			return names;
		}
	}

	public HashMap<String, String> getAttributes(String name)
	{
		synchronized (mPresets)
		{
			HashMap<String, String> map = null;
			JSONObject generalMap = mPresets.get(name);
			// Only the "num copies" value under the preset's "job" object is exposed. Without
			// either, null is returned, and getString turns a numeric count into text.
			if (generalMap != null && generalMap.has("job"))
			{
				JSONObject jobMap;
				try
				{
					jobMap = (JSONObject) generalMap.get("job");
					if (jobMap.has("num copies"))
					{
						map = new HashMap<String, String>();
						map.put("num copies", jobMap.getString("num copies"));
					}
				}

				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			return map;
		}
	}

	public void updatePresetsMessage(JSONObject object)
	{
		synchronized (mPresets)
		{
			try
			{
				// A missing "type" throws JSONException, which skips the update but still sends
				// the broadcast below.
				String type = (String) object.get("type");
				if (type.equals("new"))
				{
					// A "new" message without an "id" is ignored.
					if (object.has("id"))
					{
						String presetName = (String) object.get("name");
						updateNewPreset(object, presetName);
					}
				}
				else if (type.equals("deleted"))
				{
					mPresets.remove(object.get("name"));
				}
				else if (type.equals("changed"))
				{
					// A "changed" message with available false removes the preset. One for an
					// unknown name that is available is treated as new when it carries an id.
					boolean available = (Boolean) object.get("available");
					if (available)
					{
						if (mPresets.containsKey(object.get("name")))
						{
							if (object.has("attributes"))
							{
								JSONObject origPreset = mPresets.get(object.get("name"));
								JSONObject attributes = (JSONObject) object.get("attributes");
								Iterator<?> attrKeys = attributes.keys();
								while (attrKeys.hasNext())
								{
									String key = (String) attrKeys.next();
									// Attribute values overwrite same-named keys of the stored
									// preset in place, and keys absent from the message are kept.
									origPreset.put(key, attributes.get(key));
								}
							}
						}
						else
						{
							if (object.has("id"))
							{
								String presetName = (String) object.get("name");
								updateNewPreset(object, presetName);
							}
						}
					}
					else
					{
						mPresets.remove(object.get("name"));
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (mPresets != null)
		{
			// Sent after every message, even one that changed nothing, so listeners re-read the
			// presets for the given ip.
			Intent intent = new Intent("PRESETS_NOTIFICATION");
			intent.putExtra("ip", mIp);
			Context context = AppContext.getContext();
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.sendBroadcast(intent);
		}
	}

	// Stores a preset built from the message fields (minus "attributes" and "type") merged with its attributes, if any
	private void updateNewPreset(JSONObject object, String presetName)
	{
		// Example: {"type":"new","id":"7","name":"A","attributes":{"job":{...}}} is stored under
		// "A" as {"id":"7","name":"A","job":{...}}.
		try
		{
			JSONObject newPreset = new JSONObject();
			JSONObject attributes = object.has("attributes") ? (JSONObject) object.get("attributes") : new JSONObject();
			Iterator<?> keys = object.keys();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				if (!(key.equals("attributes") || key.equals("type")))
				{
					newPreset.put(key, object.get(key));
				}
			}
			keys = attributes.keys();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				newPreset.put(key, attributes.get(key));
			}
			mPresets.put(presetName, newPreset);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private boolean requestPresetsAsync()
	{
		String urlString = String.format(Locale.ENGLISH, "https://%s/live/api/v1/presets", mIp);
		URLConnectionTask.getAsync(urlString, URL_TOKEN_PRESETS, mServerToken, this, null);
		return true;
	}

	@Override
	public boolean urlResponse(int serverUrlResponseCode, String serverUrlResponseText, String urlToken, ArrayList<Object> objects)
	{
		if (serverUrlResponseText == null || serverUrlResponseText.equals(""))
		{
			return false;
		}
		try
		{
			if (urlToken.equals(URL_TOKEN_PRESETS))
			{
				Object jsonObject = new JSONTokener(serverUrlResponseText).nextValue();
				if (jsonObject instanceof JSONArray)
				{
					JSONArray arr = (JSONArray) jsonObject;
					synchronized (mPresets)
					{
						for (int i = 0; i < arr.length(); i += 1)
						{
							JSONObject preset = (JSONObject) arr.get(i);
							// Presets with available false are skipped.
							if ((Boolean)preset.get("available"))
							{
								mPresets.put((String)preset.get("name"), preset);
							}
						}
					}
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean urlUIResponse(String urlToken, ArrayList<Object> objects)
	{
		// The UI is told only for the presets token, after urlResponse has filled the map.
		if (urlToken.equals(URL_TOKEN_PRESETS))
		{
			if (mUIInterface != null)
			{
				mUIInterface.didReceivePresets(mIp);
			}
		}
		return false;
	}
}
