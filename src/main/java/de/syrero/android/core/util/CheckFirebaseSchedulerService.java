/*
 * Checks whether scheduled work has recently run, using the "schedulingLast" and "schedulingWhen"
 * timestamps from the shared preferences. If neither test passes, it clears "schedulingLast" and
 * records the "scheduling" and "powerSave" analytics user properties. It then forwards the
 * intent's action and extras to AlternativeJobService so the job runs by that path instead.
 */
package de.syrero.android.core.util;

import android.content.Intent;
import android.content.SharedPreferences;

import de.syrero.android.core.WakeLockService;
import de.syrero.android.core.device.DeviceState;
import de.syrero.android.core.location.LocationHelper;

public class CheckFirebaseSchedulerService extends WakeLockService {

    /**
     * IllegalStateException subtype with a fixed message for the case where scheduling does not
     * work.
     */
    public static class SchedulingNotWorking extends IllegalStateException {

        public SchedulingNotWorking() {
            super("scheduling not working");
        }
    }

    public CheckFirebaseSchedulerService() {
        super(CheckFirebaseSchedulerService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final SharedPreferences pref = LocationHelper.getPreferences(this, null);

        final long last = pref.getLong("schedulingLast", -1);
        final long when = pref.getLong("schedulingWhen", -1);

        boolean scheduling;

        // A missing timestamp counts as not working.
        if (last == -1 || when == -1) {
            scheduling = false;
        } else {

            // Either test is enough. For example, last run 25 hours ago fails okByTime, but when -
            // last of 10 minutes still passes okByDelta.
            boolean okByTime = System.currentTimeMillis() - last < 24 * 60 * 60 * 1000;
            boolean okByDelta = Math.abs(when - last) < 30 * 60 * 1000;

            scheduling = okByTime || okByDelta;
        }

        if (!scheduling) {
            SharedPreferences.Editor prefEdit = pref.edit();
            // Removing "schedulingLast" means later checks also fail until something writes it
            // again.
            prefEdit.remove("schedulingLast");
            prefEdit.apply();

            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
            tracker.setUserProperty("scheduling", "" + false);

            boolean powerMode = DeviceState.isPowerSaveMode(this);
            tracker.setUserProperty("powerSave", "" + powerMode);

            // The new intent targets AlternativeJobService explicitly but keeps the action and all
            // extras, which supply that service's job class, retry count and interval.
            Intent alternativeIntent = new Intent(intent.getAction(), null, this, AlternativeJobService.class);
            alternativeIntent.putExtras(intent);
            startService(alternativeIntent);
        }
    }
}
