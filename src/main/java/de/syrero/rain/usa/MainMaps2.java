/*
 * Shows a rain radar on a Google map. It builds a retained SupportMapFragment or reuses the
 * existing one, waits for the map asynchronously, and hands the ready GoogleMap to the MapOverlay
 * and ShareMap layers that MainCore asks it to create through the IMainCore callbacks. Work that
 * needs the map, such as padding, style, initial zoom and centering, is deferred to onMapReady
 * while the map is still null. A touch listener, a GestureDetector and a Handler decide together
 * when a camera change counts as finished, so zoom state reaches the core only while no finger is
 * down. Lifecycle super calls are wrapped so that their failures become numeric error codes shown
 * in a dialog.
 */
package de.syrero.rain.usa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.IMainCore;
import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;

public class MainMaps2 extends AppCompatActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback, IMainCore, RainConstants {

	/**
	 * Assigned at the start of onCreate; nearly every callback below delegates to it without a
	 * null check.
	 */
	MainCore core;

	MapOverlay rainMap;
	ShareMap shareMap;

	SupportMapFragment mapFragment;

	GoogleMap map;

	/**
	 * Holds a GoogleMap type constant, or 5 for the normal map drawn with the raw style resource;
	 * it is replaced from the "map_type2" preference in onCreate, onActivityResult and
	 * applyMapType.
	 */
	int mapType = GoogleMap.MAP_TYPE_TERRAIN;
	/**
	 * True once the camera has its starting zoom, either through the fragment options or through
	 * the zoomTo in onMapReady.
	 */
	boolean initialCameraSet = false;

	/**
	 * Set on ACTION_DOWN and cleared when the gesture ends; while it is set, camera changes are
	 * only recorded and not reported.
	 */
	boolean touching = false;
	boolean cameraMovedWhileTouching = false;

