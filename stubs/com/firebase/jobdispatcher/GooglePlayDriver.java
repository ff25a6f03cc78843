// Stand-in for the JobDispatcher driver: jobs are alarms of the framework's AlarmManager. The alarm
// starts the job's service with an intent whose action is the tag and which carries the extras;
// the tag's service is remembered so that a job can be cancelled by tag.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class GooglePlayDriver implements Driver {

	static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.extras";
	static final String EXTRA_INTERVAL = "com.firebase.jobdispatcher.interval";
	static final String EXTRA_INITIAL_BACKOFF = "com.firebase.jobdispatcher.initialBackoff";
	static final String EXTRA_MAXIMUM_BACKOFF = "com.firebase.jobdispatcher.maximumBackoff";
	static final String EXTRA_TRIES = "com.firebase.jobdispatcher.tries";

	private final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context;
	}

	@Override
	public void schedule(Job job) {
		Intent intent = new Intent(job.tag, null, context, job.service);
		intent.putExtra(EXTRA_EXTRAS, job.extras);
		if (job.recurring)
			intent.putExtra(EXTRA_INTERVAL, job.trigger.windowStart);
		intent.putExtra(EXTRA_INITIAL_BACKOFF, job.retryStrategy.initialBackoff);
		intent.putExtra(EXTRA_MAXIMUM_BACKOFF, job.retryStrategy.maximumBackoff);
		tags(context).edit().putString(job.tag, job.service.getName()).apply();
		arm(context, intent, job.trigger.windowStart);
	}

	@Override
	public void cancel(String tag) {
		SharedPreferences tags = tags(context);
		String service = tags.getString(tag, null);
		if (service == null)
			return;
		Intent intent = new Intent(tag).setClassName(context, service);
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		pi.cancel();
		tags.edit().remove(tag).apply();
	}

	private static SharedPreferences tags(Context context) {
		return context.getSharedPreferences("com.firebase.jobdispatcher", Context.MODE_PRIVATE);
	}

	/** Sets the alarm that starts the intent's service in delay seconds, replacing one for the same tag. */
	static void arm(Context context, Intent intent, long delay) {
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + delay * 1000, pi);
	}

	/** Runs the job of the intent again after its exponential backoff. */
	static void retry(Context context, Intent intent) {
		int tries = intent.getIntExtra(EXTRA_TRIES, 0);
		long delay = Math.min((long) intent.getIntExtra(EXTRA_INITIAL_BACKOFF, 30) << Math.min(tries, 30),
				intent.getIntExtra(EXTRA_MAXIMUM_BACKOFF, 3600));
		arm(context, new Intent(intent).putExtra(EXTRA_TRIES, tries + 1), delay);
	}
}
