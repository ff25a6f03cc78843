/*
 * Location helpers for the rain app on top of LocationHelper. They cover display and alarm radii
 * taken from widget and alarm preferences, PendingIntents that open the main activity, geofence
 * radius sizing from the last stored fix, and LocationUpdater callbacks. remove() first updates
 * the global location and widget sets. It then schedules a server-side removal job through
 * FirebaseJobDispatcher, falling back to an AlarmManager wake-up when scheduling fails or looks
 * stalled. Finally it deletes the location's alarms and clears its preferences.
 */
package de.syrero.rain.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.location.LocationUpdater;
import de.syrero.android.core.util.AlternativeJobService;
import de.syrero.android.core.util.CheckFirebaseSchedulerService;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.rain.core.GcmRemoveJobService;
import de.syrero.rain.core.RainConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocationUtil extends LocationHelper implements LocationUpdater, RainConstants {
    /**
     * Clamps getMaxRadius into the configured range. For example, with a range of 1000..20000, a
     * location with no widget and no enabled alarm (radius -1) shows 1000.
     */
    public static float getDisplayRadius(Context context, String locationId) {
        float radius = getMaxRadius(context, locationId);
        float minRadius = RainUtil.getMinRadius(context);
        float maxRadius = RainUtil.getMaxRadius(context);
        float result;

        if (radius < minRadius)
            result = minRadius;
        else if (radius > maxRadius)
            result = maxRadius;
        else
            result = radius;

        return result;
    }

    /**
     * Starts at -1. If the location has any widget, the widget radius is used. Any enabled alarm
     * with a larger radius then raises it, so the result is the largest radius currently in use,
     * or -1 if none.
     */
    public static float getMaxRadius(Context context, String locationId) {
        SharedPreferences prefs = getPreferences(context, locationId);
        int widgetIds[] = getWidgetIds(context, locationId);
        float radius = -1;

        if (widgetIds.length > 0)
            radius = prefs.getFloat("radiusWidget", RainUtil.getDefaultRadius(context));

        AlarmPrefs ap = new AlarmPrefs(context, locationId);
        AlarmPrefs.AlarmData[] alarms = ap.getAlarms();

        for (AlarmPrefs.AlarmData data : alarms) {
            if (data.enabled && data.radius > radius)
                radius = data.radius;
        }

        return radius;
    }

    public static PendingIntent getPendingIntent(Context context, String locationId, int realWidgetId) {
        // The action includes the location and widget id. Intents that differ only in extras count
        // as the same PendingIntent, so without this FLAG_UPDATE_CURRENT would overwrite one
        // widget's extras with another's.
        Intent intent = new Intent(locationId + "_" + realWidgetId, null, context, RainUtil.getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("realWidgetId", realWidgetId);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getPendingIntentNotification(Context context, String locationId) {
        // The action is the location id alone; a null id becomes the string "null" through the
        // concatenation.
        Intent intent = new Intent(locationId + "", null, context, RainUtil.getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("notification", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void remove(Context context, String locationId) {
        if (locationId == null)
            return;

        SharedPreferences defaultPrefs = LocationUtil.getPreferences(context, null);
        SharedPreferences.Editor edit = defaultPrefs.edit();

        // The stored set is copied before removing the id, because a set returned by getStringSet
        // must not be modified in place.
        Set<String> locationIdsOld = defaultPrefs.getStringSet("locations", null);
        Set<String> locationIdsNew;

        if (locationIdsOld == null)
            locationIdsNew = new HashSet<String>(1);
        else
            locationIdsNew = new HashSet<String>(locationIdsOld);

        locationIdsNew.remove(locationId);

        edit.putStringSet("locations", locationIdsNew);

        int widgetIds[] = LocationUtil.getWidgetIds(context, locationId);

        if (widgetIds.length > 0) {
            // The ids of this location's widgets are merged into the global "widgets" set, which
            // starts empty if the key is missing.
            Set<String> keepWidgetIds = new HashSet<String>(defaultPrefs.getStringSet("widgets", Collections.<String>emptySet()));
            for (int widgetId : widgetIds) {
                keepWidgetIds.add(Integer.toString(widgetId));
            }
            edit.putStringSet("widgets", keepWidgetIds);
        }

        edit.apply();

        // Schedule the remove job; fall back to an alarm if the dispatcher is not usable
        final Bundle extras = new Bundle();
        if (locationId != null)
            extras.putString("locationId", locationId);
        // When regId is null, the Bundle omits the key, while the fallback intent below still puts
        // a null extra.
        String regId = RainServerClient.getInstance(context).getStoredRegistrationId();
        if (regId != null)
            extras.putString("regId", regId);
        try {
            Driver driver = new GooglePlayDriver(context);
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
            // The tag is unique per location and replaces any pending job with the same tag.
            // Retries back off exponentially from 150 to 43200 seconds and wait for any network.
            Job job = dispatcher.newJobBuilder()
                    .setService(GcmRemoveJobService.class)
                    .setTag("gcmRemove_" + locationId)
                    .setRecurring(false)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.NOW)
                    .setReplaceCurrent(true)
                    .setRetryStrategy(dispatcher.newRetryStrategy(RetryStrategy.RETRY_POLICY_EXPONENTIAL, 150, 43200))
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .setExtras(extras)
                    .build();
            dispatcher.mustSchedule(job);

            Editor edit2 = defaultPrefs.edit();
            // Records the time the job is expected to run, one minute from now. The check below
            // compares it against the last run time the job recorded.
            edit2.putLong("schedulingWhen", System.currentTimeMillis() + 60000);
            edit2.apply();

            long schedulingLast = DataUpgrader.getLongPref(defaultPrefs, "schedulingLast");
            long schedulingWhen = defaultPrefs.getLong("schedulingWhen", -1);

            // Scheduling counts as not working if either timestamp reads -1, or if the last run is
            // over 24 hours old and differs from the expected time by 30 minutes or more. Example:
            // a last run two days ago against an expected time of now plus 60 s fails the check.
            boolean working = !((schedulingLast == -1) || (schedulingWhen == -1)
                    || (((System.currentTimeMillis() - schedulingLast) < 1000 * 60 * 60 * 24) ? false : Math.abs(schedulingWhen - schedulingLast) >= 30 * 60 * 1000));

            if (!working)
                throw new CheckFirebaseSchedulerService.SchedulingNotWorking();
        } catch (Throwable ex) {
            // The internal "not working" signal is not logged; real dispatcher failures are logged
            // as warnings and reported.
            if (!(ex instanceof CheckFirebaseSchedulerService.SchedulingNotWorking)) {
                Log.w("RainAlarm", "Firebase dispatcher not available, falling back to standard Service");
                Crashlytics.logException(ex);
            }
            // The fallback asks AlternativeJobService to run GcmRemoveJobService by class name.
            // The wake-up fires 60 s later, even in idle mode, and the action is unique per
            // location.
            Intent intent = new Intent("gcmRemoveA_" + locationId, null, context, AlternativeJobService.class);
            intent.putExtra("AlternativeJobService.JobServiceExecutable", GcmRemoveJobService.class.getName());
            intent.putExtra("locationId", locationId);
            intent.putExtra("regId", regId);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            DeviceInfo.setAlarmWhileIdle(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pi);
        }

        // remove all alarms of this location
        AlarmPrefs ap = new AlarmPrefs(context, locationId);
        // Each alarm is removed by id through AlarmPrefs before the location's own preferences are
        // wiped.
        AlarmPrefs.AlarmData[] alarms = ap.getAlarms();
        for (AlarmPrefs.AlarmData alarm : alarms) {
            ap.removeAlarm(alarm.id);
        }

        // Clear all data for this location
        SharedPreferences prefs = getPreferences(context, locationId);
        Editor editor = prefs.edit();
        // Clears every key of this location's preference file, applied asynchronously.
        editor.clear();
        editor.apply();
    }

    /**
     * Worked example: an interval of 30 gives 2500, and an accuracy of 50 makes it 2550. With a
     * speed of 10 and no usable time difference, the travel estimate is 10·1800 = 18000. Since
     * 0.9·18000 > 2550, the radius becomes 19800, which lies inside 1000..50000.
     */
    public float getGeofenceRadius(Context context, double[] targetLocation, int geofenceInterval) {
        SharedPreferences prefs = getPreferences(context, null);
        float accuracy = prefs.getFloat("location_accuracy_actual", Float.MAX_VALUE);
        float speed = prefs.getFloat("location_speed_actual", 0);
        long time = prefs.getLong("xytime_actual", -1);
        long timeBefore = prefs.getLong("xytime_actual_before", -1);

        // The elapsed time between the last two fixes is used only when both timestamps are
        // positive; otherwise -1 selects the interval-based fallback.
        if (time > 0 && timeBefore > 0)
            time -= timeBefore;
        else
            time = -1;

        // Scales linearly with the interval and is capped at 2500. For example, 12 gives 1000, and
        // 30 or more gives 2500.
        float geofenceDefaultRadius = (geofenceInterval * 2500.0f) / 30.0f;

        if (geofenceDefaultRadius > 2500.0f)
            geofenceDefaultRadius = 2500.0f;

        float radius;

        // A missing (MAX_VALUE) or non-positive accuracy adds nothing to the radius.
        if (accuracy < Float.MAX_VALUE && accuracy > 0)
            radius = geofenceDefaultRadius + accuracy;
        else
            radius = geofenceDefaultRadius;

        // The travel estimate replaces the radius only when 90% of it still exceeds the current
        // radius, and then it gets a 10% margin.
        if (speed > 0) {
            // Calculate how far the user may travel in the interval
            radius = (float) ((speed * (time <= 0 ? (60 * geofenceInterval) : time)) * 0.9 >
                    radius ? (speed * (time <= 0 ? (60 * geofenceInterval) : time)) * 1.1
                    : radius);
        }

        // clamp the radius to 1000..50000
        if (radius > 50000)
            radius = 50000;
        else if (radius < 1000)
            radius = 1000;

        return radius;
    }

    @Override
    public void locationChanged(Context context, String locationId) {
        AlarmUtil.scheduleCheck(context, locationId, "locationChanged");
    }

    @Override
    public int getInterval(Context context) {
        int interval;
        final SharedPreferences preferences = LocationHelper.getPreferences(context, null);
        boolean useGeofence = LocationHelper.useGeofence(context);
        // Without geofencing the default is -1. With geofencing, a missing or negative stored
        // value becomes 30.
        interval = preferences.getInt("locationInterval", useGeofence ? 30 : -1);
        if (useGeofence && interval < 0)
            interval = 30;
        return interval;
    }

    @Override
    public int getIntervalDefault(Context context) {
        return 30;
    }

    @Override
    public boolean isAlarm(Context context, String queriedLocationId) {
        // Locations alarm by default when the key is absent.
        return getPreferences(context, queriedLocationId).getBoolean("alarm", true);
    }
}
