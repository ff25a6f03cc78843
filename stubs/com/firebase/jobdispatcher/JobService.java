// Stand-in for the JobDispatcher job service: a Service that runs each job the alarm of
// GooglePlayDriver starts it with. A recurring job is set again at each run; a job that finishes
// asking to be rescheduled, or is stopped by the service's end, runs again after its backoff.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class JobService extends Service {

	private final Set<JobParameters> running = new HashSet<JobParameters>();
	private int lastStartId;

	/** Returns true while the job goes on in the background; it ends with jobFinished. */
	public abstract boolean onStartJob(JobParameters job);

	/** Returns true to have the stopped job run again. */
	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (running) {
			lastStartId = startId;
		}
		if (intent == null || intent.getAction() == null) {
			finish(null, false);
			return START_NOT_STICKY;
		}
		int interval = intent.getIntExtra(GooglePlayDriver.EXTRA_INTERVAL, 0);
		if (interval > 0) {
			Intent next = new Intent(intent);
			next.removeExtra(GooglePlayDriver.EXTRA_TRIES);
			GooglePlayDriver.arm(this, next, interval);
		}
		JobParameters params = new JobParameters(intent);
		synchronized (running) {
			running.add(params);
		}
		if (!onStartJob(params))
			finish(params, false);
		return START_NOT_STICKY;
	}

	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		finish(job, needsReschedule);
	}

	/** Stops the service once no job is left running. */
	private void finish(JobParameters job, boolean needsReschedule) {
		int stopId;
		synchronized (running) {
			if (job != null && !running.remove(job))
				return;
			stopId = running.isEmpty() ? lastStartId : 0;
		}
		if (needsReschedule)
			GooglePlayDriver.retry(this, job.intent);
		if (stopId != 0)
			stopSelf(stopId);
	}

	@Override
	public void onDestroy() {
		List<JobParameters> stopped;
		synchronized (running) {
			stopped = new ArrayList<JobParameters>(running);
			running.clear();
		}
		for (JobParameters job : stopped) {
			if (onStopJob(job))
				GooglePlayDriver.retry(this, job.intent);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
