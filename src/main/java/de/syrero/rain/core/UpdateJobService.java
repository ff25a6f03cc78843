/*
 * Runs weather update jobs from the Firebase JobDispatcher on their own threads. onStartJob
 * records when scheduling last ran, interrupts any still running thread with the same tag and
 * starts an UpdateJobThread. That thread calls handle with the job's extras, then reports the job
 * finished, asking for a reschedule when the update fails or throws. onStopJob interrupts the
 * thread and asks for a reschedule only if it was still running. runningJobs is the shared state
 * linking these calls.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import de.syrero.android.core.device.DeviceState;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.ActionHandler;
import de.syrero.android.core.util.AnalyticsTracker;

import java.util.HashMap;

public class UpdateJobService extends JobService implements ActionHandler, RainConstants {

	/**
	 * Running threads keyed by job tag; filled in onStartJob and emptied by onStopJob and by each
	 * thread when it ends.
	 */
	HashMap<String, UpdateJobThread> runningJobs = new HashMap<>();

	void removeJob(JobParameters params) {
		synchronized (runningJobs) {
			// only the calling thread's own entry is removed, never a newer thread's
			if (runningJobs.get(params.getTag()) == Thread.currentThread()) {
				runningJobs.remove(params.getTag());
			}
		}
	}

	@Override
	public boolean handle(Context context, Bundle data) {
		String locationId = data.getString("locationId");
		// A triggerAtTime in the future means the job ran early: it reports success without
		// updating, so the job is not rescheduled. A missing time reads as -1 and never counts as
		// future.
		long at = data.getLong("triggerAtTime", -1);
		if (at > System.currentTimeMillis()) {
			return true;
		}

		boolean force = data.getBoolean("force", false);

		// The updater's result becomes the reschedule flag in run. The current thread passed here
		// is the UpdateJobThread when handle is called from run.
		return (new WeatherAlarmUpdater(context, locationId, Thread.currentThread(), force).refresh());
	}

	class UpdateJobThread extends Thread {

		JobParameters params;
		/**
		 * Stays true after interrupt, so isInterrupted keeps reporting it even after the thread's
		 * own interrupt status is cleared, e.g. by a caught InterruptedException.
		 */
		boolean interrupted = false;

		public UpdateJobThread(JobParameters params) {
			this.params = params;
		}

		@Override
		public void interrupt() {
			super.interrupt();

			interrupted = true;
		}

		@Override
		public boolean isInterrupted() {
			return interrupted || super.isInterrupted();
		}

		@Override
		public void run() {
			// stays true when handle throws
			boolean needsReschedule = true;
			try {
				// A false result means the update did not succeed, and the job is reported for
				// rescheduling.
				needsReschedule = !handle(UpdateJobService.this, params.getExtras());
			} finally {
				removeJob(params);
				try {
					// jobFinished is called even after an exception, so the job does not stay
					// open; a NullPointerException from it is ignored.
					UpdateJobService.this.jobFinished(params, needsReschedule);
				} catch (NullPointerException e) {
				}
			}
		}
	}

	@Override
	public boolean onStartJob(JobParameters p) {
		SharedPreferences prefs = LocationHelper.getPreferences(this, null);

		// The first start ever, when schedulingLast was never written, sets the analytics user
		// properties once.
		boolean firstRun = !prefs.contains("schedulingLast");

		SharedPreferences.Editor e = prefs.edit();
		e.putLong("schedulingLast", System.currentTimeMillis());
		e.apply();

		if (firstRun) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
			tracker.setUserProperty("scheduling", "true");
			tracker.setUserProperty("powerSave", "" + DeviceState.isPowerSaveMode(this));
		}

		synchronized (runningJobs) {
			UpdateJobThread t = runningJobs.get(p.getTag());
			if (t != null && t.isAlive()) {
				// interrupt a still running job with the same tag
				t.interrupt();
			}
			t = new UpdateJobThread(p);
			runningJobs.put(p.getTag(), t);
			t.start();
		}

		// the work continues on the thread
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters p) {
		UpdateJobThread t;
		synchronized (runningJobs) {
			t = runningJobs.remove(p.getTag());
		}
		if (t != null && t.isAlive()) {
			t.interrupt();

			// interrupted while running -> reschedule
			return true;
		}

		// nothing running -> no reschedule
		return false;
	}

}
