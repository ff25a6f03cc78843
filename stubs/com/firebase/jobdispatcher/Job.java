// Stand-in for a JobDispatcher job and its builder. Lifetime, constraints and replaceCurrent are
// taken but not kept: a job always replaces the one with the same tag.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {

	final Class<? extends JobService> service;
	final String tag;
	final boolean recurring;
	final JobTrigger trigger;
	final RetryStrategy retryStrategy;
	final Bundle extras;

	private Job(Builder b) {
		service = b.service;
		tag = b.tag;
		recurring = b.recurring;
		trigger = b.trigger;
		retryStrategy = b.retryStrategy;
		extras = b.extras;
	}

	public static final class Builder {

		private Class<? extends JobService> service;
		private String tag;
		private boolean recurring;
		private JobTrigger trigger = Trigger.NOW;
		private RetryStrategy retryStrategy = new RetryStrategy(RetryStrategy.RETRY_POLICY_EXPONENTIAL, 30, 3600);
		private Bundle extras = new Bundle();

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		public Builder setLifetime(int lifetime) {
			return this;
		}

		public Builder setTrigger(JobTrigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			this.retryStrategy = retryStrategy;
			return this;
		}

		/**
		 * JobDispatcher keeps the constraints, and the job waits until they are met; here they are
		 * dropped, so the job's alarm starts it at its trigger whether or not there is a network.
		 */
		public Builder setConstraints(int... constraints) {
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
