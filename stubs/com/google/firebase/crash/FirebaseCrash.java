// Stand-in for Firebase Crash Reporting: reports go to the Android log only.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

	public static void report(Throwable throwable) {
		Log.e("FirebaseCrash", "report", throwable);
	}
}
