// Stand-in for Play services' Projection (maps): screen points to LatLng and back by Web Mercator,
// from a camera (target at the view centre, world 256 * 2^zoom px wide) and the view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	// Camera target in world units (the world is 1 x 1, x east from -180, y south from the top).
	private final double centerX;
	private final double centerY;
	// World size in pixels.
	private final double scale;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		centerX = x(camera.target.longitude);
		centerY = y(camera.target.latitude);
		scale = 256 * Math.pow(2, camera.zoom);
		this.width = width;
		this.height = height;
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	LatLng fromScreen(double screenX, double screenY) {
		return latLng(centerX + (screenX - width / 2.0) / scale, centerY + (screenY - height / 2.0) / scale);
	}

	/**
	 * Of the world's copies side by side, the one nearest the view centre is used.
	 */
	public Point toScreenLocation(LatLng location) {
		double dx = x(location.longitude) - centerX;
		dx -= Math.floor(dx + 0.5);
		double dy = y(location.latitude) - centerY;
		return new Point((int) Math.round(width / 2.0 + dx * scale), (int) Math.round(height / 2.0 + dy * scale));
	}

	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	static double y(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}
}
