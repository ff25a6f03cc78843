/*
 * Works out a location's alarm state from its preferences and schedules the next background rain
 * check for it. getAlarmState returns a code from 0 to 4: 0 means off, 1 and 2 mean the alarm is
 * on with intervalDynamicNew true or false, and 3 and 4 are used for locations with widgets.
 * Before choosing, it applies any timed on/off switch whose time has passed.
 * scheduleBackgroundCheck passes that state, gated by the privacy-policy flag, to
 * RainServerClient.sendIfChanged, which returns the delay in minutes. It then books a one-off
 * Firebase job and, when the scheduling bookkeeping looks stale, a backup AlarmManager wake-up; if
 * any of this throws, an alarm to a fallback service is set instead.
 */
package de.syrero.rain.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import de.syrero.android.core.device.DeviceState;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AlternativeJobService;
import de.syrero.android.core.util.CheckFirebaseSchedulerService;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.rain.core.CheckBackgroundJobService;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.WidgetUpdaterService;

public class AlarmUtil extends DeviceState implements RainConstants {
	/**
	 * Returns 0 without reading the location's own preferences unless the global privacyPolicy
	 * flag is set and the location id exists. Otherwise it returns the getAlarmState result, which
	 * can also clear an expired timed switch.
	 */
	public static int getAlarmStateIfEnabled(Context ctxt, String locationId) {
		SharedPreferences shPrefs = LocationHelper.getPreferences(ctxt, null);
		if (!shPrefs.getBoolean("privacyPolicy", false) || !LocationHelper.locationIdExists(ctxt, locationId))
			return 0;
		return getAlarmState(ctxt, locationId);
	}

	public static void requestWidgetUpdate(Context ctxt, String locationId, boolean lazy) {
		// getAlarmState yields 3 and 4 only when the location has widgets. The action carries the
		// location id, so each location's update intent is distinct.
		int state = getAlarmState(ctxt, locationId);

		// only the widget driven states
		if (state == 3 || state == 4) {
			Intent update = new Intent("updateW_" + locationId, null, ctxt, WidgetUpdaterService.class);
			update.putExtra("locationId", locationId);
			update.putExtra("lazy", lazy);
			ctxt.startService(update);
		}
	}

