// Stand-in for the JobDispatcher trigger factory.
package com.firebase.jobdispatcher;

public final class Trigger {

	/** Run as soon as possible. */
	public static final JobTrigger NOW = new JobTrigger(0, 0);

	private Trigger() {
	}

	/** Run between windowStart and windowEnd seconds from now. */
	public static JobTrigger executionWindow(int windowStart, int windowEnd) {
		return new JobTrigger(windowStart, windowEnd);
	}
}
