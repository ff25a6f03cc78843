// Stand-in for Firebase Remote Config: there is no config server, so the values are the in-app
// defaults read from an XML resource; a fetch completes at once with nothing new.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	private final Context context;
	private final Map<String, String> values = new HashMap<String, String>();

	private FirebaseRemoteConfig(Context context) {
		this.context = context;
	}

	/** Null while no application context is known (the init provider has not run). */
	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			Context context = FirebaseInitProvider.getAppContext();
			if (context != null)
				instance = new FirebaseRemoteConfig(context);
		}
		return instance;
	}

	/**
	 * Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
	 */
	public synchronized void setDefaults(int resourceId) {
		Map<String, String> defaults = new HashMap<String, String>();
		XmlResourceParser parser = context.getResources().getXml(resourceId);
		try {
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if ("key".equals(parser.getName()))
						key = parser.nextText();
					else if ("value".equals(parser.getName()))
						value = parser.nextText();
				} else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
					if (key != null && value != null)
						defaults.put(key, value);
					key = null;
					value = null;
				}
			}
		} catch (Exception e) {
			Log.w("FirebaseRemoteConfig", "setDefaults", e);
			return;
		} finally {
			parser.close();
		}
		values.clear();
		values.putAll(defaults);
	}

	public Task<Void> fetch() {
		return new Task<Void>(true);
	}

	/** Nothing is ever fetched, so there is nothing to activate. */
	public boolean activateFetched() {
		return false;
	}

	public synchronized String getString(String key) {
		String value = values.get(key);
		return value != null ? value : "";
	}
}
