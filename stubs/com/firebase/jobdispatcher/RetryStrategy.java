// Stand-in for a JobDispatcher retry strategy: a job that asks to be rescheduled runs again after
// initialBackoff seconds, doubled on each further retry up to maximumBackoff seconds.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

	public static final int RETRY_POLICY_EXPONENTIAL = 1;

	final int initialBackoff;
	final int maximumBackoff;

	RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
		this.initialBackoff = initialBackoff;
		this.maximumBackoff = maximumBackoff;
	}
}
