// Stand-in for Play services' Geofence: a circle around a point, registered as a LocationManager
// proximity alert (see GeofencingApi).
package com.google.android.gms.location;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1L;

	final double latitude;
	final double longitude;
	final float radius;
	final long expiration;

	private Geofence(Builder builder) {
		latitude = builder.latitude;
		longitude = builder.longitude;
		radius = builder.radius;
		expiration = builder.expiration;
	}

	/**
	 * A proximity alert has no id, transition filter, loitering delay or responsiveness; it
	 * reports entering and leaving, so those settings are not kept.
	 */
	public static final class Builder {
		private double latitude;
		private double longitude;
		private float radius;
		private long expiration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long millis) {
			expiration = millis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Builder setLoiteringDelay(int millis) {
			return this;
		}

		public Builder setNotificationResponsiveness(int millis) {
			return this;
		}

		public Geofence build() {
			return new Geofence(this);
		}
	}
}
