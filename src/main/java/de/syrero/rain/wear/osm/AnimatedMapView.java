package de.syrero.rain.wear.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import de.syrero.mutil.GeoToolDouble;
import de.syrero.rain.wear.CopyrightSetter;
import de.syrero.rain.wear.WearConstants;
import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearService2;
import de.syrero.rain.wear.WearUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The watch's radar map: the Web Mercator world at one zoom level (tiles of 256 px) as one large
 * view, which its parent scrolls. It asks the phone for the base-map and radar tiles of the
 * visible part through WearLoader2 (at most loadingMax at a time; base-map tiles have index -1,
 * radar frame k index k), takes the images that WearService2's load handlers deliver, and draws
 * them with the location and its radius. Frame 0 is the newest; frame k shows the 5 minute slot
 * k * animationRate slots earlier.
 * <p>
 * loadHandler gets Bundles with "maxLoading" (what = change of the number of loading tiles, arg1 >=
 * arg2 on a failed tile) or "outOfMemory"; timeHandler gets the shown frame's time text as obj; the
 * CopyrightSetter gets the copyrights of the visible area.
 */
public class AnimatedMapView extends View implements WearConstants {

	static final int TILE = 256;
	/** Radar frames come every 5 minutes. */
	static final long FRAME = 5 * 60 * 1000L;
	/** ms per frame; the newest frame stays four times as long. */
	static final int ANIMATION_SPEED = 500;

	final Handler loadHandler;
	final Handler timeHandler;
	final CopyrightSetter copyrightSetter;
	final int loadingMax;
	final int animationLength;
	final int animationRate;
	final float density;
	final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** Sends the requests in order, off the UI thread, since finding the phone blocks. */
	final ExecutorService sender = Executors.newSingleThreadExecutor();
	final WearLoader2 loader;
	/** loadImageStart was sent; used on the sender thread only. */
	boolean loadingStarted = false;
	/** The newest frame is fetched fresh on the first load (opened from a notification). */
	boolean recreate;

	int zoom;
	double[] location;
	float radius = -1;
	int radiusAlpha, sectorFrom, sectorTo;

	/** Frame times, 0 = newest. */
	long[] times;
	/** The loaded tiles by url, the urls of the visible tiles, those still to ask for and those asked for. */
	final Map<String, WearService2.CachedBitmap> bitmaps = new HashMap<String, WearService2.CachedBitmap>();
	final Set<String> needed = new HashSet<String>();
	final ArrayList<String> queue = new ArrayList<String>();
	final Set<String> pending = new HashSet<String>();
	final Map<String, Integer> indexes = new HashMap<String, Integer>();
	final Set<String> fresh = new HashSet<String>();
	int maxLoading;
	String copyrights;

	int index = 0;
	boolean animating = false;
	boolean recycled = false;

	final Paint radarPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Rect dst = new Rect();

