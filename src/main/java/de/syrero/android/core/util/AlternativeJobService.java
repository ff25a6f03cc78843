/*
 * Runs a job whose class is named in the "AlternativeJobService.JobServiceExecutable" extra and
 * reschedules the same intent through AlarmManager when the job throws or returns false. The retry
 * count travels in the intent's own "AlternativeJobService.retries" extra, so each delivery picks
 * the next delay from retryDelays. Once the count reaches the table's length, the job is dropped.
 * A positive "AlternativeJobService.recurringInterval" turns the retry into a repeating alarm.
 * Errors are logged locally and to Crashlytics with the class name as the message.
 */
package de.syrero.android.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.WakeLockService;

public class AlternativeJobService extends WakeLockService {

    /**
     * Backoff delays in seconds, indexed by the retry count. For example, retries 0 waits 30 s and
     * retries 7 waits 3600 s. There are eight entries, so an intent arriving with retries 8 is not
     * rescheduled.
     */
    private static final int[] retryDelays = new int[]{30, 60, 2 * 60, 4 * 60, 8 * 60, 16 * 60, 32 * 60, 60 * 60};

    public AlternativeJobService() {
        super(AlternativeJobService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String executable = intent.getStringExtra("AlternativeJobService.JobServiceExecutable");

        // Defaults to 0 on the first delivery. The default -1 for the interval means a one-shot
        // retry.
        int retries = intent.getIntExtra("AlternativeJobService.retries", 0);
        final long recurringInterval = intent.getLongExtra("AlternativeJobService.recurringInterval", -1L);

        try {
            // The class needs a public no-argument constructor and must implement ActionHandler. A
            // null or unknown name, or a failed cast, lands in the outer catch and is only logged.
            final ActionHandler handler = (ActionHandler) Class.forName(executable).newInstance();

            boolean done;
            try {
                done = handler.handle(this, intent.getExtras());
            } catch (final Throwable e) {
                // The failure branch schedules the retry before rethrowing, so a throwing job is
                // retried just like one that returns false.
                if (retries >= retryDelays.length) {
                    return;
                } else {
                    final int delta = retryDelays[retries];
                    retries++;

                    final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    final long next = System.currentTimeMillis() + delta * 1000;

                    // The copy keeps every original extra, including the class name and interval.
                    // Only the retry count is raised.
                    final Intent retryIntent = new Intent(intent);
                    retryIntent.putExtra("AlternativeJobService.retries", retries);

                    // PendingIntents are matched by Intent equality, which ignores extras. The
                    // cancel below therefore removes any earlier alarm for this intent, and
                    // FLAG_UPDATE_CURRENT puts the new retry count into it.
                    final PendingIntent pendingIntent = PendingIntent.getService(this, 0, //
                            retryIntent, //
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    //remove old operations for this
                    alarmManager.cancel(pendingIntent);

                    if (recurringInterval > 0) {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next, recurringInterval, pendingIntent);
                    } else {
                        DeviceInfo.setAlarmWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, next, pendingIntent);
                    }
                }

                // This rethrow reaches the outer catch when the throwable is an Exception, where
                // it is logged. Errors pass beyond it.
                throw e;
            }

            // A false result runs the same retry steps as an exception but ends quietly.
            if (!done) {
                if (retries >= retryDelays.length) {
                    return;
                } else {
                    final int delta = retryDelays[retries];
                    retries++;

                    final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    final long next = System.currentTimeMillis() + delta * 1000;

                    final Intent retryIntent = new Intent(intent);
                    retryIntent.putExtra("AlternativeJobService.retries", retries);

                    final PendingIntent pendingIntent = PendingIntent.getService(this, 0, //
                            retryIntent, //
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    //remove old operations for this
                    alarmManager.cancel(pendingIntent);

                    if (recurringInterval > 0) {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next, recurringInterval, pendingIntent);
                    } else {
                        DeviceInfo.setAlarmWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, next, pendingIntent);
                    }
                }
            }
        } catch (final Exception e) {
            Log.w("AppCore", e);
            // Wrapping in IllegalStateException with the class name makes the failing job
            // identifiable in the report.
            Crashlytics.logException(new IllegalStateException(executable, e));
        }
    }

}
