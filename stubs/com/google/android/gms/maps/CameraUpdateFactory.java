// Stand-in for Play services' CameraUpdateFactory (maps): camera changes computed by Web Mercator
// from the map's camera and view size (see Projection).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate zoomIn() {
		return zoomBy(1);
	}

	public static CameraUpdate zoomOut() {
		return zoomBy(-1);
	}

	private static CameraUpdate zoomBy(final float amount) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return map.position(map.camera.target, map.camera.zoom + amount);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return newLatLngZoom(null, zoom);
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return newLatLngZoom(latLng, Float.NaN);
	}

	/**
	 * A null target or NaN zoom keeps the camera's.
	 */
	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return map.position(latLng != null ? latLng : map.camera.target, Float.isNaN(zoom) ? map.camera.zoom : zoom);
			}
		};
	}

	/**
	 * Moves the view centre by the given pixels (positive: right and down).
	 */
	public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				Projection projection = map.getProjection();
				return map.position(projection.fromScreen(map.width() / 2.0 + xPixel, map.height() / 2.0 + yPixel), map.camera.zoom);
			}
		};
	}

	/**
	 * Centres the bounds and picks the zoom that fits them into the view, less the map's padding
	 * and the given padding on each side. Needs the view's size.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				if (map.width() == 0 || map.height() == 0)
					throw new IllegalStateException("map view has no size yet");
				int width = Math.max(1, map.width() - map.padding[0] - map.padding[2] - 2 * padding);
				int height = Math.max(1, map.height() - map.padding[1] - map.padding[3] - 2 * padding);
				double west = Projection.x(bounds.southwest.longitude);
				double east = Projection.x(bounds.northeast.longitude);
				if (east < west)
					east += 1;
				double north = Projection.y(bounds.northeast.latitude);
				double south = Projection.y(bounds.southwest.latitude);
				double scale = Math.min(width / (east - west), height / (south - north)) / 256;
				LatLng center = Projection.latLng((west + east) / 2, (north + south) / 2);
				return map.position(center, (float) (Math.log(scale) / Math.log(2)));
			}
		};
	}
}
