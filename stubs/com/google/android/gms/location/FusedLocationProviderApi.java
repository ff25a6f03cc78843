// Stand-in for Play services' FusedLocationProviderApi: location updates and the last location
// come from the framework's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	// The framework listener that forwards to each registered listener, for removal.
	private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<LocationListener, android.location.LocationListener>();

	/**
	 * LocationManager puts each fix into the intent under KEY_LOCATION_CHANGED (read by
	 * LocationResult).
	 */
	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
		LocationManager manager = LocationServices.manager(client);
		manager.requestLocationUpdates(request.provider(manager), request.interval, request.smallestDisplacement, callbackIntent);
		return LocationServices.success();
	}

	/**
	 * Updates arrive on the calling thread's looper, or the main looper when it has none.
	 */
	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager manager = LocationServices.manager(client);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		removeLocationUpdates(client, listener);
		synchronized (forwards) {
			forwards.put(listener, forward);
		}
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		manager.requestLocationUpdates(request.provider(manager), request.interval, request.smallestDisplacement, forward, looper);
		return LocationServices.success();
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		LocationServices.manager(client).removeUpdates(callbackIntent);
		return LocationServices.success();
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward;
		synchronized (forwards) {
			forward = forwards.remove(listener);
		}
		if (forward != null)
			LocationServices.manager(client).removeUpdates(forward);
		return LocationServices.success();
	}

	public Location getLastLocation(GoogleApiClient client) {
		return newest(LocationServices.manager(client));
	}

	/**
	 * The newest of the providers' last known locations, or null when none has one.
	 */
	static Location newest(LocationManager manager) {
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}
}
