/*
 * Lets the user choose an alarm radius around a location, either by touching the map at the wanted
 * distance or with plus/minus buttons, and returns it as the "radius" extra of the activity
 * result. The map sits in a retained SupportMapFragment with its own gestures turned off; touches
 * on the container are turned into distances from the center using the cached Projection. A
 * MapOverlay draws the radius and reports loading progress through progressHandler. onResume
 * installs the touch listener and builds the overlay, and onPause destroys it. The camera is
 * fitted once to a box around the radius when the map is ready and the window has focus.
 */
package de.syrero.rain.usa.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.widget.ProgressBarDeterminate;
import de.syrero.geo.Mercator;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.usa.MapOverlay;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MapRadius extends AppCompatActivity implements RainConstants {

	/**
	 * Keeps at most one decimal digit: 12.34 becomes "12.3", 5.0 becomes "5".
	 */
	static final NumberFormat distanceFormat = new DecimalFormat("##0.#");

	SupportMapFragment mapFragment;
	GoogleMap map;
	Projection projection;

	ImageButton zoomInButton;
	ImageButton zoomOutButton;
	private ImageButton radiusMinusButton;
	private ImageButton radiusPlusButton;

	/**
	 * Converts the radius to the user's units, formats it into the string resource with the unit
	 * label, and appends " (!)" when it lies below the default radius; with a default of 10, a
	 * radius of 5 gets the marker.
	 */
	public static String getRadiusText(final Context context, final float radius) {
		String ret = String.format(context.getString(AppResources.Strings.config_alarm_radiusValue), distanceFormat.format(RainUtil.toUserUnits(context, radius)), RainUtil.getUnitLabel(context));
		if (radius < RainUtil.getDefaultRadius(context))
			ret += " (!)";
		return ret;
	}

	private MapOverlay overlay;

	private TextView ticker;

	boolean mapCreated = false;

	/**
	 * Handed to the overlay in onMapReady; it keeps zoom current so onSaveInstanceState stores the
	 * zoom actually shown, and re-evaluates which zoom buttons are usable.
	 */
	GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		@Override
		public void onCameraChange(final CameraPosition position) {
			zoom = position.zoom;
			updateZoomButtons(position);
		}
	};

	private SharedPreferences preferences;

	private void reloadOverlay(boolean autoZoom) {
		createOverlay();
	}

	/**
	 * Set when error dialog 8 is shown and cleared only by its retry button, so "no" or cancel
	 * suppresses further error dialogs.
	 */
	private boolean loadErrorShown = false;

	/**
	 * Makes fitCamera act only once per activity instance; it stays false if moving the camera
	 * failed, so a later call retries.
	 */
	private boolean cameraFitted = false;

	/**
	 * Guards fitCamera, which is reached from onMapReady, onWindowFocusChanged and createOverlay.
	 */
	private Object lock = new Object();

	String locationId = null;

	/**
	 * Running sum of the msg.what deltas sent by the overlay; it is reset to 0 whenever the
	 * overlay is rebuilt or destroyed, so loads of a discarded overlay no longer count.
	 */
	private int loadingCount = 0;

	/**
	 * Receives loading messages from the overlay on the main thread. A bundle with "maxLoading"
	 * updates the count and the progress bar; a bundle with "outOfMemory" rethrows the error here
	 * on the main thread.
	 */
	private Handler progressHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {
			Bundle data = msg.getData();
			if (data != null && data.containsKey("maxLoading")) {
				loadingCount += msg.what;

				int maxLoading = data.getInt("maxLoading");
				// Avoids dividing by zero below.
				if (maxLoading == 0)
					maxLoading = 1;
				// The bar runs 0 to 10000; with maxLoading 4 and loadingCount 1 it shows 10000 -
				// 10000/4 = 7500.
				progressBar.setProgress(10000 - loadingCount * 10000 / maxLoading);
				// The error dialog is shown once until its retry button clears loadErrorShown;
				// without window focus neither the flag is set nor the dialog shown.
				if (msg.arg1 >= msg.arg2 && !loadErrorShown) {
					if (hasWindowFocus()) {
						loadErrorShown = true;
						showDialog(8);
					}
				}
			} else if (data != null && data.containsKey("outOfMemory")) {
				throw new OutOfMemoryError("out of memory");
			}

			// Runs for every message, so any message lets the bar hide once the count reaches 0.
			if (loadingCount > 0) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
			return true;
		}
	});

	/**
	 * One intent is reused so every setRadius overwrites the same "radius" extra.
	 */
	private Intent resultIntent = new Intent();

	private LinearLayout mapContainer = null;

	Handler zoomHandler = new Handler();

	boolean zoomInPressed;

	boolean zoomOutPressed;

	/**
	 * Started by a long press; zooms one level every 750 ms until a touch or key release clears
	 * the pressed flag or the button becomes disabled at a zoom limit.
	 */
	Runnable zoomRepeater = new Runnable() {
		@Override
		public void run() {

			if (zoomInPressed) {
				if (!zoomInButton.isEnabled()) { // If you can't press the
					// button, you can't press it
					// again!
					zoomInButton.setPressed(false);
					zoomInPressed = false;
					return;
				}
				zoomCamera(true);
				zoomHandler.postDelayed(this, 750);
			} else if (zoomOutPressed) {
				if (!zoomOutButton.isEnabled()) { // If you can't press the
					// button, you can't press it
					// again!
					zoomOutButton.setPressed(false);
					zoomOutPressed = false;
					return;
				}
				zoomCamera(false);
				zoomHandler.postDelayed(this, 750);
			}
		}
	};

	/**
	 * Center point of the map as {longitude, latitude}.
	 */
	double[] center = new double[2];

	/**
	 * Last known camera zoom, saved under "zoomF" and used for the initial camera.
	 */
	private float zoom;

	/**
	 * Only read in onPause.
	 */
	private boolean wasFinishing = false;

	private Handler radiusHandler = new Handler();

	private TextView radiusText;

	/**
	 * Current radius in the units used by RainUtil and Mercator, already clamped by setRadius.
	 */
	private float radius;

	/**
	 * While a radius button is held, steps the radius every 50 ms; at a limit setRadius keeps
	 * clamping, and the loop continues until the release clears the flag.
	 */
	private Runnable radiusRepeater = new Runnable() {
		@Override
		public void run() {
			if (radiusIncreasing) {
				setRadius(radius + radiusStep);
				radiusHandler.postDelayed(this, 50);
			} else if (radiusDecreasing) {
				setRadius(radius - radiusStep);
				radiusHandler.postDelayed(this, 50);
			}
		}
	};

	private boolean radiusIncreasing;

	private boolean radiusDecreasing;

	ProgressBarDeterminate progressBar = null;

	AnalyticsTracker analytics = null;

	/**
	 * Change per button press; set in onCreate from the unit system preference.
	 */
	float radiusStep = 1.0f;

	/**
	 * Refreshes the cached projection after an animated zoom ends, because the touch handler
	 * converts screen points with it; on cancel the old projection stays.
	 */
	GoogleMap.CancelableCallback moveCallback = new GoogleMap.CancelableCallback() {
		@Override
		public void onFinish() {
			if (map != null)
				projection = map.getProjection();
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * Destroys any previous overlay before creating one, then builds a MapOverlay with the current
	 * center, density, the "transparency" preference (30 when unset), the ticker and the map,
	 * which may still be null here; onMapReady attaches the map later.
	 */
	private void createOverlay() {
		if (overlay != null) {
			overlay.destroy();
			overlay = null;
			loadingCount = 0;
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		overlay = new MapOverlay(this, center, progressHandler, displayMetrics.density, 0, mapFragment.getView(), LocationHelper.getPreferences(this, null).getInt("transparency", 30), false, ticker, map,
				true);
		overlay.setRadius(radius, 204, 0, 0, 0);

		// A null position makes updateZoomButtons read the live camera.
		updateZoomButtons(null);

		// Without focus the fit is left to onWindowFocusChanged.
		if (hasWindowFocus() && getWindow() != null)
			fitCamera();
	}

	private void updateRadiusText() {
		radiusText.setText(getRadiusText(this, radius));

		// Colour grades the value: below 10 orange, below the default radius yellow, otherwise
		// white; a radius of 8 is orange whatever the default is.
		int color = Color.WHITE;
		if (radius < 10)
			color = 0xffffa500;
		else if (radius < RainUtil.getDefaultRadius(this))
			color = Color.YELLOW;
		radiusText.setTextColor(color);
	}

	/**
	 * Builds a box whose edges lie 1.5 radii north, south, west and east of the center; with
	 * radius 20 each edge is 30 away. The camera is fitted to it with 10 px padding, then
	 * re-centered.
	 */
	public void fitCamera() {
		synchronized (lock) {

			if (!cameraFitted && map != null) {
				final double borderFactor = 1.5;
				double[] north = Mercator.destinationPoint(center, radius * borderFactor, 0);
				double[] south = Mercator.destinationPoint(center, radius * borderFactor, 180);
				double[] west = Mercator.destinationPoint(center, radius * borderFactor, 270);
				double[] east = Mercator.destinationPoint(center, radius * borderFactor, 90);

				try {
					// Mercator points are {longitude, latitude}, hence index 1 for LatLng latitude
					// and index 0 for longitude.
					final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(south[1], west[0]), new LatLng(north[1], east[0])), 10);
					map.moveCamera(cu);

					// re-center on the location after fitting the bounds
					final CameraUpdate cu2 = CameraUpdateFactory.newLatLng(new LatLng(center[1], center[0]));
					map.moveCamera(cu2);

					projection = map.getProjection();
					cameraFitted = true;
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	/**
	 * Clamps to RainUtil.getMinRadius and RainUtil.getMaxRange, then updates overlay, field, label
	 * and result in that order; with a minimum of 1, an input of 0.5 is stored as 1.
	 */
	public void setRadius(float radius) {
		float minRadius = RainUtil.getMinRadius(this);
		float maxRadius = RainUtil.getMaxRange(this);
		if (radius < minRadius)
			radius = minRadius;
		if (radius > maxRadius)
			radius = maxRadius;

		if (overlay != null)
			overlay.setRadius(radius, 204, 0, 0, 0);

		this.radius = radius;

		updateRadiusText();

		resultIntent.putExtra("radius", radius);
		// Leaving the screen by any route returns the latest radius.
		setResult(RESULT_OK, resultIntent);
	}

	/**
	 * Zoom-in is allowed only below both the map maximum and 15, the same cap getMaxZoom returns;
	 * zoom-out only above the map minimum.
	 */
	public void updateZoomButtons(CameraPosition position) {
		if (map == null)
			return;
		if (position == null)
			position = map.getCameraPosition();
		zoomInButton.setEnabled(position.zoom < map.getMaxZoomLevel() && position.zoom < 15);
		zoomOutButton.setEnabled(position.zoom > map.getMinZoomLevel());
	}

	/**
	 * Animates one zoom level; moveCallback refreshes the projection once the animation ends.
	 */
	public void zoomCamera(final boolean zoomIn) {
		if (map != null) {
			map.animateCamera(zoomIn ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut(), moveCallback);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		savedInstanceState = RainUtil.readableState(savedInstanceState);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(AppResources.Layout.map_radius_core);

		analytics = AnalyticsTracker.getInstance(this);

		final Intent intent = getIntent();
		locationId = intent.getStringExtra("locationId");

		// The default is the maximum radius; a saved instance state replaces this value further
		// down.
		radius = intent.getFloatExtra("radius", RainUtil.getMaxRadius(this));

		String name = intent.getStringExtra("title");
		if (name != null)
			setTitle(name);

		preferences = LocationHelper.getPreferences(this, locationId);

		// The unit system is stored as a string; a value that does not parse as an int throws
		// NumberFormatException.
		int unitSystem = Integer.parseInt(preferences.getString("units2", "" + RainUtil.getDefaultUnitSystem()));
		if (unitSystem == 1)
			radiusStep = 1.609344f;
		else
			radiusStep = 1;

		ticker = (TextView) findViewById(AppResources.ViewIds.bottom_ticker);
		ticker.setSelected(true); // select ticker so it scrolls

		// After the first layout this pins the ticker to its measured width and height with weight
		// 0, so later text changes don't resize it, and removes itself so this happens once.
		ticker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// fix the ticker to the size of its first layout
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
			public void onClick(final View v) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "zoom_in");
				analytics.logEvent("click", bundle);

				zoomCamera(true);
			}
		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "zoom_out");
				analytics.logEvent("click", bundle);

				zoomCamera(false);
			}
		});

		// Both stay disabled until onMapReady calls updateZoomButtons.
		zoomInButton.setEnabled(false);
		zoomOutButton.setEnabled(false);

		// Returning true consumes the long press, so no extra click zoom follows it.
		View.OnLongClickListener zoomLongClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {

				if (v == zoomInButton) {
					zoomInPressed = true;
					zoomHandler.post(zoomRepeater);
				} else if (v == zoomOutButton) {
					zoomOutPressed = true;
					zoomHandler.post(zoomRepeater);
				}
				return true;
			}
		};

		zoomInButton.setOnLongClickListener(zoomLongClickListener);
		zoomOutButton.setOnLongClickListener(zoomLongClickListener);

		// Releasing the select or enter key ends a repeat started by a long press; the repeater
		// sees the cleared flag on its next run.
		View.OnKeyListener zoomKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_UP) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
					zoomInPressed = false;
					zoomOutPressed = false;
				}
				return false;
			}
		};

		zoomInButton.setOnKeyListener(zoomKeyListener);
		zoomOutButton.setOnKeyListener(zoomKeyListener);

		// Returns false so the button still handles the touch for its click and long-click
		// behaviour.
		View.OnTouchListener zoomTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					zoomInPressed = false;
					zoomOutPressed = false;
				}
				return false;
			}

		};

		zoomInButton.setOnTouchListener(zoomTouchListener);
		zoomOutButton.setOnTouchListener(zoomTouchListener);

		RainUtil.tintButton(zoomInButton);
		RainUtil.tintButton(zoomOutButton);

		findViewById(AppResources.ViewIds.map_zoom).setVisibility(View.VISIBLE);

		radiusText = (TextView) findViewById(AppResources.ViewIds.config_sector_sector);

		// Long press on plus or minus starts the 50 ms radiusRepeater; the touch and key listeners
		// below stop it.
		View.OnLongClickListener radiusLongClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				if (v == radiusPlusButton) {
					radiusIncreasing = true;
					radiusHandler.post(radiusRepeater);
				} else if (v == radiusMinusButton) {
					radiusDecreasing = true;
					radiusHandler.post(radiusRepeater);
				}
				return true;
			}
		};

		View.OnClickListener radiusClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (v == radiusPlusButton)
					setRadius(radius + radiusStep);
				else if (v == radiusMinusButton)
					setRadius(radius - radiusStep);
			}
		};

		View.OnKeyListener radiusKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_UP) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
					radiusIncreasing = false;
					radiusDecreasing = false;
				}
				return false;
			}
		};

		View.OnTouchListener radiusTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					radiusIncreasing = false;
					radiusDecreasing = false;
				}
				return false;
			}

		};

		radiusPlusButton = (ImageButton) findViewById(AppResources.ViewIds.config_radius_plus);
		radiusPlusButton.setOnTouchListener(radiusTouchListener);
		radiusPlusButton.setOnKeyListener(radiusKeyListener);
		radiusPlusButton.setOnClickListener(radiusClickListener);
		radiusPlusButton.setOnLongClickListener(radiusLongClickListener);

		radiusMinusButton = (ImageButton) findViewById(AppResources.ViewIds.config_radius_minus);
		radiusMinusButton.setOnTouchListener(radiusTouchListener);
		radiusMinusButton.setOnKeyListener(radiusKeyListener);
		radiusMinusButton.setOnClickListener(radiusClickListener);
		radiusMinusButton.setOnLongClickListener(radiusLongClickListener);

		// Gives d-pad users a starting focus on the radius controls.
		radiusMinusButton.requestFocus();

		setVolumeControlStream(DeviceInfo.getVolumeStream(preferences));

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// A saved radius from a recreated activity wins over the intent value.
		if (savedInstanceState != null && savedInstanceState.containsKey("radius"))
			radius = savedInstanceState.getFloat("radius", RainUtil.getMaxRadius(this));

		updateRadiusText();

		double[] coord = LocationUtil.queryCurrentLocation(this, locationId);

		// Falls back to the country location when no valid current location exists; this replaces
		// the array object, so code holding the old array must read center again.
		if (!LocationUtil.isValidLocation(coord))
			center = LocationHelper.getCountryLocation(this);
		else {
			center[0] = coord[0];
			center[1] = coord[1];
		}

		// Saved state first, then the per-location "zoomF" preference, then 6; the result is
		// capped at 15.
		if (savedInstanceState != null && savedInstanceState.containsKey("zoomF"))
			zoom = savedInstanceState.getFloat("zoomF", 6);
		else
			zoom = preferences.getFloat("zoomF", 6);

		if (zoom > getMaxZoom())
			zoom = getMaxZoom();

		progressBar = (ProgressBarDeterminate) findViewById(AppResources.ViewIds.progressDeterminate);
		progressBar.setMax(10000);

		// Set at once so leaving without changes still returns the starting radius.
		resultIntent.putExtra("radius", radius);
		setResult(RESULT_OK, resultIntent);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment is retained, so after recreation it is found by tag and not added again;
		// mapCreated is true only when a new fragment is built with the camera already in its
		// options.
		mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("mapmapmap");

		if (mapFragment == null) {
			mapCreated = true;

			final double[] centerF = center;

			// All map gestures are off because touches on the container set the radius instead of
			// moving the map.
			final GoogleMapOptions options = new GoogleMapOptions();
			options.zoomControlsEnabled(false);
			options.compassEnabled(false);
			options.rotateGesturesEnabled(false);
			options.tiltGesturesEnabled(false);
			options.useViewLifecycleInFragment(true);
			options.scrollGesturesEnabled(false);
			options.zoomGesturesEnabled(false);
			options.mapType(GoogleMap.MAP_TYPE_NORMAL);

			LatLng latLng;
			if (LocationUtil.isValidLocation(centerF))
				latLng = new LatLng(centerF[1], centerF[0]);
			else {
				final double[] countryLocation = LocationHelper.getCountryLocation(this);
				latLng = new LatLng(countryLocation[1], countryLocation[0]);
			}

			options.camera(CameraPosition.fromLatLngZoom(latLng, zoom));

			mapFragment = SupportMapFragment.newInstance(options);
			mapFragment.setRetainInstance(true);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(AppResources.ViewIds.mapmapmap, mapFragment, "mapmapmap");
			fragmentTransaction.commit();
		}

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				map = googleMap;

				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				// A reused fragment keeps its own camera, so the saved zoom is applied here;
				// failure is ignored.
				if (!mapCreated) {
					try {
						map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
					} catch (IllegalStateException ise) {
					}

					mapCreated = true;
				}

				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// Padding in pixels: with density 2 the top is 40 and the bottom 80 plus the
				// floating action button padding.
				map.setPadding(0, (int) (20 * displayMetrics.density), 0, (int) (40 * displayMetrics.density + getResources().getDimension(AppResources.Dimens.floating_action_button_padding)));

				// An overlay made earlier in onResume may have been built without a map; this
				// attaches it.
				if (overlay != null) {
					overlay.setPaused(false);
					overlay.setMap(map, cameraChangeListener);
				}

				fitCamera();
				updateZoomButtons(null);

				if (projection == null)
					projection = map.getProjection();
			}
		});

	}

	@Override
	public Dialog onCreateDialog(final int id) {
		// Dialog 8 is the load error: retry clears loadErrorShown and reloads the overlay, or
		// creates one if none exists; "no" and cancel only dismiss it.
		switch (id) {
			case 8:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(AppResources.Strings.main_loadException).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface self, final int which) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id", "loadException_yes");
						analytics.logEvent("click", bundle);

						removeDialog(id);
						loadErrorShown = false;
						if (overlay != null)
							overlay.reload();
						else
							createOverlay();
						if (self != null)
							self.dismiss();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface self, final int which) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id", "loadException_no");
						analytics.logEvent("click", bundle);

						removeDialog(id);
						if (self != null)
							self.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface self) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id", "loadException_cancel");
						analytics.logEvent("click", bundle);

						removeDialog(id);
						if (self != null)
							self.dismiss();
					}
				}).setTitle(android.R.string.dialog_alert_title).setIcon(AppResources.DrawableRes.ic_report_problem_white_24dp);
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "loadException");
				analytics.logEvent("dialog", bundle);

				return builder.create();
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item 6 resets the radius to the maximum radius.
		menu.add(Menu.NONE, 6, 1, AppResources.Strings.settings_menu_default).setIcon(AppResources.DrawableRes.ic_settings_backup_restore_white_24dp).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the overlay when the activity ends; onPause may already have done this.
		if (overlay != null) {
			overlay.destroy();
		}
		overlay = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "home");
				analytics.logEvent("menu", bundle);
				finish();
				return true;
			case 6:
				bundle = new Bundle();
				bundle.putString("item_id", "full");
				analytics.logEvent("menu", bundle);

				// Passes through the same clamping as any other change.
				setRadius(RainUtil.getMaxRadius(this));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isFinishing()) {
			boolean finishing = wasFinishing;
		}

		// The overlay lives only while resumed; its drawings are cleared from the map and onResume
		// builds a fresh one.
		if (overlay != null) {
			overlay.destroy();
		}
		overlay = null;
		loadingCount = 0;
		if (map != null)
			map.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Maps each touch to the haversine distance between the center and the touched point. DOWN
		// records the starting radius, MOVE or OUTSIDE without a DOWN starts a drag too, and
		// CANCEL restores the starting radius then falls through to UP to end the drag.
		mapContainer.setOnTouchListener(new View.OnTouchListener() {

			private float startRadius;

			private boolean touching = false;

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				try {
					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_CANCEL:
							setRadius(startRadius);
						case MotionEvent.ACTION_UP:
							touching = false;
							break;
						case MotionEvent.ACTION_DOWN:
							if (!touching) {
								startRadius = radius;
							}
							touching = true;
							break;
						case MotionEvent.ACTION_OUTSIDE:
						case MotionEvent.ACTION_MOVE:
							if (!touching) {
								startRadius = radius;
								touching = true;
							}
					}

					Log.w("xxx", "down " + touching + " up " + (action == MotionEvent.ACTION_UP));
					// UP also applies its final position; nothing happens until the projection has
					// been obtained.
					if (touching || action == MotionEvent.ACTION_UP) {
						if (projection != null) {
							LatLng latLng = projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));

							setRadius((float) Mercator.haversineDistance(center, new double[]{latLng.longitude, latLng.latitude}));
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// Errors from converting the touch position are swallowed and the event is
					// reported unhandled.
					return false;
				} catch (IllegalArgumentException e) {
					return false;
				}
				return true;
			}
		});

		// Cleared before rebuilding so progress counts start from zero for the new overlay.
		loadingCount = 0;
		reloadOverlay(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat("radius", radius);
		// zoom holds the last camera zoom reported by the listener.
		outState.putFloat("zoomF", zoom);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Gaining focus is the point where the map view is laid out, so fitCamera can succeed
			// here if earlier calls failed.
			fitCamera();
		}
	}

	/**
	 * Upper zoom cap applied to the restored zoom in onCreate.
	 */
	public int getMaxZoom() {
		return 15;
	}
}
