// Stand-in for Play services' GeofencingRequest: the geofences to register.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
	public static final int INITIAL_TRIGGER_EXIT = 2;

	final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public static final class Builder {
		private final List<Geofence> geofences = new ArrayList<Geofence>();

		/**
		 * A proximity alert reports the first fix's side of the circle by itself.
		 */
		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		public Builder addGeofence(Geofence geofence) {
			geofences.add(geofence);
			return this;
		}

		public GeofencingRequest build() {
			return new GeofencingRequest(geofences);
		}
	}
}
