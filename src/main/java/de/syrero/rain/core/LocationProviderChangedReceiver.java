/*
 * Clears the fallback flag and restarts the location service with true on any received broadcast;
 * the intent's action is not checked.
 */
package de.syrero.rain.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.LocationHelper;

public class LocationProviderChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences.Editor editor = LocationHelper.getPreferences(
                context, null).edit();
		editor.putBoolean("location_force_old", false);
		editor.apply();

		LocationHelper.startLocationService(context, true);
	}
}
