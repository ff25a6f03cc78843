// Stand-in for Play services' LocationServices: the fused location and geofencing services are
// handed to the framework's LocationManager, so the location jobs run on the device's own
// providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * LocationManager takes a request at once or throws, so a request that returns has succeeded.
	 */
	static PendingResult<Status> success() {
		return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS, null));
	}
}
