// Stand-in for Play services' GeofencingEvent: read from a LocationManager proximity alert intent,
// which tells under KEY_PROXIMITY_ENTERING whether the circle was entered or left.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class GeofencingEvent {
	// Application context of the last registration (GeofencingApi), to ask where the device is.
	static Context context;

	private final boolean entering;

	private GeofencingEvent(boolean entering) {
		this.entering = entering;
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING))
			throw new IllegalArgumentException("not a proximity alert");
		return new GeofencingEvent(intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
	}

	public int getGeofenceTransition() {
		return entering ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
	}

	/**
	 * A proximity alert carries no location, so the newest fix the providers know stands for it;
	 * null when no geofence was registered in this process.
	 */
	public Location getTriggeringLocation() {
		if (context == null)
			return null;
		return FusedLocationProviderApi.newest((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}
}