	/**
	 * Images arrive on the listener's thread and are handed to the UI thread.
	 */
	final WearService2.LoadHandler handler = new WearService2.LoadHandler() {

		@Override
		public void success(final String channelId, final InputStream stream, final Calendar lastModified) {
			if (channelId == null || stream == null)
				return;
			Bitmap bitmap = null;
			boolean outOfMemory = false;
			try {
				bitmap = BitmapFactory.decodeStream(stream);
			} catch (final OutOfMemoryError e) {
				outOfMemory = true;
			} finally {
				try {
					stream.close();
				} catch (final IOException e) {
					// ignore
				}
			}
			post(channelId, bitmap, lastModified, outOfMemory);
		}

		/**
		 * The image itself comes with its data item.
		 */
		@Override
		public void successConfirmation(final String channelId) {
		}

		@Override
		public void failure(final String channelId) {
			post(channelId, null, null, false);
		}

		@Override
		public void outOfMemory() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					sendOutOfMemory();
				}
			});
		}
	};

	final OnScrollChangeListener scrollListener = new OnScrollChangeListener() {
		@Override
		public void onScrollChange(final View v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
			refresh();
		}
	};

	/**
	 * Shows the next newer frame, from the oldest to the newest. Once a new 5 minute slot has
	 * begun, the frames move on to it before the newest is shown.
	 */
	final Runnable animation = new Runnable() {
		@Override
		public void run() {
			if (!animating)
				return;
			if (index == 1 && updateTimes())
				refresh();
			showFrame(index > 0 ? index - 1 : animationLength - 1);
			uiHandler.postDelayed(this, index == 0 ? ANIMATION_SPEED * 4L : ANIMATION_SPEED);
		}
	};

	/**
	 * @param location         {longitude, latitude}
	 * @param loadingMax       number of tiles asked for at once
	 * @param animationRate    frame step in 5 minute slots
	 * @param viewingDirection unused: no compass here
	 * @param orientation      unused
	 * @param transparency     radar transparency in percent
	 * @param recreate         the newest frame is fetched fresh on the first load
	 */
	public AnimatedMapView(final Context context, final double[] location, final Handler loadHandler, final int loadingMax,
			final int animationLength, final int animationRate, final float density, final boolean viewingDirection,
			final int orientation, final int zoom, final int transparency, final Handler timeHandler, final boolean recreate,
			final CopyrightSetter copyrightSetter) {
		super(context);
		this.location = location.clone();
		this.loadHandler = loadHandler;
		this.loadingMax = Math.max(1, loadingMax);
		this.animationLength = Math.max(1, animationLength);
		this.animationRate = Math.max(1, animationRate);
		this.density = density;
		this.zoom = zoom;
		this.timeHandler = timeHandler;
		this.recreate = recreate;
		this.copyrightSetter = copyrightSetter;
		radarPaint.setAlpha(255 * (100 - Math.max(0, Math.min(100, transparency))) / 100);
		updateTimes();

		loader = WearLoader2.getInstance(context);
		WearService2.registerLoadHandler(handler);
		showFrame(0);
	}

	/**
	 * Stops animating and loading, tells the phone so and frees the tiles.
	 */
	public void recycle() {
		if (recycled)
			return;
		recycled = true;
		pause();
		WearService2.unregisterLoadHandler(handler);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (loadingStarted)
						loader.loadImageStop();
				} catch (final WearLoader2.NoConnectionAvailableException2 e) {
					Log.w(TAG, "no wear connection available", e);
				}
				loader.close();
			}
		});
		sender.shutdown();
		dropTiles();
	}

	public void viewRadius(final float radius, final int alpha, final int sectorFrom, final int sectorTo) {
		this.radius = radius;
		this.radiusAlpha = alpha;
		this.sectorFrom = sectorFrom;
		this.sectorTo = sectorTo;
		invalidate();
	}

	public void hideRadius() {
		radius = -1;
		invalidate();
	}

	/**
	 * Starts the animation; fromStart begins it at the oldest frame, else it goes on from the shown
	 * one.
	 */
	public void start(final boolean fromStart) {
		if (recycled || animationLength < 2)
			return;
		animating = true;
		uiHandler.removeCallbacks(animation);
		if (fromStart)
			showFrame(animationLength - 1);
		uiHandler.postDelayed(animation, ANIMATION_SPEED);
	}

	public void pause() {
		animating = false;
		uiHandler.removeCallbacks(animation);
	}

	public void setLocation(final double[] location) {
		this.location = location.clone();
		invalidate();
	}

	public double[] getLocation() {
		return location;
	}

	/**
	 * Asks again for what is missing, e.g. after a failed tile.
	 */
	public void reset() {
		refresh();
	}

	public int getIntrinsicWidth() {
		return TILE << zoom;
	}

	public int getIntrinsicHeight() {
		return TILE << zoom;
	}

	/**
	 * The tiles of the old zoom are dropped and their requests stopped; the new ones are asked for
	 * once the view has its new size.
	 */
	public void setZoom(final int zoom) {
		if (zoom == this.zoom)
			return;
		this.zoom = zoom;
		final int before = queue.size() + pending.size();
		for (final String url : pending)
			stop(url);
		queue.clear();
		pending.clear();
		dropTiles();
		if (before > 0)
			sendLoading(-before, false);
		requestLayout();
		invalidate();
	}

	/**
	 * @return {longitude, latitude} of the pixel
	 */
	public double[] convertPixelLocation(final int[] pixel) {
		final double size = getIntrinsicWidth();
		return new double[] {pixel[0] / size * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * pixel[1] / size))))};
	}

	public int[] calculatePixelLocation(final double[] location) {
		final double size = getIntrinsicWidth();
		final double lat = Math.toRadians(location[1]);
		return new int[] {(int) Math.floor((location[0] + 180) / 360 * size),
				(int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size)};
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(getIntrinsicWidth(), getIntrinsicHeight());
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		refresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		((View) getParent()).setOnScrollChangeListener(scrollListener);
	}

	/**
	 * Works out the tiles and frame times of the part the parent shows, asks for those not yet
	 * loaded, stops the requests no longer needed and updates the copyrights.
	 */
	void refresh() {
		final View parent = (View) getParent();
		if (recycled || parent == null || parent.getWidth() == 0 || parent.getHeight() == 0)
			return;
		final int left = Math.max(0, parent.getScrollX());
		final int top = Math.max(0, parent.getScrollY());
		final int right = Math.min(getIntrinsicWidth(), parent.getScrollX() + parent.getWidth());
		final int bottom = Math.min(getIntrinsicHeight(), parent.getScrollY() + parent.getHeight());

		final boolean timesChanged = updateTimes();
		final int before = queue.size() + pending.size();
		needed.clear();
		for (int k = -1; k < animationLength; k++) {
			for (int x = left / TILE; x <= (right - 1) / TILE; x++) {
				for (int y = top / TILE; y <= (bottom - 1) / TILE; y++) {
					final String url = k < 0 ? baseUrl(x, y) : radarUrl(x, y, times[k]);
					needed.add(url);
					if (!bitmaps.containsKey(url) && !pending.contains(url) && !queue.contains(url)) {
						queue.add(url);
						indexes.put(url, k);
						if (recreate && k == 0)
							fresh.add(url);
					}
				}
			}
		}
		queue.retainAll(needed);
		indexes.keySet().retainAll(queue);
		fresh.retainAll(queue);
		for (final Iterator<String> i = pending.iterator(); i.hasNext();) {
			final String url = i.next();
			if (!needed.contains(url)) {
				i.remove();
				stop(url);
			}
		}
		for (final Iterator<Map.Entry<String, WearService2.CachedBitmap>> i = bitmaps.entrySet().iterator(); i.hasNext();) {
			final Map.Entry<String, WearService2.CachedBitmap> entry = i.next();
			if (!needed.contains(entry.getKey())) {
				entry.getValue().recycle();
				i.remove();
			}
		}
		final int after = queue.size() + pending.size();
		if (after > before) {
			recreate = false;
			maxLoading = after;
		}
		if (after != before)
			sendLoading(after - before, false);
		sendNext();

		final String text = WearUtil.getSource(getContext(), WearUtil.getProviderCopyrights(getContext(),
				convertPixelLocation(new int[] {left, top}), convertPixelLocation(new int[] {right, bottom})), " © ").trim();
		if (!text.equals(copyrights)) {
			copyrights = text;
			copyrightSetter.setCopyrights(text);
		}
		if (timesChanged)
			showFrame(index);
		invalidate();
	}

	/**
	 * Moves the frame times on to the current 5 minute slot; returns whether they changed.
	 */
	boolean updateTimes() {
		final long newest = System.currentTimeMillis() / FRAME * FRAME;
		if (times != null && times[0] == newest)
			return false;
		times = new long[animationLength];
		for (int k = 0; k < animationLength; k++)
			times[k] = newest - k * animationRate * FRAME;
		return true;
	}

	/** A base-map tile at the zoom. */
	String baseUrl(final int x, final int y) {
		return String.format(Locale.US, "%s%d/%d/%d.png", PICTURE_URL_START_OSM_NEW, zoom, x, y);
	}

	/** A radar tile at the zoom and frame time. */
	String radarUrl(final int x, final int y, final long time) {
		return String.format(Locale.US, "%sz%d/%d_%d.png?time=%d", PICTURE_URL_START_NEW, zoom, x, y, time);
	}

	/**
	 * Asks for queued tiles while fewer than loadingMax are on their way.
	 */
	void sendNext() {
		while (pending.size() < loadingMax && !queue.isEmpty()) {
			final String url = queue.remove(0);
			final int frame = indexes.remove(url);
			final boolean fresh = this.fresh.remove(url);
			final int zoom = this.zoom;
			pending.add(url);
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (!loadingStarted) {
							loader.loadImageStart();
							loadingStarted = true;
						}
						loader.loadImage(url, zoom, frame, fresh, false);
					} catch (final WearLoader2.NoConnectionAvailableException2 e) {
						Log.w(TAG, "no wear connection available", e);
						post(url, null, null, false);
					}
				}
			});
		}
	}

	void stop(final String url) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					loader.stopImageLoading(url);
				} catch (final WearLoader2.NoConnectionAvailableException2 e) {
					Log.w(TAG, "no wear connection available", e);
				}
			}
		});
	}

	/**
	 * A loaded (bitmap set) or failed tile, handed to the UI thread; one no longer asked for is
	 * dropped.
	 */
	void post(final String url, final Bitmap bitmap, final Calendar lastModified, final boolean outOfMemory) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (recycled || !pending.remove(url)) {
					if (bitmap != null)
						bitmap.recycle();
					return;
				}
				if (bitmap != null)
					bitmaps.put(url, new WearService2.CachedBitmap(bitmap, lastModified, 1));
				sendLoading(-1, bitmap == null);
				if (outOfMemory)
					sendOutOfMemory();
				sendNext();
				invalidate();
			}
		});
	}

	void dropTiles() {
		for (final WearService2.CachedBitmap bitmap : bitmaps.values())
			bitmap.recycle();
		bitmaps.clear();
	}

	/**
	 * what = change of the loading count; a failure has arg1 = arg2 = 1, else arg1 = 0 &lt; arg2 = 1.
	 */
	void sendLoading(final int delta, final boolean failed) {
		final Message msg = loadHandler.obtainMessage(delta, failed ? 1 : 0, 1);
		final Bundle data = new Bundle();
		data.putInt("maxLoading", maxLoading);
		msg.setData(data);
		msg.sendToTarget();
	}

	void sendOutOfMemory() {
		if (recycled)
			return;
		final Message msg = loadHandler.obtainMessage();
		final Bundle data = new Bundle();
		data.putBoolean("outOfMemory", true);
		msg.setData(data);
		msg.sendToTarget();
	}

	void showFrame(final int i) {
		index = i;
		timeHandler.obtainMessage(index, WearUtil.getPrettyTimeFormat(getContext()).format(new Date(times[index]))).sendToTarget();
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final Rect clip = canvas.getClipBounds();
		for (int x = Math.max(0, clip.left / TILE); x <= Math.min((1 << zoom) - 1, (clip.right - 1) / TILE); x++) {
			for (int y = Math.max(0, clip.top / TILE); y <= Math.min((1 << zoom) - 1, (clip.bottom - 1) / TILE); y++) {
				dst.set(x * TILE, y * TILE, (x + 1) * TILE, (y + 1) * TILE);
				final WearService2.CachedBitmap base = bitmaps.get(baseUrl(x, y));
				if (base != null)
					canvas.drawBitmap(base.bitmap, null, dst, null);
				final WearService2.CachedBitmap radar = bitmaps.get(radarUrl(x, y, times[index]));
				if (radar != null)
					canvas.drawBitmap(radar.bitmap, null, dst, radarPaint);
			}
		}
		if (location[0] < -180 || location[0] > 180 || location[1] < -85 || location[1] > 85)
			return;
		final int[] center = calculatePixelLocation(location);
		if (radius > 0) {
			// the radius in pixels, from the point the radius east of the location
			final float r = calculatePixelLocation(GeoToolDouble.haversineX(location, radius, 90))[0] - center[0];
			final RectF oval = new RectF(center[0] - r, center[1] - r, center[0] + r, center[1] + r);
			final float sweep = sectorFrom == sectorTo ? 360 : ((sectorTo - sectorFrom) % 360 + 360) % 360;
			paint.setColor(0xFF263238);
			paint.setAlpha(radiusAlpha);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(oval, sectorFrom - 90, sweep, sweep < 360, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF263238);
		canvas.drawCircle(center[0], center[1], 5 * density, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(center[0], center[1], 5 * density, paint);
	}
}
