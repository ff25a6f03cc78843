// Stand-in for Play services' GeofencingApi: each geofence becomes a proximity alert of the
// framework's LocationManager, fired to the same PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GeofencingApi {

	public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
		LocationManager manager = LocationServices.manager(client);
		GeofencingEvent.context = client.getContext().getApplicationContext();
		for (Geofence geofence : request.geofences) {
			manager.addProximityAlert(geofence.latitude, geofence.longitude, geofence.radius, geofence.expiration, pendingIntent);
		}
		// Success is returned at once, unlike Play services, which can report a failing status
		// such as geofencing being unavailable.
		return LocationServices.success();
	}

	public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		LocationServices.manager(client).removeProximityAlert(pendingIntent);
		return LocationServices.success();
	}
}
