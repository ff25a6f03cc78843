/*
 * Runs device registration with the rain server as JobDispatcher jobs, with each job on its own
 * background thread keyed by the job tag. onStartJob records the scheduling time, sets analytics
 * properties on the first run, and replaces any live thread for that tag. It then starts a
 * RemoveJobThread that calls handle, which calls registerDevice with the job extras. The thread
 * then reports jobFinished, asking for a reschedule on failure or exception. The synchronized
 * methods guard the tag-to-thread map they share.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import de.syrero.android.core.device.DeviceState;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.ActionHandler;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.util.RainServerClient;

import java.util.HashMap;

public class GcmRemoveJobService extends JobService implements ActionHandler, RainConstants {

  /**
   * Maps each job tag to its current worker thread. It is read and changed only inside the
   * synchronized removeJob, onStartJob and onStopJob.
   */
  HashMap<String, RemoveJobThread> jobThreads = new HashMap<>();

  class RemoveJobThread extends Thread {

    /**
     * Keeps isInterrupted true even if the thread's own interrupt status is cleared, for example
     * when an InterruptedException is thrown. registerDevice checks
     * Thread.currentThread().isInterrupted(), which reaches this override.
     */
    boolean interruptRequested = false;
    JobParameters jobParameters;

    public RemoveJobThread(JobParameters params) {
      jobParameters = params;
    }

    @Override
    public void interrupt() {
      super.interrupt();
      interruptRequested = true;
    }

    @Override
    public boolean isInterrupted() {
      return interruptRequested || super.isInterrupted();
    }

    @Override
    public void run() {
      boolean success;
      // On any throwable, the entry is dropped, the job is finished with a reschedule request, and
      // the throwable is rethrown. On a normal return, a reschedule is requested only when handle
      // returned false.
      try {
        success = handle(GcmRemoveJobService.this, jobParameters.getExtras());
      } catch (Throwable e) {
        removeJob(jobParameters);
        try {
          jobFinished(jobParameters, true);
        } catch (NullPointerException ignored) {
          // ignored
        }
        throw e;
      }
      removeJob(jobParameters);
      try {
        jobFinished(jobParameters, !success);
      } catch (NullPointerException e) {
        // ignored
      }
    }
  }

  /**
   * A null regId counts as success without contacting the server. Otherwise the result comes from
   * client.register, and an exception is logged and counts as failure. An interrupted worker
   * returns false whatever register said, so the job is rescheduled.
   */
  static boolean registerDevice(Context context, final String locationId, final String regId) {
    boolean ok;
    if (regId == null)
      ok = true;
    else {
      ok = false;
      try {
        RainServerClient client = RainServerClient.getInstance(context);
        ok = client.register(locationId, client.buildParameters(
          locationId, regId, client.getRegistrationId(), 0));
        if (!ok) {
          Log.w("RainAlarm", "GcmRegisterService not successful");
        }
      } catch (Exception e) {
        Log.w("RainAlarm", "GcmRegisterService", e);
      }

      if (Thread.currentThread().isInterrupted()) {
        return false;
      }
    }

    return ok;
  }

  synchronized void removeJob(JobParameters jobParameters) {
    // Compares by identity with the calling thread, so a worker that was replaced cannot evict the
    // entry of its successor.
    if (jobThreads.get(jobParameters.getTag()) == Thread.currentThread()) {
      jobThreads.remove(jobParameters.getTag());
    }
  }

  @Override
  public boolean handle(Context context, Bundle data) {
    return registerDevice(context, data.getString("locationId"),
      data.getString("regId", null));
  }

  @Override
  public synchronized boolean onStartJob(JobParameters jobParameters) {
    SharedPreferences preferences = LocationHelper.getPreferences(this, null);
    // True only before the first job ever stores "schedulingLast", so the analytics properties
    // below are set once.
    boolean firstJob = !preferences.contains("schedulingLast");
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("schedulingLast", System.currentTimeMillis());
    editor.apply();

    if (firstJob) {
      AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
      tracker.setUserProperty("scheduling", Boolean.toString(true));
      tracker.setUserProperty("powerSave", "" + DeviceState.isPowerSaveMode(this));
    }

    RemoveJobThread thread = jobThreads.get(jobParameters.getTag());
    // A thread still running for the same tag is interrupted and replaced. The old thread's
    // removeJob leaves the new thread's entry in place.
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
    }
    thread = new RemoveJobThread(jobParameters);
    jobThreads.put(jobParameters.getTag(), thread);
    thread.start();

    // Returning true tells the dispatcher that the work goes on in the thread, which calls
    // jobFinished itself.
    return true;
  }

  @Override
  public synchronized boolean onStopJob(JobParameters jobParameters) {
    // The entry is removed here, so the interrupted thread's later removeJob finds nothing to
    // remove. The method returns true, asking for a reschedule, only when a live thread was
    // interrupted.
    RemoveJobThread thread = jobThreads.remove(jobParameters.getTag());
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
      return true;
    }
    return false;
  }
}
