// Stand-in for Play services' GoogleMapOptions (maps): the starting camera, map type, zoom range
// and scroll gesture of a SupportMapFragment's map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMapOptions {
	CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
	int mapType = GoogleMap.MAP_TYPE_NORMAL;
	float minZoom = 2;
	float maxZoom = 21;
	boolean scrollGestures = true;

	/**
	 * The base map view draws no zoom controls or compass and neither rotates, tilts nor zooms by
	 * gesture, so these options change nothing.
	 */
	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
		return this;
	}

	/**
	 * The map lives as long as its fragment and is bound to each new view of it.
	 */
	public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
		return this;
	}

	public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
		return this;
	}

	public GoogleMapOptions minZoomPreference(float zoom) {
		minZoom = zoom;
		return this;
	}

	public GoogleMapOptions maxZoomPreference(float zoom) {
		maxZoom = Math.min(21, zoom);
		return this;
	}

	public GoogleMapOptions mapType(int mapType) {
		this.mapType = mapType;
		return this;
	}

	public GoogleMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}
}
