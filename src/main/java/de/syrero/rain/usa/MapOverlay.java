package de.syrero.rain.usa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.provider.Attributions;
import de.syrero.geo.Mercator;
import de.syrero.rain.core.R;
import de.syrero.rain.core.util.TileCache;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The radar overlay of a GoogleMap. It loads the radar frames of the tiles that cover the map's
 * visible area (Web Mercator tiles of 256 px at the map's whole zoom level) through the
 * {@link TileCache} on loadingMax threads, newest frame first, and draws them, the locations and
 * their radius and sector as a drawable in the overlay of the map fragment's view (a plain View
 * inside a LinearLayout, so a sibling view could not lie over it), placed by the map's Projection.
 * Frame index 0 is the newest frame, animationLength - 1 the oldest; frame k shows the radar of the
 * current 5 minute slot less k times the frame step.
 * <p>
 * The load handler gets Bundles with "maxLoading" (what = change of the number of loading tiles,
 * arg1 >= arg2 on a failed tile) or "outOfMemory"; the map handler gets the shown frame (what =
 * index, obj = its time text). The ticker shows the radar data copyrights of the visible area.
 */
public class MapOverlay {
	static final String TILE_URL = "http://images.forecast.example/tiles/g2hd/z%d/%d_%d/%d_%d.png?time=%d";
	/** Radar frames come every 5 minutes. */
	static final long FRAME = 5 * 60 * 1000L;

	final Activity activity;
	final Handler loadHandler;
	final Handler mapHandler;
	final Handler uiHandler = new Handler(Looper.getMainLooper());
	final int animationLength;
	final boolean fixedRate;
	final int animationRate;
	final float density;
	final View host;
	final int transparency;
	final TextView ticker;
	final int animationSpeed;
	final boolean showRadius;
	boolean fromNotification;
	boolean noBaseMap;
	boolean nonSatellite = true;

	GoogleMap map;
	GoogleMap.OnCameraChangeListener cameraListener;
	GoogleMap.OnMarkerDragListener dragListener;
	/** The overlay's listeners are on the map. */
	boolean listening;
	boolean selectable;
	Marker marker;

	double[][] locations;
	int locationIndex;
	/** Per location index: radius km, alpha, sector from, sector to. */
	final Map<Integer, float[]> sectors = new HashMap<Integer, float[]>();

	/** The tiles of the visible area, each {zoom, x, y}; x may pass the last column. */
	int[][] tiles = new int[0][];
	/** Frame times, 0 = newest. */
	long[] times;
	/** Decoded tiles by url; shared with the loader callbacks, so used under its own lock. */
	final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	final Set<String> needed = new HashSet<String>();
	final Set<String> pending = new HashSet<String>();
	int maxLoading;
	/** Set by clear: the next refresh fetches the tiles from the server. */
	boolean refetch;
	CameraPosition lastCamera;

	int index;
	boolean animating;
	boolean paused;
	boolean released;
	final ExecutorService loader;

	final Paint radarPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Drawn over the map fragment's view, so it follows every redraw of the map.
	 */
	final Drawable drawable = new Drawable() {
		@Override
		public void draw(Canvas canvas) {
			drawOverlay(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	};

	final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
				refresh(false);
		}
	};

