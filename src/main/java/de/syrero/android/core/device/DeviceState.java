/*
 * Static device checks: whether power-save mode is on, and whether a location query returns a
 * valid fix.
 */
package de.syrero.android.core.device;

import android.content.Context;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.DeviceInfo;

import java.lang.reflect.Method;

public class DeviceState {

	public static boolean isPowerSaveMode(Context context) {
		if (DeviceInfo.getSdkVersion() >= 21) {
			final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			try {
				// Looked up by reflection; any failure is reported to Crashlytics and falls
				// through to return false.
				Method m = PowerManager.class.getMethod("isPowerSaveMode");
				return (Boolean)m.invoke(powerManager);
			} catch (Throwable e) {
				Crashlytics.logException(e);
			}
		}

		return false;
	}

	public static boolean hasValidLocation(Context context, String source, String uri) {
		final double[] position = LocationHelper.queryCurrentLocation(context, source);
		// True only when uri is non-null and the queried position passes
		// LocationHelper.isValidLocation.
		if (uri == null || !LocationHelper.isValidLocation(position)) {
			return false;
		} else {
			return true;
		}
	}
}
