// Stand-in for JobDispatcher lifetimes. Jobs are scheduled as alarms, which do not outlive a reboot.
package com.firebase.jobdispatcher;

public final class Lifetime {

	public static final int FOREVER = 2;

	private Lifetime() {
	}
}
