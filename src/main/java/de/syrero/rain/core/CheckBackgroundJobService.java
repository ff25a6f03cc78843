/*
 * Keeps the push registration on the rain server in step with the alarm settings of each location,
 * and schedules the periodic UpdateJobService run. onStartJob records the run time, cancels a
 * pending check alarm and starts a JobThread for the job's tag. The thread calls handle, which
 * calls checkRegistration; that fetches a registration id and calls updateRegistration for this
 * location and, in some cases, for every other location. updateRegistration applies timed alarm
 * switches, registers with the server when needed, then schedules the update job through
 * FirebaseJobDispatcher with an AlarmManager fallback, or cancels both. computeNextTime derives
 * the trigger time from the stored last check, the interval and the enabled alarm windows.
 */
package de.syrero.rain.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import de.syrero.android.core.device.DeviceState;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.ActionHandler;
import de.syrero.android.core.util.AlternativeJobService;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.CheckFirebaseSchedulerService;
import de.syrero.android.core.util.HttpHelper;
import de.syrero.android.core.util.HttpIOException;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.DataUpgrader;
import de.syrero.rain.core.util.ExternalStorageReceiver;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainServerClient;
import de.syrero.rain.core.util.StartupChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * A job service which does GCM registration and registration update.
 */
public class CheckBackgroundJobService extends JobService implements ActionHandler, RainConstants {

    /**
     * Maps a job tag to the thread currently running it. It is only touched inside the
     * synchronized onStartJob, onStopJob and removeJob, so a restarted tag replaces and interrupts
     * the older thread.
     */
    HashMap<String, JobThread> jobThreads = new HashMap<String, JobThread>();


    /**
     * Widens an interval given in minutes: values 51 to 90 become 90, values up to 50 are doubled,
     * and values above 90 are returned unchanged. Examples: 30 gives 60, 60 gives 90, 120 gives
     * 120.
     */
    static int scaleInterval(int alarmIntervall) {

        if (alarmIntervall > 50 && alarmIntervall <= 90) {
            alarmIntervall = 90;
        } else if (alarmIntervall <= 90) {
            alarmIntervall = (int) (Math.floor(alarmIntervall * 2));
        }

        return alarmIntervall;
    }

