// Stand-in for Crashlytics: reports and log lines go to the Android log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}

	public static void log(String msg) {
		Log.i(TAG, msg);
	}
}
