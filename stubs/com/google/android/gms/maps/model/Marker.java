// Stand-in for Play services' Marker (maps): a point on the map; the map view draws it as a dot
// and lets a draggable one be dragged.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final boolean draggable;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		draggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
