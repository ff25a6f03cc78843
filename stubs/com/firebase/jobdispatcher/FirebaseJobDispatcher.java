// Stand-in for the JobDispatcher front end: builds jobs and hands them to its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

	private final Driver driver;

	public FirebaseJobDispatcher(Driver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public RetryStrategy newRetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
		return new RetryStrategy(policy, initialBackoff, maximumBackoff);
	}

	public void mustSchedule(Job job) {
		driver.schedule(job);
	}

	public void cancel(String tag) {
		driver.cancel(tag);
	}
}
