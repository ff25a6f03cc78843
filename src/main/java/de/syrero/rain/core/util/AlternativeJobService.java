/*
 * Runs a job whose class name arrives in an intent extra and, when it reports failure, schedules
 * the same intent again through AlarmManager with a longer delay each time. The retry count
 * travels in the intent and indexes retryDelays; after the last entry has been used, the job gives
 * up. Exceptions are reported and never rescheduled.
 */
package de.syrero.rain.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import de.syrero.android.core.BaseIntentService;
import de.syrero.rain.core.GeofenceHandler;

public class AlternativeJobService extends BaseIntentService implements GeofenceHandler
{
    public AlternativeJobService()
    {
        super("AlternativeJobService");
    }

    //retry delays in seconds
    private static final int[] retryDelays = new int[]{30, 60, 120, 240, 480, 960, 1920, 60 * 60};

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String className = intent.getStringExtra("AlternativeJobService.JobServiceExecutable");
        int retries = intent.getIntExtra("AlternativeJobService.retries", 0);
        long recurringInterval = intent.getLongExtra("AlternativeJobService.recurringInterval", -1L);
        try
        {
            // The named class must implement JobExecutable with a public no-argument constructor;
            // it receives all extras, retry keys included.
            boolean success = ((JobExecutable) Class.forName(className).newInstance()).execute(this, intent.getExtras());
            if (!success)
            {
                if (retries >= retryDelays.length)
                {
                    Log.w("RainAlarm", "giving up on " + className + ": " + intent.getAction());
                } else
                {
                    int delay = retryDelays[retries];
                    Log.w("RainAlarm", "trying again " + className + ": " + intent.getAction() + " after " + delay + " s");
                    retries++;
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // At most 3600 * 1000 = 3,600,000 ms, which fits in an int before widening to
                    // long.
                    long time = System.currentTimeMillis() + delay * 1000;
                    Intent intent1 = new Intent(intent);
                    intent1.putExtra("AlternativeJobService.retries", retries);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent
                    // and replaces its extras; cancel clears its earlier alarm before
                    // rescheduling.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    // Recurring jobs restart their repeating schedule at the retry time.
                    if (recurringInterval > 0)
                    {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, recurringInterval, pendingIntent);
                    } else
                    {
                        AlarmCompat.set(alarmManager, AlarmManager.RTC_WAKEUP, time,
                                pendingIntent);
                    }
                }
            }
        } catch (Exception e)
        {
            FirebaseCrash.report(new IllegalStateException(className, e));
        }
    }
}
