/*
 * Hands out the system SensorManager except while the shared UNREGISTERING flag is set, when it
 * returns null, which callers must check for.
 */
package de.syrero.rain.wear.util;

import android.content.Context;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SensorManagerHelper {

	public static final AtomicBoolean UNREGISTERING = new AtomicBoolean(false);

	public static SensorManager getSensorManager(Context context) {
		return UNREGISTERING.get() ? null : (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}
}
