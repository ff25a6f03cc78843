// Stand-in for Play services' LocationAvailability: LocationManager tells a provider's
// availability in an update intent under KEY_PROVIDER_ENABLED.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public final class LocationAvailability {
	public static boolean hasLocationAvailability(Intent intent) {
		return intent != null && intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED);
	}
}
