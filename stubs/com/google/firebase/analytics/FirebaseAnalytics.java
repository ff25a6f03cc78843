// Stand-in for Firebase Analytics: events go to the Android log, user properties are kept in memory;
// nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";

	private static FirebaseAnalytics instance;

	private final Map<String, String> userProperties = new HashMap<String, String>();
	private boolean collectionEnabled = true;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}

	public synchronized void logEvent(String name, Bundle params) {
		// Names go unchecked here; Firebase Analytics drops events whose names are too long,
		// malformed or reserved.
		if (collectionEnabled)
			Log.d(TAG, "event " + name + " " + params + " user " + userProperties);
	}

	public synchronized void setUserProperty(String name, String value) {
		if (value == null)
			userProperties.remove(name);
		else
			userProperties.put(name, value);
	}

	public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}
}
