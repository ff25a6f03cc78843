// Stand-in for a Firebase Performance trace: measures the time from start to stop and writes it,
// with the attributes, to the Android log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {

	private final String name;
	private final boolean collect;
	private final Map<String, String> attributes = new HashMap<String, String>();
	private long startTime = -1;

	public Trace(String name, boolean collect) {
		this.name = name;
		this.collect = collect;
	}

	public void putAttribute(String attribute, String value) {
		attributes.put(attribute, value);
	}

	public void start() {
		startTime = SystemClock.elapsedRealtime();
	}

	public void stop() {
		if (startTime < 0)
			return;
		if (collect)
			Log.d("FirebasePerformance", "trace " + name + " " + (SystemClock.elapsedRealtime() - startTime) + " ms " + attributes);
		startTime = -1;
	}
}