    /**
     * Returns the epoch millis of the next check: the last check time plus the interval. In modes
     * 1 and 2 the interval is stretched to the start of the nearest enabled alarm window when the
     * projected time falls outside every window; other modes count as inside a window. With force
     * the raw value is returned; otherwise an inside-window result fires half an interval early
     * and is clamped to at least 2 seconds from now.
     */
    static long computeNextTime(Context context, String locationId, int regIdMode, boolean force) {

        SharedPreferences prefsG = LocationHelper.getPreferences(context, locationId);

        // With no stored "time", alarmLast is -1, so next lands near the epoch and the non-forced
        // clamp later raises it to now plus 2 seconds.
        long alarmLast = prefsG.getLong("time", -1);
        long alarmLastAlarm = prefsG.getLong("time_lastAlarm", -1);

        // The stored interval counts 5-minute units, so the default of 6 gives 30 minutes.
        int minutes = prefsG.getInt("interval", 6) * 5;
        // In mode 1, when the last check has the same timestamp as the last alarm, the interval is
        // widened through scaleInterval, for example from 30 to 60 minutes.
        if (regIdMode == 1 && alarmLast != -1 && alarmLast == alarmLastAlarm) {
            minutes = CheckBackgroundJobService.scaleInterval(minutes);
        }

        boolean insideWindow = false;

        if (regIdMode == 2 || regIdMode == 1) {

            int intervalInMinutes = minutes;

            // The calendar starts at now when no positive last time is stored, otherwise at the
            // last check. Adding the interval gives the projected next check, which is then
            // reduced to minutes since local midnight (0 to 1439).
            Calendar c = Calendar.getInstance();
            if (alarmLast > 0) {
                c.setTimeInMillis(alarmLast);
            }

            c.add(Calendar.MINUTE, intervalInMinutes);

            int currentHour = c.get(Calendar.HOUR_OF_DAY);
            int currentMinute = c.get(Calendar.MINUTE);
            currentMinute = currentHour * 60 + currentMinute;

            AlarmPrefs.AlarmData ads[] = new AlarmPrefs(context, locationId).getAlarms();

            ArrayList<Integer> minutesList = new ArrayList<Integer>(ads.length);

            // Each alarm window has start and end minutes of the day. An end before the start
            // means the window wraps past midnight, and start equal to end counts as always
            // inside.
            for (int i = 0; i < ads.length; i++) {

                AlarmPrefs.AlarmData ad = ads[i];
                if (!ad.enabled) {
                    continue;
                }
                // outside of the alarm's time window: remember the minutes until it starts
                if (ad.start != ad.end
                        && (ad.start < ad.end && (ad.start > currentMinute || currentMinute >= ad.end)
                        || ad.start > ad.end && ad.start > currentMinute && currentMinute >= ad.end)) {
                    // The wait is the minutes from the projected time to the window start plus the
                    // base interval. Example: projected 480, start 600, interval 30 gives 150. If
                    // the start has already passed today, the wait wraps to tomorrow: projected
                    // 1200, start 360, interval 30 gives 1440 - 1200 + 30 + 360 = 630.
                    if (ad.start > currentMinute) {
                        minutesList.add(ad.start - currentMinute + intervalInMinutes);
                    } else {
                        minutesList.add(1440 - currentMinute + intervalInMinutes + ad.start);
                    }
                } else {
                    // One enabled window that contains the projected time is enough to keep the
                    // plain interval.
                    insideWindow = true;
                    break;
                }
            }

            // When no window contains the time, the shortest wait wins. With no enabled alarms the
            // interval is unchanged, but insideWindow stays false.
            if (!insideWindow && minutesList.size() > 0) {

                Collections.sort(minutesList);
                minutes = minutesList.get(0);
            }
        } else {
            insideWindow = true;
        }

        // 60000 ms per minute; for example, 30 minutes adds 1,800,000 ms to alarmLast.
        long next = alarmLast + 60000 * minutes;

        if (!force) {
            // minutes * 30000 ms is half the interval, so inside a window a 30-minute interval
            // fires 15 minutes early. Intervals of one minute are not shifted.
            if (insideWindow && minutes > 1) {
                next -= minutes * 30000;
            }

            long min = System.currentTimeMillis() + 2000;
            if (next < min) {
                next = min;
            }
        }


        return next;
    }


    /**
     * Stores the last registration error in the global preferences. The short entry holds the root
     * cause message; the long entry holds both the root and the outer class and message, each
     * prefixed with the date and the where text. When there is no tracked id, it also clears the
     * client registration, stores a user-visible gcm_problem message and logs a gcm_fail analytics
     * event. It then sends the exception to Crashlytics, except for expected IOException cases and
     * HTTP errors that HttpHelper.isFatal does not flag.
     */
    static void reportGcmError(Context context, String regIdTracked, Exception error, String where) {

        // A null error is replaced so the cause walk and the getMessage calls below have an object
        // to work on.
        if (error == null) {
            error = new NullPointerException("no root");
        }

        SharedPreferences preferences = LocationHelper.getPreferences(context, null);


        String errorOrg = error.getMessage();

        Throwable e = error;
        // Follows getCause to the innermost throwable. Its message drives the short entry and the
        // expected-error check.
        while (true) {

            Throwable c = e.getCause();
            if (c == null) {
                break;
            }

            e = c;
        }

        String errorRoot = e.getMessage();

        if (where == null) {
            where = "";
        }

        where = new Date().toString() + " " + where + " ";

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gcm_error_last", where + errorRoot);
        editor.putString("gcm_error_lastMore", where + e.getClass().getName() + ": " + errorRoot + " - " + error.getClass().getName() + ": " + errorOrg);
        editor.apply();

        // With a tracked id present, only the two error entries above are written.
        if (regIdTracked == null) {

            RainServerClient client = RainServerClient.getInstance(context);
            client.clearRegistration();

            editor = preferences.edit();
            editor.putString("clientMessage", String.format(context.getText(AppResources.Strings.gcm_problem).toString(), errorOrg));
            editor.apply();

            Bundle b = new Bundle();
            b.putString("gcm_error_last", errorRoot);
            AnalyticsTracker.getInstance(context).logEvent("gcm_fail", b);

            // The listed root messages on an IOException, or an outer message of "Push
            // notifications not allowed", produce no crash report.
            if (error instanceof IOException
                    && (errorRoot != null && (errorRoot.equals("TIMEOUT") || errorRoot.equals("MISSING_INSTANCEID_SERVICE") || errorRoot.equals("SERVICE_NOT_AVAILABLE") || errorRoot.equals("PHONE_REGISTRATION_ERROR") || errorRoot.equals("AUTHENTICATION_FAILED") || errorRoot.equals("TOO_MANY_REGISTRATIONS")) || (errorOrg != null && errorOrg.equals("Push notifications not allowed")))) {
                // expected registration errors are not reported
            } else if (error instanceof IOException) {

                if (HttpHelper.isFatal(error)) {
                    Crashlytics.logException(error);
                }

            } else {
                Crashlytics.logException(error);
            }
        }
    }

