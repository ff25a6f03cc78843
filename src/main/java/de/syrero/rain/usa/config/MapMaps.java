/*
 * Lets the user choose a location on a Google map and returns it as "latitude_new" and
 * "longitude_new" strings in the activity result. onCreate picks the start point (saved state,
 * else the queried location, else the country location) and the zoom, then creates or reuses a
 * retained SupportMapFragment. onResume builds a MapOverlay, which reports loading through
 * progressHandler. onMapReady attaches that overlay to the map. Taps and marker drags go through
 * setLocation, which rewrites the result each time. onPause releases the overlay and clears the
 * map, so each resume starts again from a fresh overlay.
 */
package de.syrero.rain.usa.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.widget.ProgressBarDeterminate;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.usa.MapOverlay;

public class MapMaps extends AppCompatActivity implements RainConstants {

	/**
	 * Handed to every MapOverlay; onCreate fixes its size once after the first layout.
	 */
	private TextView bottomTicker;

	ViewGroup additionalOverlay;

	ImageButton zoomOutButton;

	ImageButton zoomInButton;

	/**
	 * Set by a long press, cleared by touch up or cancel or by a key release; repeatZoom keeps
	 * zooming while either flag is true.
	 */
	boolean zoomInHeld;

	boolean zoomOutHeld;

	SupportMapFragment mapFragment;

	GoogleMap map;

	private boolean loadDialogShown = false;

	private boolean cameraCentered = false;

	/**
	 * Serialises centering so that cameraCentered flips from false to true only once.
	 */
	private Object mapLock = new Object();

	private SharedPreferences preferences;

	String locationId = null;

	/**
	 * Stored as [longitude, latitude], which is why every LatLng is built from index 1 and then
	 * index 0.
	 */
	double[] location = new double[2];

	/**
	 * Stays -1 until onCreate reads it from saved state or preferences (default 6) and caps it at
	 * getMaxZoom.
	 */
	private float zoomLevel = -1;

	/**
	 * Running total of msg.what deltas from the overlay; reset to 0 whenever the overlay is
	 * released or rebuilt, so counts from an old overlay do not carry over.
	 */
	private int loadingCount = 0;

	private MapOverlay overlay;

