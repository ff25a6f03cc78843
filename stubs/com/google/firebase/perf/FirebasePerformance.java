// Stand-in for Firebase Performance Monitoring: traces are timed and written to the Android log
// while collection is enabled; nothing is sent anywhere.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

	private static FirebasePerformance instance;

	private volatile boolean collectionEnabled = true;

	private FirebasePerformance() {
	}

	public static synchronized FirebasePerformance getInstance() {
		if (instance == null)
			instance = new FirebasePerformance();
		return instance;
	}

	public void setPerformanceCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public Trace newTrace(String name) {
		return new Trace(name, collectionEnabled);
	}
}
