// Stand-in for Play services' LocationResult: the fix LocationManager put into an update intent
// under KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public final class LocationResult {
	/**
	 * Holds one fix only, where Play services' result can carry several.
	 */
	private final Location location;

	private LocationResult(Location location) {
		this.location = location;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
	}

	public static LocationResult extractResult(Intent intent) {
		if (!hasResult(intent))
			return null;
		Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		return new LocationResult(location);
	}

	public Location getLastLocation() {
		return location;
	}
}
