// Stand-in for JobDispatcher constraints. The alarm-based stand-in does not wait for them.
package com.firebase.jobdispatcher;

public final class Constraint {

	public static final int ON_ANY_NETWORK = 2;

	private Constraint() {
	}
}
