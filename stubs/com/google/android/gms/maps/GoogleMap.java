// Stand-in for Play services' GoogleMap: no map renderer is rebuilt. The map keeps its camera
// (zoom within its zoom range), map type, style, padding, markers and listeners, applies camera
// updates at once and projects by Web Mercator over its view (see SupportMapFragment).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final float minZoom;
	private final float maxZoom;
	final boolean scrollGestures;
	CameraPosition camera;
	int mapType;
	MapStyleOptions style;
	// left, top, right, bottom
	final int[] padding = new int[4];
	final List<Marker> markers = new ArrayList<Marker>();
	OnCameraChangeListener cameraChangeListener;
	OnMapClickListener mapClickListener;
	OnMarkerDragListener markerDragListener;
	// The fragment's current view; gives the map its size.
	View view;

	GoogleMap(GoogleMapOptions options) {
		minZoom = options.minZoom;
		maxZoom = options.maxZoom;
		scrollGestures = options.scrollGestures;
		mapType = options.mapType;
		camera = position(options.camera.target, options.camera.zoom);
	}

	CameraPosition position(LatLng target, float zoom) {
		return CameraPosition.fromLatLngZoom(target, Math.max(minZoom, Math.min(maxZoom, zoom)));
	}

	int width() {
		return view == null ? 0 : view.getWidth();
	}

	int height() {
		return view == null ? 0 : view.getHeight();
	}

	private void redraw() {
		if (view != null)
			view.postInvalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		redraw();
	}

	public boolean setMapStyle(MapStyleOptions style) {
		this.style = style;
		// Always true, even for JSON that cannot be parsed; Play services returns false then.
		return true;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(this);
		redraw();
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/**
	 * Nothing is animated: the camera moves at once and the callback finishes.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void clear() {
		markers.clear();
		redraw();
	}

	/**
	 * Gives the configured cap, not a level that varies with map type and place as in Play
	 * services.
	 */
	public float getMaxZoomLevel() {
		return maxZoom;
	}

	public float getMinZoomLevel() {
		return minZoom;
	}

	public Projection getProjection() {
		return new Projection(camera, width(), height());
	}

	/**
	 * Only newLatLngBounds uses the padding here; unlike Play services, the camera centre and
	 * projection ignore it.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}
}
