// Stand-in for Play services' LocationRequest: the interval, distance and accuracy of location
// updates, turned into a LocationManager provider request.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval;
	float smallestDisplacement;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * LocationManager has no fastest interval; updates come at the requested interval.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	/**
	 * High accuracy asks GPS, other priorities the network provider; when that provider is off,
	 * the other one that is on, else the passive one.
	 */
	String provider(LocationManager manager) {
		String provider = priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (!manager.isProviderEnabled(provider)) {
			provider = provider.equals(LocationManager.GPS_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		}
		return manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider) ? provider : LocationManager.PASSIVE_PROVIDER;
	}
}