	final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh(false);
		}
	};

	/**
	 * Shows the next newer frame, from the newest back to the oldest; the newest stays four times
	 * as long. Once a new 5 minute slot has begun, the frames move on to it before the newest is
	 * shown.
	 */
	final Runnable animation = new Runnable() {
		@Override
		public void run() {
			if (!animating)
				return;
			if (index == 1 && times != null && System.currentTimeMillis() / FRAME * FRAME != times[0])
				refresh(false);
			showFrame(index > 0 ? index - 1 : animationLength - 1);
			uiHandler.postDelayed(this, index == 0 ? animationSpeed * 4L : animationSpeed);
		}
	};

	final GoogleMap.OnCameraChangeListener ownCameraListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition position) {
			refresh(false);
			if (cameraListener != null)
				cameraListener.onCameraChange(position);
		}
	};

	final GoogleMap.OnMarkerDragListener ownDragListener = new GoogleMap.OnMarkerDragListener() {
		@Override
		public void onMarkerDragStart(Marker marker) {
			if (dragListener != null)
				dragListener.onMarkerDragStart(marker);
		}

		@Override
		public void onMarkerDrag(Marker marker) {
			moveLocation(marker);
			if (dragListener != null)
				dragListener.onMarkerDrag(marker);
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			moveLocation(marker);
			if (dragListener != null)
				dragListener.onMarkerDragEnd(marker);
		}
	};

	/**
	 * @param loadingMax           number of tiles loaded at once
	 * @param fixedRate            the frame step is animationRate, else it follows the zoom
	 * @param animationRate        frame step in 5 minute slots
	 * @param orientation          unused
	 * @param transparency         radar transparency in percent
	 * @param fromNotification     the newest frame is fetched fresh on the first load
	 * @param noBaseMap            no map below, so the radar is drawn opaque
	 * @param map                  may be null until setMap
	 * @param animationSpeed       ms per frame
	 * @param viewingDirection     unused
	 * @param showRadius           draws the radius and sector of the locations
	 */
	public MapOverlay(Activity activity, double[][] locations, int locationIndex, Handler loadHandler, int loadingMax,
			int animationLength, boolean fixedRate, int animationRate, float density, int orientation, View mapFragmentView,
			int transparency, Handler mapHandler, boolean fromNotification, boolean noBaseMap, TextView ticker, GoogleMap map,
			int animationSpeed, int viewingDirection, boolean showRadius) {
		this.activity = activity;
		this.loadHandler = loadHandler;
		this.animationLength = Math.max(1, animationLength);
		this.fixedRate = fixedRate;
		this.animationRate = Math.max(1, animationRate);
		this.density = density;
		this.host = mapFragmentView;
		this.transparency = transparency;
		this.mapHandler = mapHandler;
		this.fromNotification = fromNotification;
		this.ticker = ticker;
		this.animationSpeed = Math.max(50, animationSpeed);
		this.showRadius = showRadius;
		this.map = map;
		setLocations(locations, locationIndex);
		setNoBaseMap(noBaseMap);

		loader = Executors.newFixedThreadPool(Math.max(1, loadingMax), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "MapOverlay");
				thread.setDaemon(true);
				thread.setPriority(Thread.MIN_PRIORITY + 1);
				return thread;
			}
		});

		if (host != null) {
			host.getOverlay().add(drawable);
			host.addOnLayoutChangeListener(layoutListener);
		}
		refresh(false);
	}

	/**
	 * For the config screens: one location, only the newest frame, no animation.
	 */
	public MapOverlay(Activity activity, double[] location, Handler loadHandler, float density, int orientation,
			View mapFragmentView, int transparency, boolean noBaseMap, TextView ticker, GoogleMap map, boolean showRadius) {
		this(activity, new double[][] { location }, 0, loadHandler, 5, 1, true, 1, density, orientation, mapFragmentView,
				transparency, null, false, noBaseMap, ticker, map, 400, 0, showRadius);
	}

	public void setMap(GoogleMap map, GoogleMap.OnCameraChangeListener listener) {
		setMap(map, listener, null);
	}

	public void attachMap(GoogleMap map, GoogleMap.OnCameraChangeListener listener) {
		setMap(map, listener);
	}

	/**
	 * Puts the overlay's camera listener on the map, which redraws and then calls the given one,
	 * and, given a drag listener, the overlay's marker drag listener likewise.
	 */
	public void setMap(GoogleMap map, GoogleMap.OnCameraChangeListener listener, GoogleMap.OnMarkerDragListener dragListener) {
		this.map = map;
		this.cameraListener = listener;
		listening = true;
		map.setOnCameraChangeListener(ownCameraListener);
		if (dragListener != null) {
			this.dragListener = dragListener;
			map.setOnMarkerDragListener(ownDragListener);
		}
		updateMarker();
		refresh(false);
	}

	/**
	 * Stops loading and animating, takes the drawable off the map and gives the map back the
	 * callers' listeners. The frames stay for a share view.
	 */
	public void release() {
		if (released)
			return;
		released = true;
		pause();
		uiHandler.removeCallbacks(refresher);
		loader.shutdownNow();
		if (host != null) {
			host.getOverlay().remove(drawable);
			host.removeOnLayoutChangeListener(layoutListener);
		}
		if (listening) {
			map.setOnCameraChangeListener(cameraListener);
			if (dragListener != null)
				map.setOnMarkerDragListener(dragListener);
		}
	}

	public void destroy() {
		release();
	}

	/**
	 * Works out the visible tiles and frame times, and requests the tiles not yet loaded. fresh
	 * fetches them from the server even when cached.
	 */
	public void refresh(boolean fresh) {
		if (released || paused || map == null || host == null || host.getWidth() == 0 || host.getHeight() == 0)
			return;
		int width = host.getWidth();
		int height = host.getHeight();
		drawable.setBounds(0, 0, width, height);
		lastCamera = map.getCameraPosition();
		Projection projection = map.getProjection();
		LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
		LatLng bottomRight = projection.fromScreenLocation(new Point(width, height));

		int zoom = Math.max(0, Math.min(20, (int) Math.floor(lastCamera.zoom)));
		int n = 1 << zoom;
		int x0 = tileX(topLeft.longitude, n);
		int x1 = tileX(bottomRight.longitude, n);
		if (x1 < x0)
			x1 += n;
		x1 = Math.min(x1, x0 + n - 1);
		if (width >= 256 * Math.pow(2, lastCamera.zoom)) {
			// the whole world is in view
			x0 = 0;
			x1 = n - 1;
		}
		int y0 = tileY(topLeft.latitude, n);
		int y1 = tileY(bottomRight.latitude, n);
		int[][] newTiles = new int[(x1 - x0 + 1) * (y1 - y0 + 1)][];
		for (int x = x0, i = 0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				newTiles[i++] = new int[] { zoom, x, y };
			}
		}

		// The frame step in 5 minute slots; following the zoom, about 30 minutes up to zoom 6 and
		// halving with each level above.
		int step = fixedRate ? animationRate : Math.max(1, Math.min(6, (int) Math.round(6 / Math.pow(2, zoom - 6))));
		long newest = System.currentTimeMillis() / FRAME * FRAME;
		long[] newTimes = new long[animationLength];
		for (int k = 0; k < animationLength; k++) {
			newTimes[k] = newest - k * step * FRAME;
		}
		boolean timesChanged = times == null || times[0] != newTimes[0] || times[times.length - 1] != newTimes[newTimes.length - 1];
		tiles = newTiles;
		times = newTimes;

		int added = 0;
		synchronized (bitmaps) {
			fresh |= refetch;
			refetch = false;
			needed.clear();
			for (int k = 0; k < animationLength; k++) {
				for (int[] tile : tiles) {
					String url = tileUrl(tile, times[k]);
					needed.add(url);
					if (!bitmaps.containsKey(url) && !pending.contains(url)) {
						pending.add(url);
						load(tile, times[k], k, fresh || (k == 0 && fromNotification));
						added++;
					}
				}
			}
			bitmaps.keySet().retainAll(needed);
			if (added > 0)
				maxLoading = pending.size();
		}
		if (added > 0) {
			fromNotification = false;
			sendLoading(added, false);
		}

		if (ticker != null) {
			String copyrights = Attributions.join(Attributions.findProviderNames(activity, new double[] { bottomRight.longitude,
					bottomRight.latitude }, new double[] { topLeft.longitude, topLeft.latitude }, R.raw.providers), " © ").trim();
			if (!copyrights.contentEquals(ticker.getText()))
				ticker.setText(copyrights);
		}
		if (timesChanged)
			showFrame(index);
		drawable.invalidateSelf();
	}

	public void reload() {
		refresh(false);
	}

	/**
	 * Drops the decoded frames and loads them again from the server. May run off the UI thread.
	 */
	public void clear() {
		synchronized (bitmaps) {
			bitmaps.clear();
			refetch = true;
		}
		uiHandler.post(refresher);
	}

	/**
	 * Loads the tile of frame index in the background, unless it is no longer needed by then.
	 */
	void load(final int[] tile, final long time, final int index, final boolean fresh) {
		loader.execute(new Runnable() {
			@Override
			public void run() {
				String url = tileUrl(tile, time);
				Bitmap bitmap = null;
				boolean failed = false;
				boolean outOfMemory = false;
				try {
					boolean stale;
					synchronized (bitmaps) {
						stale = !needed.contains(url);
					}
					if (!stale)
						bitmap = loadTile(activity, tile, time, index, fresh);
				} catch (IOException e) {
					failed = true;
				} catch (OutOfMemoryError e) {
					outOfMemory = true;
				}
				post(url, bitmap, failed, outOfMemory);
			}
		});
	}

	/**
	 * A loaded (bitmap set), skipped or failed tile, handed to the UI thread.
	 */
	void post(final String url, final Bitmap bitmap, final boolean failed, final boolean outOfMemory) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (released)
					return;
				synchronized (bitmaps) {
					if (!pending.remove(url))
						return;
					if (bitmap != null && needed.contains(url))
						bitmaps.put(url, bitmap);
				}
				sendLoading(-1, failed);
				if (outOfMemory)
					sendOutOfMemory();
				drawable.invalidateSelf();
			}
		});
	}

	/**
	 * what = change of the loading count; a failure has arg1 = arg2 = 1, a success arg1 = 0 &lt;
	 * arg2 = 1.
	 */
	void sendLoading(int delta, boolean failed) {
		if (loadHandler == null)
			return;
		Message msg = loadHandler.obtainMessage(delta, failed ? 1 : 0, 1);
		Bundle data = new Bundle();
		data.putInt("maxLoading", maxLoading);
		msg.setData(data);
		msg.sendToTarget();
	}

	void sendOutOfMemory() {
		if (released || loadHandler == null)
			return;
		Message msg = loadHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("outOfMemory", true);
		msg.setData(data);
		msg.sendToTarget();
	}

	void showFrame(int i) {
		index = i;
		if (mapHandler != null && times != null) {
			// a report not handled yet is replaced, so that only the frame now shown is reported
			mapHandler.removeCallbacksAndMessages(null);
			mapHandler.obtainMessage(index, timeLabel(activity, times[index])).sendToTarget();
		}
		drawable.invalidateSelf();
	}

	/**
	 * Starts the animation; fromStart begins it at the oldest frame, else it goes on from the shown
	 * one.
	 */
	public void setAnimating(boolean fromStart) {
		if (released || animationLength < 2)
			return;
		animating = true;
		uiHandler.removeCallbacks(animation);
		if (fromStart)
			showFrame(animationLength - 1);
		uiHandler.postDelayed(animation, animationSpeed);
	}

	public void pause() {
		animating = false;
		uiHandler.removeCallbacks(animation);
	}

	/**
	 * While paused, the overlay neither animates nor loads; unpausing loads what is missing.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (paused)
			pause();
		else
			refresh(false);
	}

	public boolean isBusy() {
		return animating;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Takes the position counted from 1 (newest) to animationLength (oldest), as the seek bar gives
	 * it, and shows frame position - 1.
	 */
	public void seekTo(int position) {
		int i = position - 1;
		if (i >= 0 && i < animationLength && i != index)
			showFrame(i);
	}

	/** One frame older. */
	public void stepBackward() {
		if (index < animationLength - 1)
			showFrame(index + 1);
	}

	/** One frame newer. */
	public void stepForward() {
		if (index > 0)
			showFrame(index - 1);
	}

	/** To the newest frame. */
	public void fastForward() {
		showFrame(0);
	}

	/** To the oldest frame. */
	public void rewind() {
		showFrame(animationLength - 1);
	}

	public void setNoBaseMap(boolean noBaseMap) {
		this.noBaseMap = noBaseMap;
		radarPaint.setAlpha(noBaseMap ? 255 : 255 * (100 - Math.max(0, Math.min(100, transparency))) / 100);
		drawable.invalidateSelf();
	}

	/**
	 * Locations are drawn dark on map imagery and light on satellite imagery.
	 */
	public void setNonSatellite(boolean nonSatellite) {
		this.nonSatellite = nonSatellite;
		drawable.invalidateSelf();
	}

	/**
	 * Adds a draggable marker at the selected location.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		updateMarker();
	}

	void updateMarker() {
		double[] location = getLocation();
		if (!selectable || map == null || !LocationHelper.isValidLocation(location))
			return;
		LatLng position = new LatLng(location[1], location[0]);
		if (marker == null)
			marker = map.addMarker(new MarkerOptions().position(position).draggable(true));
		else
			marker.setPosition(position);
	}

	void moveLocation(Marker marker) {
		LatLng position = marker.getPosition();
		locations[locationIndex] = new double[] { position.longitude, position.latitude };
		drawable.invalidateSelf();
	}

	/**
	 * @param locations each {longitude, latitude}; copied
	 */
	public void setLocations(double[][] locations, int locationIndex) {
		double[][] copy = new double[locations.length][];
		for (int i = 0; i < locations.length; i++) {
			copy[i] = locations[i] == null ? null : locations[i].clone();
		}
		this.locations = copy;
		this.locationIndex = locationIndex;
		updateMarker();
		drawable.invalidateSelf();
	}

	public void updateLocations(double[][] locations, int locationIndex) {
		setLocations(locations, locationIndex);
	}

	public void selectLocation(int locationIndex) {
		this.locationIndex = locationIndex;
		drawable.invalidateSelf();
	}

	public double[] getLocation() {
		return locations.length > locationIndex ? locations[locationIndex] : null;
	}

	/**
	 * Draws a circle of the radius (km) around the location and fills the sector from..to
	 * (degrees clockwise from north; from == to is the full circle) with the alpha.
	 */
	public void setLocationSector(float radius, int alpha, int from, int to, int locationIndex) {
		sectors.put(locationIndex, new float[] { radius, alpha, from, to });
		drawable.invalidateSelf();
	}

	public void updateSector(float radius, int alpha, int from, int to, int locationIndex) {
		setLocationSector(radius, alpha, from, to, locationIndex);
	}

	public void setRadius(float radius, int alpha, int from, int to, int locationIndex) {
		setLocationSector(radius, alpha, from, to, locationIndex);
	}

	public void clearLocation(int locationIndex) {
		sectors.remove(locationIndex);
		drawable.invalidateSelf();
	}

	/**
	 * The loaded tiles of each frame, [frame][tile] in the order of getRadarBounds; null where not
	 * loaded.
	 */
	public Bitmap[][] getRadarFrames() {
		Bitmap[][] frames = new Bitmap[times == null ? 0 : times.length][tiles.length];
		synchronized (bitmaps) {
			for (int k = 0; k < frames.length; k++) {
				for (int t = 0; t < tiles.length; t++) {
					frames[k][t] = bitmaps.get(tileUrl(tiles[t], times[k]));
				}
			}
		}
		return frames;
	}

	/** The frame times in ms, 0 = newest. */
	public long[] getRadarTimes() {
		return times == null ? new long[0] : times.clone();
	}

	/** The tiles of the frames, each {zoom, x, y}. */
	public int[][] getRadarBounds() {
		return tiles.clone();
	}

	void drawOverlay(Canvas canvas) {
		if (map == null)
			return;
		if (map.getCameraPosition() != lastCamera) {
			// the camera moved without telling the overlay
			uiHandler.removeCallbacks(refresher);
			uiHandler.post(refresher);
		}
		Projection projection = map.getProjection();
		if (times != null) {
			synchronized (bitmaps) {
				for (int[] tile : tiles) {
					Bitmap bitmap = bitmaps.get(tileUrl(tile, times[index]));
					if (bitmap != null)
						canvas.drawBitmap(bitmap, null, tileRect(projection, tile), radarPaint);
				}
			}
		}
		int color = nonSatellite ? 0xFF263238 : 0xFFFFFFFF;
		for (int i = 0; i < locations.length; i++) {
			double[] location = locations[i];
			if (!LocationHelper.isValidLocation(location))
				continue;
			Point center = projection.toScreenLocation(new LatLng(location[1], location[0]));
			float[] sector = sectors.get(i);
			if (showRadius && sector != null) {
				double[] east = Mercator.destinationPoint(location, sector[0], 90);
				Point edge = projection.toScreenLocation(new LatLng(east[1], east[0]));
				float r = (float) Math.hypot(edge.x - center.x, edge.y - center.y);
				RectF oval = new RectF(center.x - r, center.y - r, center.x + r, center.y + r);
				float sweep = sector[2] == sector[3] ? 360 : ((sector[3] - sector[2]) % 360 + 360) % 360;
				paint.setColor(color);
				paint.setAlpha((int) sector[1] / 3);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawArc(oval, sector[2] - 90, sweep, sweep < 360, paint);
				paint.setAlpha((int) sector[1]);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2 * density);
				canvas.drawArc(oval, sector[2] - 90, sweep, sweep < 360, paint);
			}
			drawLocation(canvas, paint, center, density, color, i == locationIndex);
		}
	}

	/**
	 * A dot with a ring; the selected location's is larger.
	 */
	static void drawLocation(Canvas canvas, Paint paint, Point center, float density, int color, boolean selected) {
		float r = (selected ? 6 : 4) * density;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawCircle(center.x, center.y, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(color == 0xFFFFFFFF ? 0xFF263238 : 0xFFFFFFFF);
		canvas.drawCircle(center.x, center.y, r, paint);
	}

	static int tileX(double longitude, int n) {
		return Math.max(0, Math.min(n - 1, (int) Math.floor((longitude + 180) / 360 * n)));
	}

	static int tileY(double latitude, int n) {
		double rad = Math.toRadians(latitude);
		double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2;
		return Math.max(0, Math.min(n - 1, (int) Math.floor(y * n)));
	}

	static String tileUrl(int[] tile, long time) {
		int n = 1 << tile[0];
		int x = tile[1] % n;
		return String.format(Locale.US, TILE_URL, tile[0], x >> 3, tile[2] >> 3, x, tile[2], time);
	}

	/**
	 * Where the projection puts the tile's north-west and south-east corners.
	 */
	static Rect tileRect(Projection projection, int[] tile) {
		int n = 1 << tile[0];
		Point nw = projection.toScreenLocation(tileCorner(tile[1], tile[2], n));
		Point se = projection.toScreenLocation(tileCorner(tile[1] + 1, tile[2] + 1, n));
		if (se.x <= nw.x) {
			// the east edge fell on the next copy of the world
			Point west = projection.toScreenLocation(tileCorner(tile[1] - 1, tile[2] + 1, n));
			se.x = nw.x + (nw.x - west.x);
		}
		return new Rect(nw.x, nw.y, se.x, se.y);
	}

	static LatLng tileCorner(int x, int y, int n) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n)))), (double) x / n * 360 - 180);
	}

	/**
	 * Fetches a tile of a frame through the cache, on the calling thread.
	 */
	static Bitmap loadTile(Context context, int[] tile, long time, int index, boolean fresh) throws IOException {
		TileCache.ByteEntry entry = TileCache.getInstance(context).fetchBytes(new URL(tileUrl(tile, time)), tile[0], index, fresh, true);
		Bitmap bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
		if (bitmap == null)
			throw new IOException("undecodable tile " + tileUrl(tile, time));
		return bitmap;
	}

	static String timeLabel(Context context, long time) {
		return DateFormat.getTimeFormat(context).format(new Date(time));
	}
}
