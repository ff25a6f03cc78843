// Stand-in for Play services' Place: a place a picker returned.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
	private final LatLng latLng;
	private final CharSequence name;
	private final CharSequence address;
	private final CharSequence attributions;

	/**
	 * Play services' Place is an interface without this public constructor.
	 */
	public Place(LatLng latLng, CharSequence name, CharSequence address, CharSequence attributions) {
		this.latLng = latLng;
		this.name = name;
		this.address = address;
		this.attributions = attributions;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public CharSequence getName() {
		return name;
	}

	public CharSequence getAddress() {
		return address;
	}

	public CharSequence getAttributions() {
		return attributions;
	}
}
