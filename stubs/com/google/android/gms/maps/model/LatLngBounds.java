// Stand-in for Play services' LatLngBounds (maps): a latitude/longitude box; Parcelable, since it
// is passed in intents.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLngBounds implements Parcelable {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * Builds the smallest box holding all included points.
	 */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			// Plain min and max, so points either side of the antimeridian span nearly the whole
			// world, where Play services takes the shorter way round.
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (south > north)
				throw new IllegalStateException("no points included");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(southwest.latitude);
		dest.writeDouble(southwest.longitude);
		dest.writeDouble(northeast.latitude);
		dest.writeDouble(northeast.longitude);
	}

	public static final Parcelable.Creator<LatLngBounds> CREATOR = new Parcelable.Creator<LatLngBounds>() {
		@Override
		public LatLngBounds createFromParcel(Parcel in) {
			LatLng southwest = new LatLng(in.readDouble(), in.readDouble());
			return new LatLngBounds(southwest, new LatLng(in.readDouble(), in.readDouble()));
		}

		@Override
		public LatLngBounds[] newArray(int size) {
			return new LatLngBounds[size];
		}
	};
}