	/**
	 * locationId may be null. The bundle then lacks that key, but string concatenation still turns
	 * the job tag and the alarm actions into text ending in null.
	 */
	public static void scheduleBackgroundCheck(Context ctxt, String locationId, boolean dataConnectionRequired, String origin) {
		final Bundle bundle = new Bundle();
		if (locationId != null)
			bundle.putString("locationId", locationId);
		bundle.putBoolean("forceServer", dataConnectionRequired);
		bundle.putString("origin", origin);
		RainServerClient client = RainServerClient.getInstance(ctxt);
		StringBuilder args = new StringBuilder();
		// sendIfChanged gives the delay in minutes; any negative value means no job and no alarm
		// are scheduled.
		int interval = client.sendIfChanged(locationId, getAlarmStateIfEnabled(ctxt, locationId), dataConnectionRequired, args);
		if (interval < 0)
			return;
		int intervalMax;
		// Delays above one minute get a window half as long again, truncated: 10 gives 10 to 15
		// minutes and 3 gives 3 to 4. A delay of 1 or 0 keeps a zero-width window.
		if (interval > 1)
			intervalMax = (int) (interval * 1.5);
		else
			intervalMax = interval;

		try {
			FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(ctxt));
			// The tag is per location and setReplaceCurrent drops any pending job with that tag.
			// The job runs once within the window (in seconds), needs any network, and on failure
			// backs off exponentially from 150 seconds up to 12 hours.
			Job myJob = dispatcher.newJobBuilder()
					.setService(CheckBackgroundJobService.class)
					.setTag("checkBg_" + locationId)
					.setRecurring(false)
					.setLifetime(Lifetime.FOREVER)
					.setTrigger(Trigger.executionWindow(interval * 60, intervalMax * 60))
					.setReplaceCurrent(true)
					.setRetryStrategy(dispatcher.newRetryStrategy(RetryStrategy.RETRY_POLICY_EXPONENTIAL, 150, 12 * 60 * 60))
					.setConstraints(
							Constraint.ON_ANY_NETWORK
					)
					.setExtras(bundle)
					.build();

			// mustSchedule throws when scheduling fails, which leads to the AlarmManager fallback
			// in the catch block.
			dispatcher.mustSchedule(myJob);

			final SharedPreferences shPrefs = LocationHelper.getPreferences(ctxt, null);
			long schedulingLast = DataUpgrader.getLongPref(shPrefs, "schedulingLast");
			long schedulingWhen = shPrefs.getLong("schedulingWhen", -1);
			// one day / half an hour
			boolean schedulingWhenInPast = schedulingLast == -1 || schedulingWhen == -1 || (System.currentTimeMillis() - schedulingLast >= 86400000L && Math.abs(schedulingWhen - schedulingLast) >= 1800000L);

			SharedPreferences.Editor e = shPrefs.edit();
			// The stored due time is the end of the job window, in epoch milliseconds.
			e.putLong("schedulingWhen", System.currentTimeMillis() + intervalMax * 60000);
			e.apply();

			final String backgroundData = shPrefs.getString("xbackgroundx", "");

			if (schedulingWhenInPast) {
				// additional alarm five minutes after the job's latest execution time
				Intent intent = new Intent("checkBgA_" + locationId, null, ctxt, CheckFirebaseSchedulerService.class);
				intent.putExtra("AlternativeJobService.JobServiceExecutable", CheckBackgroundJobService.class.getName());
				intent.putExtra("locationId", locationId);
				intent.putExtra("forceServer", dataConnectionRequired);
				intent.putExtra("origin", origin);

				AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
				// Request code 0 with FLAG_UPDATE_CURRENT: intents that differ only in extras
				// share one PendingIntent with the newest extras, while the per-location action
				// keeps locations apart.
				PendingIntent alarmIntent = PendingIntent.getService(ctxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// With a delay of 10 the job window closes at 15 minutes, so this alarm fires 20
				// minutes from now.
				DeviceInfo.setAlarmWhileIdle(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (intervalMax + 5) * 60000, alarmIntent);
			}
		} catch (Throwable t) {
			// Any Throwable from the block above ends here, including a failed mustSchedule. The
			// check then runs through AlternativeJobService.
			Log.w("RainAlarm", "Firebase dispatcher not available, falling back to standard Service");
			Crashlytics.logException(t);

			Intent intent = new Intent("checkBgA_" + locationId, null, ctxt, AlternativeJobService.class);
			intent.putExtra("AlternativeJobService.JobServiceExecutable", CheckBackgroundJobService.class.getName());
			intent.putExtra("locationId", locationId);
			intent.putExtra("forceServer", dataConnectionRequired);
			intent.putExtra("origin", origin);

			AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
			PendingIntent alarmIntent = PendingIntent.getService(ctxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Unlike the backup alarm, this one fires at the plain delay, not at the end of the
			// widened window.
			DeviceInfo.setAlarmWhileIdle(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 60000, alarmIntent);
		}
	}

	/**
	 * Uses the location's own preferences, or the shared ones when locationId is null. A missing
	 * switch time defaults to Long.MAX_VALUE, so it never counts as reached.
	 */
	public static int getAlarmState(Context ctxt, String locationId) {
		int state;

		SharedPreferences shPrefs = LocationHelper.getPreferences(ctxt, null);
		if (locationId != null)
			shPrefs = LocationHelper.getPreferences(ctxt, locationId);
		long ts = System.currentTimeMillis();
		long enabled = shPrefs.getLong("alarmsEnabledTime", Long.MAX_VALUE);
		long disabled = shPrefs.getLong("alarmsDisabledTime", Long.MAX_VALUE);
		// Once alarmsEnabledTime has passed, the alarm flag is turned off; once alarmsDisabledTime
		// has passed, it is turned on and snoozeHint is removed. Each branch clears both times,
		// and if both have passed the second branch wins. apply updates the in-memory values at
		// once, so the reads below already see the change.
		if (ts >= enabled) {
			SharedPreferences.Editor e = shPrefs.edit();
			e.putBoolean("alarm", false);
			e.remove("alarmsEnabledTime");
			e.remove("alarmsDisabledTime");
			e.apply();
		}
		if (ts >= disabled) {
			SharedPreferences.Editor e = shPrefs.edit();
			e.putBoolean("alarm", true);
			e.remove("alarmsEnabledTime");
			e.remove("alarmsDisabledTime");
			e.remove("snoozeHint");
			e.apply();
		}
		// The flags default to true. With widgets the state is 4 only when both the alarm and
		// intervalDynamicNew flags are true, otherwise 3, so 3 also covers a switched-off alarm.
		if (WidgetHelper.hasWidgets(ctxt, locationId))
			//widget overrides settings
			state = shPrefs.getBoolean("alarm", true) && shPrefs.getBoolean("intervalDynamicNew", true) ? 4 : 3;
		else
			state = shPrefs.getBoolean("alarm", true) ? (shPrefs.getBoolean("intervalDynamicNew", true) ? 1 : 2) : 0;
		return state;
	}

	/**
	 * A location registers with the server for push messages, and unregisters there when its
	 * alarms are off, while a registration id is at hand. Without one it is checked by the
	 * scheduled update job instead.
	 */
	public static boolean needsRegistration(Context ctxt, String locationId, String regId) {
		return regId != null;
	}

	/**
	 * Same as scheduleBackgroundCheck without forcing a server connection.
	 */
	public static void scheduleCheck(Context ctxt, String locationId, String origin) {
		scheduleBackgroundCheck(ctxt, locationId, false, origin);
	}

}
