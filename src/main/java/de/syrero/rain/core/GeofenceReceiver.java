/*
 * Handles two broadcasts. After boot it restarts the location service with the geofence setting.
 * For geofence events, any event without an error clears the fallback flag, and an exit passes the
 * triggering fix to LocationHelper.updateLocation.
 */
package de.syrero.rain.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.syrero.rain.core.util.LocationHelper;

public class GeofenceReceiver extends BroadcastReceiver implements
		GeofenceHandler {

	@Override
	public void onReceive(Context context, Intent intent) {

        GeofencingEvent event = null;

		String action = intent.getAction();
		if (action != null
				&& action.equals("android.intent.action.BOOT_COMPLETED")) {
			LocationHelper.startLocationService(context, LocationHelper
					.isGeofenceEnabled(context));
			return;
		}

        try {
            // An intent that cannot be parsed as a geofencing event is ignored.
            event = GeofencingEvent.fromIntent(intent);
        } catch (Exception ignore) {
            return;
        }

		SharedPreferences.Editor editor = LocationHelper.getPreferences(
                context, null).edit();
		// Any geofence event without an error shows geofencing works, so the fallback flag is cleared.
		if (!event.hasError()) {
			editor.putBoolean("location_force_old", false);
			editor.apply();
		}

		if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
			Location location = event.getTriggeringLocation();
			// The array holds longitude before latitude, the order CheckLocationService reads
			// back.
			LocationHelper.updateLocation(context, new double[] { location.getLongitude(),
					location.getLatitude() }, location.getTime(), location
					.getAccuracy(), location.getSpeed());
		}
	}
}