	/**
	 * Reports zoom to the core and refreshes the zoom buttons only when no finger is on the map.
	 * During a drag or pinch it just sets cameraMovedWhileTouching, so that tapHandler can make
	 * the report once the gesture is over.
	 */
	GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition pos) {
			if (!touching) {
				core.setZoom(pos.zoom);
				updateZoomButtons(pos);
			} else {
				cameraMovedWhileTouching = true;
			}
		}
	};

	GestureDetector gestureDetector = null;

	/**
	 * Camera target and zoom captured at ACTION_DOWN, so tapHandler can tell whether the gesture
	 * left the camera where it was.
	 */
	LatLng lastTarget = null;
	float lastZoom = -1;

	/**
	 * Message 1 marks the end of a gesture. It fires the camera listener when the camera moved
	 * during the touch, or when it did not move at all, as with a plain tap; a change that
	 * happened only after the finger lifted was already reported directly. Other messages, or a
	 * message arriving before the map exists, return false.
	 */
	Handler tapHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1 && map != null) {
				touching = false;
				CameraPosition cameraPosition = map.getCameraPosition();
				if (cameraMovedWhileTouching || (cameraPosition.zoom == lastZoom
						&& cameraPosition.target.equals(lastTarget))) {
					cameraChangeListener.onCameraChange(cameraPosition);
				}
				return true;
			}
			return false;
		}
	});

	/**
	 * Padding requested before the map was ready, in the order left, top, right, bottom;
	 * onMapReady applies it and then clears it.
	 */
	int[] pendingPadding = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppBaseTheme2_NoActionBar);

		// The converted state, not the raw bundle, is what both super.onCreate and core.create
		// receive.
		savedInstanceState = RainUtil.readableState(savedInstanceState);
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_OK);

		getIntent();

		getWindow();

		// Chooses the core: a plain MainCore, or a subclass loaded by name through its
		// (AppCompatActivity, IMainCore) constructor. Any reflection failure is rethrown as
		// IllegalStateException, so the activity never continues without a core.
		if (RainUtil.isPlusVersion(this)) {
			core = new MainCore(this, this);
		} else {
			try {
				core = (MainCore) Class.forName("de.syrero.rain.core.MainCoreAds")
						.getConstructor(new Class[] { AppCompatActivity.class, IMainCore.class })
						.newInstance(new Object[] { this, this });
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}

		core.create(savedInstanceState);

		LinearLayout mainLayout = core.getMapLayout();

		// The preference stores the type as a string, so the current field value, terrain by
		// default, serves as the fallback.
		mapType = Integer.parseInt(core.getDefaultPrefs().getString("map_type2", "" + mapType));

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A single tap ends the touch but waits 500 ms before reporting, so that a second
				// tap turning it into a double tap can still cancel the message.
				touching = false;
				tapHandler.sendEmptyMessageDelayed(1, 500);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The second tap of a double tap cancels the pending report; the map's own
				// double-tap zoom then arrives while touching is false and is reported directly by
				// the listener.
				tapHandler.removeMessages(1);
				touching = false;
				cameraMovedWhileTouching = false;
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Once the tap is confirmed as single, the delayed report is replaced by an
				// immediate one.
				tapHandler.removeMessages(1);
				tapHandler.sendEmptyMessage(1);
				return true;
			}
		});

		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			// Remembers across the events of one gesture whether the detector consumed any of
			// them; it is reset when the gesture ends.
			boolean handled = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handled = gestureDetector.onTouchEvent(event) || handled;

				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					if (map == null)
						break;
					CameraPosition cameraPosition = map.getCameraPosition();
					lastTarget = cameraPosition.target;
					lastZoom = cameraPosition.zoom;
					// A down that the detector has already consumed, such as the second tap of a
					// double tap, does not start a touch.
					if (!handled) {
						touching = true;
					}
					cameraMovedWhileTouching = false;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					// Gestures the detector handled report through its own callbacks. Others, such
					// as a drag or pinch, report here at once, after any queued message is removed
					// so that only one fires.
					if (!handled) {
						tapHandler.removeMessages(1);
						tapHandler.sendEmptyMessage(1);
					}
					handled = false;
					break;
				}
				// Returning false leaves every event to the map and the other views.
				return false;
			}

		});

		FragmentManager fragmentManager = getSupportFragmentManager();
		mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("mapmapmap");
		// No fragment under the tag means a fresh start. A retained fragment keeps its map and
		// camera across recreation, so none of the setup below is repeated.
		if (mapFragment == null) {
			// The camera is placed in the options below, so onMapReady must not apply a zoom
			// again.
			initialCameraSet = true;

			double[] current = core.getCurrentLocation();

			GoogleMapOptions options = new GoogleMapOptions();
			options.zoomControlsEnabled(false);
			options.compassEnabled(false);
			options.rotateGesturesEnabled(false);
			options.tiltGesturesEnabled(false);
			options.useViewLifecycleInFragment(true);
			options.minZoomPreference(1);
			options.maxZoomPreference(getMaxZoom());
			// type 5 is the styled variant of the normal map
			options.mapType(mapType == 5 ? GoogleMap.MAP_TYPE_NORMAL : mapType);

			LatLng target;

			// Locations are arrays of longitude then latitude, so index 1 is the latitude; without
			// a valid location the country location becomes the start.
			if (LocationUtil.isValidLocation(current))
				target = new LatLng(current[1], current[0]);
			else {
				double[] countryCenter = LocationHelper.getCountryLocation(this);
				target = new LatLng(countryCenter[1], countryCenter[0]);
			}

			options.camera(CameraPosition.fromLatLngZoom(target, core.getZoom()));

			mapFragment = SupportMapFragment.newInstance(options);
			mapFragment.setRetainInstance(true);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.mapmapmap, mapFragment, "mapmapmap");
			fragmentTransaction.commit();
		}

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;

				// Type 5 gets the raw style resource. A parse failure or a missing resource is
				// only logged, and the map stays a plain normal map.
				if (mapType == 5) {
					try {
						boolean success = map.setMapStyle(
								MapStyleOptions.loadRawResourceStyle(MainMaps2.this, R.raw.map_style));
						if (!success) {
							Log.e("RainAlarm", "Style parsing failed.");
						}
					} catch (Resources.NotFoundException e) {
						Log.e("RainAlarm", "Can't find style.", e);
					}
				}

				// Applies the padding that setMapPadding buffered while map was null.
				if (pendingPadding != null) {
					setMapPadding(pendingPadding[0], pendingPadding[1], pendingPadding[2], pendingPadding[3]);
					pendingPadding = null;
				}

				map.setMapType(mapType == 5 ? GoogleMap.MAP_TYPE_NORMAL : mapType);

				// Only a reused fragment reaches this branch. The flag is set even when zoomTo
				// throws IllegalStateException, so the zoom is tried just once.
				if (!initialCameraSet) {
					try {
						map.moveCamera(CameraUpdateFactory.zoomTo(core.getZoom()));
					} catch (IllegalStateException e) {

					}
					initialCameraSet = true;
				}

				// An overlay created before the map was ready receives the map here; createMap
				// handles the reverse order.
				if (rainMap != null) {
					rainMap.setMap(map, cameraChangeListener);
					rainMap.setNoBaseMap(mapType == GoogleMap.MAP_TYPE_NONE);
				}

				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						core.toggleTopBar();
					}
				});

				center(false);
				checkZoomButtons();
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		core.handleNewIntent(intent);
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (IllegalStateException e) {
			showError(15);
			return;
		}

		// After a pause, a recorded error code is cleared and the button overlay is shown again,
		// but only once the map exists.
		if (map != null && paused && errorCode != -1) {
			errorCode = -1;
			findViewById(R.id.main_buttonsOverlay).setVisibility(View.VISIBLE);
		}

		// D-pad presses scroll the map by pixels, and the step grows the longer the key is held.
		// For example, right held for 1200 ms gives multiplier 10 and so scrollBy(10, 0); under
		// 250 ms the step is 1 pixel, and from 4000 ms it is 50.
		core.getAdditionalOverlay().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						int x = 0;
						int y = 0;
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP:
							y = -1;
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							y = 1;
							break;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							x = -1;
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							x = 1;
							break;
						}
						long time = event.getEventTime() - event.getDownTime();
						if (time >= 4000) {
							x *= 50;
							y *= 50;
						} else if (time >= 2000) {
							x *= 20;
							y *= 20;
						} else if (time >= 1000) {
							x *= 10;
							y *= 10;
						} else if (time >= 500) {
							x *= 5;
							y *= 5;
						} else if (time >= 250) {
							x *= 2;
							y *= 2;
						}
						if (map != null) {
							map.moveCamera(CameraUpdateFactory.scrollBy(x, y));
						}

						return true;
					}

				}

				return false;
			}
		});

		core.onResume();
	}

	@Override
	protected void onPause() {

		// Failures of super.onPause are stored as error codes instead of being thrown, so the
		// cleanup below still runs.
		try {
			super.onPause();
		} catch (NoClassDefFoundError e) {
			errorCode = 25;
		} catch (StackOverflowError e) {
			errorCode = 27;
		} catch (RuntimeException e) {
			errorCode = 30;
		}

		core.onPause();

		// Overlays are released and the map cleared on every pause; createMap and getShareMap
		// build them again when asked.
		if (rainMap != null) {
			rainMap.release();
			rainMap = null;
		}

		if (shareMap != null) {
			shareMap.release();
			shareMap = null;
		}

		if (map != null) {
			map.clear();
		}

		paused = true;
	}

	@Override
	protected void onStart() {
		// Each failure type of super.onStart maps to its own code shown through showError, and the
		// preference listener is then not registered.
		try {
			super.onStart();
		} catch (Resources.NotFoundException e) {
			showError(8);
			return;
		} catch (NullPointerException e) {
			showError(9);
			return;
		} catch (IllegalStateException e) {
			showError(10);
			return;
		} catch (ExceptionInInitializerError e) {
			showError(11);
			return;
		} catch (StackOverflowError e) {
			showError(12);
			return;
		} catch (NoSuchMethodError e) {
			showError(14);
			return;
		} catch (NoSuchFieldError e) {
			showError(17);
			return;
		} catch (NoClassDefFoundError e) {
			showError(19);
			return;
		} catch (ArrayIndexOutOfBoundsException e) {
			showError(28);
			return;
		} catch (SecurityException e) {
			showError(33);
			return;
		}

		core.registerPreferenceListener();
	}

	@Override
	protected void onPostResume() {
		try {
			super.onPostResume();
		} catch (Resources.NotFoundException ex) {
			showError(16);
		} catch (NoSuchFieldError ex) {
			showError(18);
		} catch (IllegalStateException ex) {
			showError(20);
		} catch (NoClassDefFoundError ex) {
			showError(21);
		} catch (StackOverflowError ex) {
			showError(22);
		} catch (NullPointerException ex) {
			showError(26);
		} catch (RuntimeException ex) {
			String msg = ex.getMessage();
			// Only a runtime exception with this message becomes an error code; any other is
			// rethrown.
			if (msg != null && msg.startsWith("Attempting to create multiple DataRequestDispatchers")) {
				showError(29);
			} else
				throw ex;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		// core.onReady runs before the default back handling, and an IllegalStateException from
		// that handling is ignored.
		core.onReady();

		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		try {
			super.onSaveInstanceState(outState);
		} catch (IllegalStateException e) {
			errorCode = 31;
		}

		core.saveState(outState);
	}

	@Override
	protected void onStop() {

		try {
			super.onStop();
		} catch (NoClassDefFoundError e) {
			errorCode = 32;
		} catch (IllegalStateException e) {
			errorCode = 34;
		} catch (StackOverflowError e) {
			errorCode = 35;
		} catch (NullPointerException e) {
			errorCode = 37;
		}

		core.unregisterPreferenceListener();
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
		} catch (NullPointerException e) {
			errorCode = 36;
		} catch (IllegalStateException e) {
			errorCode = 38;
		}

		core.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 comes back from a screen that can change the map type preference; the value is
		// re-read and applied only when it differs.
		if (requestCode == 1) {

			int newMapType = Integer.parseInt(core.getDefaultPrefs().getString("map_type2", "" + mapType));
			if (this.mapType != newMapType)
				applyMapType(newMapType);
		}

		// The core gets the first chance, and super runs only for results the core did not handle.
		if (!core.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		core.buildMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false while map is null keeps the menu hidden until the map is ready.
		if (map == null)
			return false;
		core.updateMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = core.handleKey(keyCode, event);
		return !ret ? super.onKeyDown(keyCode, event) : ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return core.handleMenuItem(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public MapOverlay createMap(double[][] locations, int locationIndex, Handler loadHandler, int loadingMax,
			int animationLength, boolean dynamicAnimationRate, int animationRate, float density, int orientation, int transparency,
			Handler mapHandler, boolean fromNotification, int animationSpeed, boolean viewingDirection, boolean showRadius) {
		// Two flags are inverted on the way in: dynamicAnimationRate is passed negated, and
		// viewingDirection becomes 1 when false and 0 when true. If map is still null, the overlay
		// receives it later in onMapReady.
		rainMap = new MapOverlay(this, locations, locationIndex, loadHandler, loadingMax, animationLength, !dynamicAnimationRate, animationRate,
				density, orientation, mapFragment.getView(), transparency, mapHandler, fromNotification,
				mapType == GoogleMap.MAP_TYPE_NONE, core.getTickerText(), map, animationSpeed, !viewingDirection ? 1 : 0,
				showRadius);

		// Satellite and hybrid both show satellite imagery, and the overlay is told about it
		// through the negated flag.
		boolean satelliteImagery = mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID;
		rainMap.setNonSatellite(!satelliteImagery);

		if (map != null) {
			rainMap.setMap(map, cameraChangeListener);
		}

		return rainMap;
	}

	@Override
	public ShareMap getShareMap(float labelHeight) {
		// Needs both the map and the radar overlay, because the share view is built from the
		// overlay's frames, times and bounds. Later calls return the cached view until afterShare
		// or onPause releases it.
		if (map == null || rainMap == null) {
			return null;
		}

		ShareMap ret = shareMap;

		if (ret != null) {
			return ret;
		}

		double[] current = core.getCurrentLocation();

		ret = shareMap = new ShareMap(this, current, null, 5, rainMap.getRadarFrames(), rainMap.getRadarTimes(),
				rainMap.getRadarBounds(), mapFragment.getView(), core.getDefaultPrefs().getInt("transparency", 30),
				labelHeight);

		if (map != null)
			shareMap.setMap(map);

		// The share view replaces whatever the additional overlay held and makes it visible;
		// afterShare empties and hides it again.
		ViewGroup additionalOverlayLayout = core.getAdditionalOverlay();
		additionalOverlayLayout.removeAllViews();
		additionalOverlayLayout.addView(ret);
		additionalOverlayLayout.setVisibility(View.VISIBLE);

		return ret;
	}

	/**
	 * Changes the live map: type 5 becomes the normal map with the raw style resource, and every
	 * other type drops any style by passing null. Without a map only the field changes, and
	 * onMapReady applies it later.
	 */
	void applyMapType(int mapType) {
		this.mapType = mapType;

		if (map != null) {
			map.setMapType(mapType == 5 ? GoogleMap.MAP_TYPE_NORMAL : mapType);
			if (mapType != 5)
				map.setMapStyle(null);

			if (mapType == 5) {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				try {
					boolean success = map.setMapStyle(
							MapStyleOptions.loadRawResourceStyle(MainMaps2.this, R.raw.map_style));
					if (!success) {
						Log.e("RainAlarm", "Style parsing failed.");
					}
				} catch (Resources.NotFoundException e) {
					Log.e("RainAlarm", "Can't find style.", e);
				}
			}

			if (rainMap != null) {
				rainMap.setNoBaseMap(mapType == GoogleMap.MAP_TYPE_NONE);
			}
		}
	}

	@Override
	public void afterShare() {
		if (shareMap != null) {
			shareMap.release();
			shareMap = null;

			ViewGroup additionalOverlayLayout = core.getAdditionalOverlay();
			additionalOverlayLayout.removeAllViews();
			additionalOverlayLayout.setVisibility(View.GONE);
		}
	}

	public void updateZoomButtons(CameraPosition pos) {
		if (map == null)
			return;

		if (pos == null)
			pos = map.getCameraPosition();

		FloatingActionButton zoomInButton = core.getZoomInButton();
		FloatingActionButton zoomOutButton = core.getZoomOutButton();

		// Zoom in stays enabled only below both the map's own limit and getMaxZoom, so at zoom 15
		// it is disabled even if the map allows more. A NullPointerException while reading the
		// minimum disables zoom out.
		boolean zoomInEnabled = (pos.zoom) < map.getMaxZoomLevel() && pos.zoom < getMaxZoom();
		boolean zoomOutEnabled;
		try {
			zoomOutEnabled = (pos.zoom) > map.getMinZoomLevel();
		} catch (NullPointerException e) {
			zoomOutEnabled = false;
		}

		zoomInButton.setEnabled(zoomInEnabled);
		zoomOutButton.setEnabled(zoomOutEnabled);
	}

	/**
	 * Hides the button overlay, stores the code for the dialog message and queues dialog 141,
	 * which onCreateDialog builds.
	 */
	private void showError(int errorCode) {
		findViewById(R.id.main_buttonsOverlay).setVisibility(View.GONE);

		setTitle(RainUtil.getAppNameResource(this));
		this.errorCode = errorCode;
		core.addDialog(141);
	}

	boolean paused = false;
	int errorCode = -1;

	private boolean firstCenter = true;

	/**
	 * When an animated centering finishes, the core's centering state follows whether the overlay
	 * has a valid location.
	 */
	GoogleMap.CancelableCallback centerCallback = new GoogleMap.CancelableCallback() {
		@Override
		public void onFinish() {
			if (rainMap != null) {
				double[] gps = rainMap.getLocation();
				core.setCentering(LocationUtil.isValidLocation(gps));
			}
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * Does nothing while the core is already centering or before both the overlay and the map
	 * exist. With gps false, a center saved in the core is taken once through takeCenter;
	 * otherwise the overlay's location is used. An invalid location falls back to the country
	 * location and leaves centering off. The first call jumps, and later calls animate.
	 */
	@Override
	public void center(boolean gps) {
		if (!core.isCentering() && rainMap != null && map != null) {

			double[] current = rainMap.getLocation();
			double[] save = !gps ? core.takeCenter() : null;
			double[] center = gps || save == null ? current : save;

			boolean countryCenter = false;

			if (!LocationUtil.isValidLocation(center)) {
				countryCenter = true;
				center = LocationHelper.getCountryLocation(this);
			}

			try {
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngZoom(new LatLng(center[1], center[0]), core.getZoom());
				if (firstCenter) {
					map.moveCamera(cameraUpdate);
					firstCenter = false;
				} else {
					LatLng target = map.getCameraPosition().target;
					map.animateCamera(cameraUpdate, centerCallback);
				}

				core.setCentering(!countryCenter);
			} catch (IllegalStateException e) {

			}
		}
	}

	@Override
	public void checkZoomButtons() {
		updateZoomButtons(null);
	}

	@Override
	public void onZoom(boolean in) {
		if (map != null)
			map.animateCamera(in ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 141 is the error dialog and works without a map; any other id goes to the core,
		// but only once the map exists.
		if (map == null && id != 141)
			return null;

		if (id != 141)
			return core.createDialog(id);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The current error code is formatted into the message. The neutral button dismisses the
		// dialog, opens the services package page and finishes the activity; if no activity can
		// open it, the code becomes 7 and the dialog is queued again.
		builder.setMessage(String.format(getString(R.string.main_gmFail), "" + errorCode))
				.setNeutralButton(R.string.main_gmFail_library, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						core.dismissDialog(141);

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
						try {
							startActivity(i);
							finish();
						} catch (ActivityNotFoundException ex) {
							errorCode = 7;
							core.showMessage(134);
							core.addDialog(141);
						}
					}
				}).setTitle(android.R.string.dialog_alert_title)
				.setIcon(R.drawable.ic_report_problem_white_24dp)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						core.dismissDialog(141);
					}
				});

		// Each creation of the error dialog logs one analytics event.
		AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);

		Bundle bundle = new Bundle();
		bundle.putString("item_id", "gmFail");

		analyticsTracker.logEvent("dialog", bundle);

		return builder.create();
	}

	@Override
	public double[] getCenter() {
		if (map == null)
			return null;

		double[] save = null;
		// A saved center from the core is returned when centering is off. Otherwise the midpoint
		// of the map layout is projected to a coordinate and returned as longitude then latitude,
		// like the other locations here.
		if (core.isCentering() || (save = core.takeCenter()) == null) {
			View view = core.getMapLayout();
			int width = view.getWidth();
			int height = view.getHeight();
			Projection projection = map.getProjection();
			LatLng target = projection.fromScreenLocation(new Point(width / 2, height / 2));

			return new double[] { target.longitude, target.latitude };
		}

		return save;
	}

	@Override
	public int getMaxZoom() {
		// The same cap limits the map options in onCreate and the zoom-in button in
		// updateZoomButtons.
		return 15;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (core != null) {
			core.onFocusChanged(hasFocus);
		}
	}

	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}

	@Override
	public void setMapPadding(int left, int top, int right, int bottom) {
		// Only the latest padding requested before the map is ready is kept.
		if (map != null) {
			map.setPadding(left, top, right, bottom);
		} else {
			pendingPadding = new int[] { left, top, right, bottom };
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (core != null)
			core.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