    /**
     * Returns false when registration fails or the thread is interrupted, and true otherwise. The
     * steps run in order: apply due alarm switches, compare the old and new mode, compare
     * parameters and location, register or schedule, store the mode only on success, and broadcast
     * registrationComplete. A null locationId works on the global preferences.
     */
    static boolean updateRegistration(Context context, String locationId, String regIdUntracked, String regIdTracked, boolean force) {

        final SharedPreferences prefsOrg = LocationHelper.getPreferences(context, null);
        SharedPreferences prefs = locationId == null ? prefsOrg : LocationHelper.getPreferences(context, locationId);

        long now = System.currentTimeMillis();

        // The code uses the value under "alarmsEnabledTime" as the moment to turn alarms off, and
        // the value under "alarmsDisabledTime" as the moment to turn them on. Long.MAX_VALUE means
        // no switch is pending.
        long disable = prefs.getLong("alarmsEnabledTime", Long.MAX_VALUE);
        long enable = prefs.getLong("alarmsDisabledTime", Long.MAX_VALUE);

        // A switch whose time has passed sets the alarm flag and clears both times, so it applies
        // once. Disable is checked first and wins when both are due. The local disable and enable
        // values are still used further down.
        if (disable < now) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("alarm", false);
            editor.remove("alarmsEnabledTime");
            editor.remove("alarmsDisabledTime");
            editor.apply();
        } else if (enable < now) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("alarm", true);
            editor.remove("alarmsEnabledTime");
            editor.remove("alarmsDisabledTime");
            editor.remove("snoozeHint");
            editor.apply();
        }

        boolean needsRegUntracked = AlarmUtil.needsRegistration(context, locationId, regIdUntracked);
        boolean result = true;

        // The old mode is -1 when none was stored. A mode change is sent to analytics as both an
        // event and a user property.
        int regIdModeOld = prefs.getInt("regIdMode", -1);
        int regIdModeNew = AlarmUtil.getAlarmStateIfEnabled(context, locationId);

        if (regIdModeOld != regIdModeNew) {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
            Bundle b = new Bundle();
            b.putString("item_id", "" + regIdModeNew);
            analyticsTracker.logEvent("gcm_mode", b);
            analyticsTracker.setUserProperty("gcm_mode", "" + regIdModeNew);
        }

        RainServerClient client = RainServerClient.getInstance(context);

        String serverParameters = client.getStoredParameters(locationId);
        StringBuilder serverParametersNew = client.buildParameters(locationId, regIdUntracked, client.getRegistrationId(), regIdModeNew);
        double[] location = LocationUtil.queryCurrentLocation(context, locationId);

        // A new registration is needed when forced, when the built parameter string differs from
        // the stored one, or when the location differs. Mode 0 compares the out-of-range pair
        // (360, 360); other modes compare the queried coordinates.
        boolean parametersUpdated = force || !serverParameters.equals(serverParametersNew.toString())
                || !client.isSameLocation(locationId, regIdModeNew == 0 ? 360 : location[0], regIdModeNew != 0 ? location[1] : 360);

        // A new mode of -1, or unchanged parameters and mode, skips registering, scheduling and
        // storing; the broadcast below still goes out.
        if (regIdModeNew != -1 && (parametersUpdated || regIdModeNew != regIdModeOld)) {

            long timePush = -1;

            // In mode 0 with no registration needed, an update is scheduled only for a pending
            // enable time, 2 s after it. Otherwise the location registers without a position;
            // timePush stays -1, so the later branch cancels any scheduled update.
            if (regIdModeNew == 0) {
                if (!needsRegUntracked) {

                    if (enable != Long.MAX_VALUE) {
                        timePush = enable + 2000;
                    }
                } else if (regIdUntracked != null) {

                    // result starts false so that an exception leaves it false; the failure is
                    // only logged here.
                    result = false;
                    try {
                        result = client.register(locationId, serverParametersNew);
                        if (!result) {
                            Log.w("RainAlarm", "GcmRegisterService not successful");
                        }

                    } catch (Exception e) {
                        Log.w("RainAlarm", "GcmRegisterService", e);
                    }

                    // The JobThread override of isInterrupted also reports an interrupt from
                    // onStopJob or from a newer start. Returning here skips storing the mode and
                    // sending the broadcast.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                }
            } else if (needsRegUntracked) {
                {
                    // -4 remains when a non-HTTP exception is thrown, so the failure branch
                    // reports "server problem -4".
                    int code = -4;
                    Exception ex = null;
                    try {
                        code = client.registerAndStore(regIdUntracked, locationId, location[0], location[1], serverParametersNew);

                        if (code != 200) {
                            Log.w("RainAlarm", "GcmRegisterService not successful");
                        }

                    } catch (HttpIOException c) {
                        ex = c;
                        code = c.getStatusCode();
                        Log.w("RainAlarm", "GcmRegisterService", ex);

                    } catch (Exception e) {
                        ex = e;
                        Log.w("RainAlarm", "GcmRegisterService", ex);

                    }

                    // On success, a registration made without a tracked id logs gcm_success with
                    // the previous error. A stored client message that starts with the gcm_problem
                    // text formatted with an empty argument is removed, matching how
                    // reportGcmError built it.
                    if (code == 200) {
                        if (regIdTracked == null) {

                            Bundle b = new Bundle();
                            b.putString("gcm_error_last", prefsOrg.getString("gcm_error_last", "none"));
                            AnalyticsTracker.getInstance(context).logEvent("gcm_success", b);
                        }

                        String cm = prefsOrg.getString("clientMessage", null);
                        String prefix = String.format(context.getString(AppResources.Strings.gcm_problem), "");
                        if (cm != null && cm.startsWith(prefix)) {
                            SharedPreferences.Editor editor = prefsOrg.edit();
                            editor.remove("clientMessage");
                            editor.apply();
                        }


                    } else {
                        // Failures that are not HTTP failures are wrapped in an IOException that
                        // carries the code and keeps the original exception as the cause.
                        reportGcmError(context, regIdTracked, ex == null || !(ex instanceof HttpIOException) ? new IOException("server problem " + code, ex) : ex, "server");

                        // Without a tracked id, the method runs again with both ids null and
                        // returns that result.
                        if (regIdTracked == null) {
                            return updateRegistration(context, locationId, null, null, force);
                        }

                        result = false;
                    }
                }
            } else {

                // In other modes with a current registration, the trigger comes from
                // computeNextTime. If the pending disable time falls before it, alarms are
                // switched off now and checkRegistration restarts the whole check with the new
                // state.
                timePush = CheckBackgroundJobService.computeNextTime(context, locationId, regIdModeNew, false);
                if (disable < timePush) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("alarm", false);
                    editor.remove("alarmsEnabledTime");
                    editor.remove("alarmsDisabledTime");
                    editor.apply();

                    return checkRegistration(context, locationId, force);
                }
            }

            // Scheduling needs an existing registration and a trigger time. Otherwise the else
            // branch cancels both the fallback alarm and the dispatcher job for this location.
            if (!needsRegUntracked && timePush != -1) {

                ExternalStorageReceiver.enableComponent(context);
                // The execution window is minutes to minutes + 1, in seconds; for example, 30
                // gives 1800 to 1860 s. Retries back off exponentially from 150 s up to 43200 s
                // (12 h). The tag is "update_" + locationId, which reads "update_null" for the
                // global location, and replaceCurrent overwrites any earlier schedule.
                int minutes = prefs.getInt("interval", 6) * 5;
                try {
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    Bundle b = new Bundle();
                    if (locationId != null) {
                        b.putString("locationId", locationId);
                    }
                    b.putLong("triggerAtTime", timePush);
                    dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(UpdateJobService.class).setTag("update_" + locationId).setRecurring(true).setLifetime(Lifetime.FOREVER).setTrigger(Trigger.executionWindow(minutes * 60, (minutes + 1) * 60)).setReplaceCurrent(true).setRetryStrategy(dispatcher.newRetryStrategy(RetryStrategy.RETRY_POLICY_EXPONENTIAL, 150, 43200)).setConstraints(Constraint.ON_ANY_NETWORK).setExtras(b).build());

                    long schedulingLast = DataUpgrader.getLongPref(prefsOrg, "schedulingLast");
                    long schedulingWhen = prefsOrg.getLong("schedulingWhen", -1);

                    // The dispatcher counts as working only when onStartJob has stored
                    // schedulingLast and schedulingWhen is set. In addition, the last run must be
                    // less than 24 h ago, or within 30 minutes of schedulingWhen. Otherwise the
                    // fallback alarm below is set as well.
                    boolean working = schedulingLast != -1 && schedulingWhen != -1 && ((System.currentTimeMillis() - schedulingLast) < 1000 * 3600 * 24 || Math.abs(schedulingWhen - schedulingLast) < 1000 * 1800);

                    if (!working) {
                        throw new CheckFirebaseSchedulerService.SchedulingNotWorking();
                    }

                } catch (Throwable error) {

                    // SchedulingNotWorking only signals that the fallback is needed, so it is
                    // neither logged nor reported.
                    if (!(error instanceof CheckFirebaseSchedulerService.SchedulingNotWorking)) {
                        Log.w("RainAlarm", "FirebaseJobDispatcher.mustSchedule", error);
                        Crashlytics.logException(error);
                    }

                    // The fallback is an inexact repeating RTC wakeup alarm that starts at
                    // timePush and repeats every interval. It runs UpdateJobService through
                    // AlternativeJobService. All locations use request code 0, so the action
                    // "updateA_" + locationId keeps the PendingIntents apart, and the cancel
                    // branch rebuilds the same action and class so that cancel matches while
                    // ignoring extras.
                    long intervalMillis = 60000L * minutes;
                    AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent("updateA_" + locationId, null, context, AlternativeJobService.class);
                    intent.putExtra("AlternativeJobService.JobServiceExecutable", UpdateJobService.class.getName());
                    intent.putExtra("AlternativeJobService.recurringInterval", intervalMillis);
                    intent.putExtra("locationId", locationId);
                    manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, timePush, intervalMillis, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }

            } else {
                ExternalStorageReceiver.disableComponent(context);

                AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                Intent intent = new Intent("updateA_" + locationId, null, context, AlternativeJobService.class);
                PendingIntent pintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                manager.cancel(pintent);

                try {
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    dispatcher.cancel("update_" + locationId);
                } catch (Throwable error) {
                    Log.w("RainAlarm", "FirebaseJobDispatcher.cancel", error);
                }
            }

            // The mode is stored only on success, so after a failure the mode difference triggers
            // another attempt on the next run.
            if (result) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("regIdMode", regIdModeNew);
                editor.apply();
            }
        }

        // Listeners receive the location id, which is null for the global location, on every path
        // except the early interrupted returns.
        Intent i = new Intent("registrationComplete");
        i.putExtra("locationId", locationId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        return result;
    }

    /**
     * Fetches a fresh registration id. A null id or an exception is reported, and on an exception
     * the stored tracked id is used instead. Then this location is updated, and other locations
     * too when the flag is set. Returns only this location's result.
     */
    static boolean checkRegistration(Context context, String locationId, boolean force) {

        RainServerClient client = RainServerClient.getInstance(context);

        String regIdTracked = client.getStoredRegistrationId();
        String regIdUntracked = null;
        boolean updateOtherLocations = false;

        try {
            regIdUntracked = client.fetchRegistrationId();
            if (regIdUntracked == null) {
                reportGcmError(context, regIdTracked, new IllegalStateException("gcmUtility.register == null"), "register");
            }

        } catch (Exception ex) {
            Log.w("RainAlarm", "checkService", ex);
            reportGcmError(context, regIdTracked, ex, "register");
            if (regIdTracked == null) {
                updateOtherLocations = true;
            }
            // Falling back to the tracked id lets updateRegistration continue with the last known
            // registration.
            regIdUntracked = regIdTracked;
        }

        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        // Other locations also need an update when this one needs registration and the fetched and
        // tracked ids differ or either one is null.
        if (AlarmUtil.needsRegistration(context, locationId, regIdUntracked) && (regIdTracked == null || regIdUntracked == null || !regIdUntracked.equals(regIdTracked))) {
            updateOtherLocations = true;
        }

        boolean result = updateRegistration(context, locationId, regIdUntracked, regIdTracked, force);

        if (updateOtherLocations) {

            String ids[] = LocationUtil.getLocationIds(context);

            // update all other locations
            for (String id : ids) {

                // Skips only the id equal to locationId, comparing null-safely, since null stands
                // for the global location. The results for the other locations are ignored.
                if (locationId == null && id != null
                        || (locationId != null && id == null)
                        || (locationId != null && id != null && !locationId.equals(id))) {
                    updateRegistration(context, id, regIdUntracked, regIdTracked, force);
                }
            }
        }

        return result;
    }

    /**
     * Removes the entry only while it still points to the calling thread, so a finishing old
     * thread does not drop the entry of a newer thread started for the same tag.
     */
    synchronized void removeJob(JobParameters jobParameters) {
        if (jobThreads.get(jobParameters.getTag()) == Thread.currentThread()) {
            jobThreads.remove(jobParameters.getTag());
        }
    }

    /**
     * Reads locationId and forceServer from the job extras and runs StartupChecks.checkVersion
     * before the check. JobThread passes the inverse of the result to jobFinished: true ends the
     * job without a retry, and false asks for one.
     */
    @Override
    public boolean handle(Context context, Bundle b) {
        String locationId = b.getString("locationId");
        boolean force = b.getBoolean("forceServer", false);
        LocationHelper.getPreferences(context, locationId);
        StartupChecks.checkVersion(context);

        return checkRegistration(context, locationId, force);
    }


    /**
     * Stores the run time as schedulingLast, which the working check in updateRegistration reads.
     * It cancels the pending check alarm for this location and sets analytics user properties on
     * the first run. Then it interrupts any live thread for the same tag and starts a new one. It
     * returns true because the work continues on that thread.
     */
    @Override
    public synchronized boolean onStartJob(final JobParameters jobParameters) {

        final SharedPreferences prefs = LocationHelper.getPreferences(this, null);

        boolean firstRun = !prefs.contains("schedulingLast");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("schedulingLast", System.currentTimeMillis());
        editor.apply();

        // The PendingIntent is rebuilt with the same action, component and request code 0, so
        // cancel matches a pending intent made with those values.
        String task = "checkBgA_" + jobParameters.getExtras().getString("locationId");
        Intent intent = new Intent(task, null, CheckBackgroundJobService.this, CheckFirebaseSchedulerService.class);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pintent);

        if (firstRun) {

            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
            analyticsTracker.setUserProperty("scheduling", "" + true);
            analyticsTracker.setUserProperty("powerSave", "" + DeviceState.isPowerSaveMode(this));
        }

        JobThread jobThread = jobThreads.get(jobParameters.getTag());
        if (jobThread != null && jobThread.isAlive()) {
            jobThread.interrupt();
        }

        jobThread = new JobThread(jobParameters);
        jobThreads.put(jobParameters.getTag(), jobThread);
        jobThread.start();

        return true;
    }

    /**
     * Removes and interrupts the running thread. It returns true, asking for a retry, only when a
     * thread was still alive.
     */
    @Override
    public synchronized boolean onStopJob(JobParameters jobParameters) {

        JobThread jobThread = jobThreads.remove(jobParameters.getTag());

        if (jobThread != null && jobThread.isAlive()) {
            jobThread.interrupt();
            return true;

        } else {
            return false;
        }
    }


    /**
     * Runs handle off the main thread. The interrupted flag keeps an interrupt visible even after
     * the thread's interrupt status is cleared, because updateRegistration and checkRegistration
     * poll isInterrupted.
     */
    class JobThread extends Thread {

        JobParameters jobParameters;
        boolean interrupted = false;

        public JobThread(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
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

            // needsReschedule starts false, so if handle throws, jobFinished still runs and asks
            // for a reschedule.
            boolean needsReschedule = false;
            try {
                needsReschedule = handle(CheckBackgroundJobService.this, jobParameters.getExtras());

            } finally {

                // The thread leaves the map before jobFinished, and only if it is still the
                // registered thread for the tag.
                removeJob(jobParameters);

                try {
                    jobFinished(jobParameters, !needsReschedule);

                } catch (NullPointerException e) {
                    // ignored
                }
            }
        }
    }
}
