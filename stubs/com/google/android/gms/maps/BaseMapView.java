// Part of the maps stand-in (SupportMapFragment's view): no map is rendered. The view is filled
// with a plain land colour (none for MAP_TYPE_NONE) and shows markers as dots. Taps go to the
// map's click listener, drags move a draggable marker or, with scroll gestures on, the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

class BaseMapView extends View {
	private final GoogleMap map;
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float markerRadius;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean moved;
	private Marker touched;

	BaseMapView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		markerPaint.setColor(0xFFC62828);
		markerRadius = 8 * context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (map.mapType == GoogleMap.MAP_TYPE_SATELLITE || map.mapType == GoogleMap.MAP_TYPE_HYBRID)
			canvas.drawColor(0xFF5B6B48);
		else if (map.mapType != GoogleMap.MAP_TYPE_NONE)
			canvas.drawColor(0xFFEDE8DA);
		Projection projection = map.getProjection();
		for (Marker marker : map.markers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			canvas.drawCircle(point.x, point.y, markerRadius, markerPaint);
		}
	}

	private Marker draggableAt(float x, float y) {
		Projection projection = map.getProjection();
		for (Marker marker : map.markers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			if (marker.isDraggable() && Math.hypot(point.x - x, point.y - y) <= 3 * markerRadius)
				return marker;
		}
		return null;
	}

	/**
	 * A touch the map has no use for (no click listener, no scrolling, no marker) is left to the
	 * views below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				moved = false;
				touched = map.markerDragListener != null ? draggableAt(x, y) : null;
				return touched != null || map.scrollGestures || map.mapClickListener != null;
			case MotionEvent.ACTION_MOVE:
				if (!moved && Math.hypot(x - downX, y - downY) < touchSlop)
					return true;
				if (touched != null) {
					if (!moved)
						map.markerDragListener.onMarkerDragStart(touched);
					touched.setPosition(map.getProjection().fromScreen(x, y));
					map.markerDragListener.onMarkerDrag(touched);
					invalidate();
				} else if (map.scrollGestures) {
					map.moveCamera(CameraUpdateFactory.scrollBy(lastX - x, lastY - y));
				}
				moved = true;
				lastX = x;
				lastY = y;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (touched != null && moved)
					map.markerDragListener.onMarkerDragEnd(touched);
				else if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP && map.mapClickListener != null)
					map.mapClickListener.onMapClick(map.getProjection().fromScreen(x, y));
				touched = null;
				return true;
		}
		return true;
	}
}
