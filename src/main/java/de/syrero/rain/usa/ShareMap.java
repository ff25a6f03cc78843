package de.syrero.rain.usa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import de.syrero.android.core.location.LocationHelper;

import java.io.IOException;

/**
 * The picture of the map that is shared: the base map (the map fragment's view), one radar frame
 * of the frames MapOverlay loaded, the location, and the frame's time in a strip as high as the
 * top bar. Frames are counted from 1 (newest) to the number of frames (oldest). loadFrame fetches
 * missing tiles on the calling thread, so the share task can draw frame after frame into bitmaps.
 */
public class ShareMap extends View {
	final Activity activity;
	final double[] location;
	Bitmap[][] frames;
	final long[] times;
	final int[][] tiles;
	final View mapView;
	final float labelHeight;
	final Paint radarPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GoogleMap map;
	/** Taken at beginCapture, so all frames of a share have the same camera. */
	Projection projection;
	int index = 1;
	boolean animated;

	/**
	 * @param loadHandler  unused, loads are not reported
	 * @param loadingMax   unused
	 * @param frames       from MapOverlay.getRadarFrames, [frame][tile]
	 * @param times        from MapOverlay.getRadarTimes
	 * @param tiles        from MapOverlay.getRadarBounds
	 * @param transparency radar transparency in percent
	 * @param labelHeight  height of the time strip at the top (the top bar's)
	 */
	public ShareMap(Activity activity, double[] location, Handler loadHandler, int loadingMax, Bitmap[][] frames,
			long[] times, int[][] tiles, View mapView, int transparency, float labelHeight) {
		super(activity);
		this.activity = activity;
		this.location = location;
		this.frames = frames;
		this.times = times;
		this.tiles = tiles;
		this.mapView = mapView;
		this.labelHeight = labelHeight;
		radarPaint.setAlpha(255 * (100 - Math.max(0, Math.min(100, transparency))) / 100);
		setVisibility(View.INVISIBLE);
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	public void beginCapture() {
		if (map != null)
			projection = map.getProjection();
	}

	public void reset() {
		index = 1;
		animated = false;
	}

	public void setIndex(int index) {
		this.index = Math.max(1, Math.min(times.length, index));
		postInvalidate();
	}

	/**
	 * The animation starts with the oldest frame.
	 */
	public void prepareAnimation() {
		setIndex(times.length);
	}

	public void showMap() {
		setVisibility(View.VISIBLE);
	}

	public void rewindAnimation() {
		animated = false;
		setIndex(1);
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/**
	 * Shows the frame, first fetching its tiles not loaded yet. False when a tile could not be
	 * had or the thread was interrupted.
	 */
	public boolean loadFrame(int index) {
		setIndex(index);
		Bitmap[] frame = this.index - 1 < frames.length ? frames[this.index - 1] : null;
		if (frame == null)
			return false;
		for (int t = 0; t < tiles.length; t++) {
			if (Thread.currentThread().isInterrupted())
				return false;
			if (frame[t] == null) {
				try {
					frame[t] = MapOverlay.loadTile(activity, tiles[t], times[this.index - 1], this.index - 1, false);
				} catch (IOException e) {
					return false;
				}
			}
		}
		postInvalidate();
		return true;
	}

	/**
	 * The captured frame's tiles are not needed any more.
	 */
	public void onFrameCaptured() {
		if (index - 1 < frames.length)
			frames[index - 1] = new Bitmap[tiles.length];
	}

	/**
	 * The shown frame's time; for an animation the span from the oldest to the newest frame.
	 */
	public String getCurrentTime() {
		if (times.length == 0)
			return "";
		if (animated)
			return MapOverlay.timeLabel(activity, times[times.length - 1]) + " - " + MapOverlay.timeLabel(activity, times[0]);
		return MapOverlay.timeLabel(activity, times[index - 1]);
	}

	public int getIndex() {
		return index;
	}

	public void release() {
		frames = new Bitmap[0][];
		map = null;
		projection = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mapView != null)
			mapView.draw(canvas);
		Projection projection = this.projection != null ? this.projection : map != null ? map.getProjection() : null;
		if (projection == null)
			return;
		Bitmap[] frame = index - 1 < frames.length ? frames[index - 1] : null;
		for (int t = 0; frame != null && t < tiles.length; t++) {
			if (frame[t] != null)
				canvas.drawBitmap(frame[t], null, MapOverlay.tileRect(projection, tiles[t]), radarPaint);
		}
		float density = getResources().getDisplayMetrics().density;
		if (LocationHelper.isValidLocation(location)) {
			Point center = projection.toScreenLocation(new LatLng(location[1], location[0]));
			MapOverlay.drawLocation(canvas, paint, center, density, 0xFF263238, true);
		}
		if (labelHeight > 0 && times.length > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xCCFFFFFF);
			canvas.drawRect(0, 0, getWidth(), labelHeight, paint);
			paint.setColor(0xFF212121);
			paint.setTextSize(labelHeight / 2);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(MapOverlay.timeLabel(activity, times[index - 1]), getWidth() / 2f, labelHeight * 0.68f, paint);
		}
	}
}