	/**
	 * Turns overlay messages into progress on a 0 to 10000 scale, e.g. maxLoading 4 and
	 * loadingCount 1 give 10000 - 1*10000/4 = 7500. A maxLoading of 0 is treated as 1 to avoid
	 * division by zero.
	 */
	private Handler progressHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null && data.containsKey("maxLoading")) {
				loadingCount += msg.what;
				int maxLoading = data.getInt("maxLoading");
				if (maxLoading == 0) {
					maxLoading = 1;
				}
				progressBar.setProgress(10000 - loadingCount * 10000 / maxLoading);
				// When arg1 reaches arg2, dialog 8 is shown, at most once until its Yes button
				// resets loadDialogShown, and only while the window has focus.
				if (msg.arg1 >= msg.arg2 && !loadDialogShown) {
					if (hasWindowFocus()) {
						loadDialogShown = true;
						showDialog(8);
					}
				}
			} else if (data != null && data.containsKey("outOfMemory")) {
				// The overlay reports the error as a message, and it is raised here on the
				// handler's thread.
				throw new OutOfMemoryError("out of memory");
			}
			// The bar is visible only while something is still loading.
			if (loadingCount > 0) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
			return true;
		}
	});

	private LinearLayout mapContainer = null;

	ProgressBarDeterminate progressBar;

	Handler repeatHandler = new Handler();

	// Keeps zooming while a zoom button is held down
	Runnable repeatZoom = new Runnable() {

		@Override
		public void run() {
			if (zoomInHeld) {
				// Once the held button has been disabled, the loop clears the held state and stops
				// instead of rescheduling.
				if (!zoomInButton.isEnabled()) {
					zoomInButton.setPressed(false);
					zoomInHeld = false;
					return;
				}
				zoomMap(true);
				// One zoom step every 750 ms until a release clears the flag.
				repeatHandler.postDelayed(this, 750);
			} else if (zoomOutHeld) {
				if (!zoomOutButton.isEnabled()) {
					zoomOutButton.setPressed(false);
					zoomOutHeld = false;
					return;
				}
				zoomMap(false);
				repeatHandler.postDelayed(this, 750);
			}
		}
	};

	private boolean wideLayout = false;

	boolean loaded = false;

	private boolean pendingFinish = false;

	private void reloadMap(boolean loadNew) {
		recreateOverlay();
		return;
	}

	/**
	 * Releases any current overlay and builds a new one with the screen density and the global
	 * "transparency" preference (default 30). The camera is centered here only if the window
	 * already has focus; otherwise onWindowFocusChanged does it later.
	 */
	private void recreateOverlay() {
		if (overlay != null) {
			overlay.release();
			overlay = null;

			loadingCount = 0;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		overlay = newOverlay(location, progressHandler, dm.density, zoomLevel, LocationHelper.getPreferences(this, null).getInt("transparency", 30));
		updateZoomButtons(null);

		if (hasWindowFocus() && getWindow() != null) {
			centerOnLocation();
		}
	}

	public MapOverlay newOverlay(double[] location, Handler progressHandler, float density, float zoomLevel, int transparency) {
		// map may still be null here when the overlay is built before onMapReady; onMapReady then
		// attaches it with setMap.
		MapOverlay overlay = new MapOverlay(this, location, progressHandler, density, 0, mapFragment.getView(), transparency, false, bottomTicker, map, false);
		overlay.setSelectable(true);
		return overlay;
	}

	/**
	 * Runs its body at most once per activity, on the first call from recreateOverlay, onMapReady
	 * or a focus gain where both the overlay and the map exist. An invalid overlay location falls
	 * back to the country location.
	 */
	public void centerOnLocation() {
		CameraUpdate update;
		synchronized (mapLock) {
			if (!cameraCentered && overlay != null && map != null) {
				double[] locationFinal = overlay.getLocation();

				if (!LocationUtil.isValidLocation(locationFinal)) {
					locationFinal = LocationHelper.getCountryLocation(this);
				}

				update = CameraUpdateFactory.newLatLng(new LatLng(locationFinal[1], locationFinal[0]));

				map.moveCamera(update);

				cameraCentered = true;
			}
		}
	}

	/**
	 * Zoom-in is enabled only below both the map's maximum and 15, e.g. zoom 15.0 disables it.
	 * Zoom-out is enabled above the map's minimum. A null pos means the current camera.
	 */
	public void updateZoomButtons(CameraPosition pos) {
		if (map == null) {
			return;
		}

		if (pos == null) {
			pos = map.getCameraPosition();
		}

		if (pos.zoom < map.getMaxZoomLevel() && pos.zoom < 15) {
			zoomInButton.setEnabled(true);
		} else {
			zoomInButton.setEnabled(false);
		}
		if (pos.zoom > map.getMinZoomLevel()) {
			zoomOutButton.setEnabled(true);
		} else {
			zoomOutButton.setEnabled(false);
		}
	}

	/**
	 * Hides the additional overlay and animates exactly one zoom level; it does nothing before the
	 * map is ready.
	 */
	public void zoomMap(boolean zoomIn) {
		if (map != null) {
			additionalOverlay.setVisibility(View.GONE);
			map.animateCamera(zoomIn ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut());
		}
	}

	/**
	 * Copies both coordinates into the existing array and refreshes the activity result; a null
	 * argument is ignored.
	 */
	public void setLocation(double[] locationNew) {
		if (locationNew != null) {
			location[0] = locationNew[0];
			location[1] = locationNew[1];
			setResultLocation();
		}
	}

	public int getMaxZoom() {
		return 15;
	}

	boolean zoomApplied;

	/**
	 * Reused, so each valid location overwrites the previous extras.
	 */
	private Intent resultIntent = new Intent();

	/**
	 * An invalid location yields RESULT_CANCELED without data; a valid one yields RESULT_OK with
	 * both coordinates as decimal strings.
	 */
	void setResultLocation() {
		if (!LocationUtil.isValidLocation(location)) {
			setResult(Activity.RESULT_CANCELED);
		} else {
			resultIntent.putExtra("latitude_new", Double.toString(location[1]));
			resultIntent.putExtra("longitude_new", Double.toString(location[0]));

			setResult(Activity.RESULT_OK, resultIntent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		savedInstanceState = RainUtil.readableState(savedInstanceState);
		super.onCreate(savedInstanceState);
		wideLayout = RainUtil.hasTouchscreen(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(AppResources.Layout.map_core);

		tracker = AnalyticsTracker.getInstance(this);

		locationId = getIntent().getStringExtra("locationId");
		// Per-location preferences supply the starting zoom and the volume stream; the overlay
		// transparency comes from the global preferences.
		preferences = LocationHelper.getPreferences(this, locationId);
		LocationHelper.getPreferences(this, null);

		double[] locationFinal = null;

		locationFinal = LocationUtil.queryCurrentLocation(this, locationId);

		// Coordinates saved by onSaveInstanceState override the queried location after a
		// recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey("longitude_new") && savedInstanceState.containsKey("latitude_new")) {
			locationFinal[0] = Double.parseDouble(savedInstanceState.getString("longitude_new"));
			locationFinal[1] = Double.parseDouble(savedInstanceState.getString("latitude_new"));
		}

		// An invalid location is replaced by the country location array itself; a valid one is
		// copied into the existing array.
		if (!LocationUtil.isValidLocation(locationFinal)) {
			locationFinal = LocationHelper.getCountryLocation(this);

			location = locationFinal;
		} else {
			location[0] = locationFinal[0];
			location[1] = locationFinal[1];
		}

		// Set right away, so leaving without a pick returns the starting location, or a cancel if
		// it is invalid.
		setResultLocation();

		bottomTicker = (TextView) findViewById(AppResources.ViewIds.bottom_ticker);
		bottomTicker.setSelected(true);

		// Pins the ticker to its first laid-out width and height with weight 0, then removes
		// itself so this happens only once.
		bottomTicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
				params.width = right - left;
				params.height = bottom - top;
				params.weight = 0;

				v.removeOnLayoutChangeListener(this);
				v.setLayoutParams(params);
			}
		});

		mapContainer = (LinearLayout) findViewById(AppResources.ViewIds.mapmapmap);

		zoomInButton = (ImageButton) findViewById(AppResources.ViewIds.zoomIn);
		zoomOutButton = (ImageButton) findViewById(AppResources.ViewIds.zoomOut);

		zoomInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "zoom_in");
				tracker.logEvent("click", bundle);

				zoomMap(true);
			}
		});

		zoomOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "zoom_out");
				tracker.logEvent("click", bundle);

				zoomMap(false);
			}
		});
		// Both buttons stay disabled until updateZoomButtons runs with a ready map.
		zoomInButton.setEnabled(false);
		zoomOutButton.setEnabled(false);

		// Returning true stops a click from firing after the long press; the repeat ends in the
		// touch and key listeners below.
		View.OnLongClickListener longListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (v == zoomInButton) {
					zoomInHeld = true;
					repeatHandler.post(repeatZoom);
				} else if (v == zoomOutButton) {
					zoomOutHeld = true;
					repeatHandler.post(repeatZoom);
				}
				return true;
			}
		};

		zoomInButton.setOnLongClickListener(longListener);
		zoomOutButton.setOnLongClickListener(longListener);

		// A release of Enter or D-pad center ends repeat zooming. Returning false keeps the normal
		// key handling.
		View.OnKeyListener buttonListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						zoomInHeld = false;
						zoomOutHeld = false;
					}
				}
				return false;
			}
		};

		zoomInButton.setOnKeyListener(buttonListener);
		zoomOutButton.setOnKeyListener(buttonListener);

		// A finger lift or cancel ends repeat zooming; returning false lets the button still
		// handle the touch.
		View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					zoomInHeld = false;
					zoomOutHeld = false;
				}
				return false;
			}
		};

		zoomInButton.setOnTouchListener(buttonTouchListener);
		zoomOutButton.setOnTouchListener(buttonTouchListener);

		additionalOverlay = (ViewGroup) findViewById(AppResources.ViewIds.main_additionalOverlay);

		// Saved state wins over the per-location preference. Any value above getMaxZoom is capped,
		// e.g. 17 becomes 15.
		if (savedInstanceState != null && savedInstanceState.containsKey("zoomF")) {
			zoomLevel = savedInstanceState.getFloat("zoomF", 6.0f);
		} else {
			zoomLevel = preferences.getFloat("zoomF", 6.0f);
		}

		if (zoomLevel > getMaxZoom()) {
			zoomLevel = getMaxZoom();
		}

		boolean _wideLayout = wideLayout;

		progressBar = (ProgressBarDeterminate) findViewById(AppResources.ViewIds.progressDeterminate);
		// Matches the 10000 scale used in progressHandler.
		progressBar.setMax(10000);

		this.setVolumeControlStream(DeviceInfo.getVolumeStream(preferences));

		// Shows the additional overlay again after a tap that did not move the map
		mapContainer.setOnTouchListener(new View.OnTouchListener() {
			LatLng startTarget = null;
			float startZoom = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (map == null) {
					return false;
				}

				// The camera is compared by exact equality of zoom and target, so any movement at
				// all between down and up keeps the additional overlay hidden. Events are never
				// consumed.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					CameraPosition pos = map.getCameraPosition();
					startTarget = pos.target;
					startZoom = pos.zoom;
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP: {
					CameraPosition pos = map.getCameraPosition();

					if (pos.zoom == startZoom && pos.target.equals(startTarget)) {
						additionalOverlay.setVisibility(View.VISIBLE);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					additionalOverlay.setVisibility(View.GONE);
					break;
				}
				default:
					break;
				}
				return false;
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		// The fragment is retained across recreation, so the options below are applied only when
		// it is first created.
		mapFragment = (SupportMapFragment) fm.findFragmentByTag("mapmapmap");
		if (mapFragment == null) {
			// A new fragment gets the zoom through its initial camera, so onMapReady skips
			// zooming; a reused fragment leaves this false and gets zoomLevel applied there.
			zoomApplied = true;

			double[] location = this.location;

			GoogleMapOptions options = new GoogleMapOptions();
			options.zoomControlsEnabled(false);
			options.compassEnabled(false);
			options.rotateGesturesEnabled(false);
			options.tiltGesturesEnabled(false);
			options.useViewLifecycleInFragment(true);
			options.mapType(GoogleMap.MAP_TYPE_NORMAL);

			LatLng latLng;
			if (LocationUtil.isValidLocation(location)) {
				latLng = new LatLng(location[1], location[0]);
			} else {
				double[] defaultPosition = LocationHelper.getCountryLocation(this);
				latLng = new LatLng(defaultPosition[1], defaultPosition[0]);
			}

			options.camera(CameraPosition.fromLatLngZoom(latLng, zoomLevel));

			mapFragment = SupportMapFragment.newInstance(options);
			mapFragment.setRetainInstance(true);

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(AppResources.ViewIds.mapmapmap, mapFragment, "mapmapmap");
			ft.commit();
		}

		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				// The overlay may already exist without a map; it is attached here with the marker
				// drag listener and refreshed.
				map = googleMap;
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				if (!zoomApplied) {
					try {
						// A failed zoom is ignored and not retried, because zoomApplied is set
						// either way.
						map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
					} catch (IllegalStateException e) {
					}
					zoomApplied = true;
				}

				if (overlay != null) {
					overlay.setMap(map, null, markerDragListener);

					overlay.refresh(false);
				}

				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng latLng) {
						// Builds a one-element list holding [longitude, latitude], marks index 0
						// in the overlay, then updates the activity result.
						double[][] location = new double[1][];
						location[0] = new double[] { latLng.longitude, latLng.latitude };
						overlay.setLocations(location, 0);
						setLocation(location[0]);
					}
				});

				centerOnLocation();
				updateZoomButtons(null);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case 8:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppResources.Strings.main_loadException).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", "loadException_yes");
					tracker.logEvent("click", bundle);
					removeDialog(8);
					loadDialogShown = false;

					if (overlay != null) {
						overlay.reload();
					} else {
						recreateOverlay();
					}

					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", "loadException_no");
					tracker.logEvent("click", bundle);

					removeDialog(8);

					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", "loadException_cancel");
					tracker.logEvent("click", bundle);

					removeDialog(8);

					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}).setTitle(android.R.string.dialog_alert_title).setIcon(AppResources.DrawableRes.ic_report_problem_white_24dp);
			AlertDialog alert = builder.create();
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "loadException");
			tracker.logEvent("dialog", bundle);
			return alert;
		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (overlay != null) {
			overlay.release();
		}

		overlay = null;
	}

	/**
	 * A finished drag moves the chosen location exactly as a map tap does.
	 */
	GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {

		@Override
		public void onMarkerDragStart(Marker marker) {
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			LatLng latLng = marker.getPosition();
			double[][] location = new double[1][];
			location[0] = new double[] { latLng.longitude, latLng.latitude };
			overlay.setLocations(location, 0);
			setLocation(location[0]);
		}

		@Override
		public void onMarkerDrag(Marker marker) {
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "home");
			tracker.logEvent("menu", bundle);

			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	AnalyticsTracker tracker = null;

	/**
	 * The overlay and the map contents are dropped here, and onResume rebuilds them through
	 * reloadMap.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (isFinishing()) {
			boolean _pendingFinish = pendingFinish;
		}

		if (overlay != null) {
			overlay.release();
		}

		overlay = null;

		loadingCount = 0;

		if (map != null) {
			map.clear();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadingCount = 0;

		reloadMap(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("longitude_new", Double.toString(location[0]));
		outState.putString("latitude_new", Double.toString(location[1]));
		// The live camera zoom is saved when the map exists, otherwise the zoom read in onCreate.
		outState.putFloat("zoomF", map != null ? map.getCameraPosition().zoom : zoomLevel);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Covers the case where recreateOverlay ran before the window had focus.
		if (hasFocus) {
			centerOnLocation();
		}
	}
}
