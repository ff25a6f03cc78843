/*
 * Runs as a WorkManager worker that stamps each run time into shared preferences, sets scheduling
 * and power-save user properties on the very first run, then refreshes weather alarm data for the
 * location named in the input. The input data carries locationId, triggerAtTime and force. A
 * request whose trigger time is still in the future ends without refreshing, and a failed refresh
 * returns retry so WorkManager runs it again.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.syrero.android.core.device.DeviceState;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;

public class UpdateJob extends Worker implements Updatable{

	public UpdateJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		Data data = getInputData();
		Context context = getApplicationContext();
		SharedPreferences prefs = LocationHelper.getPreferences(context, null);
		// The first-run check must come before the timestamp is written below, or it would always
		// be false.
		boolean first = !prefs.contains("schedulingLast");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("schedulingLast", System.currentTimeMillis());
		editor.apply();
		// report scheduling details only on the first run
		if (first) {
			AnalyticsTracker stats = AnalyticsTracker.getInstance(context);
			stats.setUserProperty("scheduling", "true");
			stats.setUserProperty("powerSave", "" + DeviceState.isPowerSaveMode(context));
		}

		String location_id = data.getString("locationId");
		// Defaults to -1 when absent, which is never in the future, so requests without a trigger
		// time refresh at once.
		final long triggerAtTime = data.getLong("triggerAtTime", -1);
		// not yet due
		if (triggerAtTime > System.currentTimeMillis()) {
			// Returns success rather than retry, so the early request simply finishes and nothing
			// is rescheduled.
			return Result.success();
		}
		boolean force = data.getBoolean("force", false);
		boolean success = new WeatherAlarmUpdater(context, location_id, Thread.currentThread(), force).refresh();
		if (success) {
			return Result.success();
		} else {
			return Result.retry();
		}
	}
}
