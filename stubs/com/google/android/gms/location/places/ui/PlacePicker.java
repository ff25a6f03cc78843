// Stand-in for Play services' PlacePicker: the picker service no longer exists, so build() throws
// and the callers fall back to their own map screen.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {

	/**
	 * Reads the place from a picker result's extras "latitude", "longitude" (double), "name",
	 * "address" and "attributions"; the parts the intent lacks are null.
	 */
	public static Place getPlace(Context context, Intent intent) {
		LatLng latLng = null;
		if (intent != null && intent.hasExtra("latitude") && intent.hasExtra("longitude"))
			latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
		return intent == null ? new Place(null, null, null, null) : new Place(latLng, intent.getCharSequenceExtra("name"),
				intent.getCharSequenceExtra("address"), intent.getCharSequenceExtra("attributions"));
	}

	public static class IntentBuilder {
		public IntentBuilder setLatLngBounds(LatLngBounds latLngBounds) {
			return this;
		}

		public Intent build(Activity activity) throws GooglePlayServicesNotAvailableException {
			throw new GooglePlayServicesNotAvailableException("the place picker service no longer exists");
		}
	}
}
