/*
 * Lets the user choose an angular sector around a location by drawing it over a map, and returns
 * the chosen sectorFrom and sectorTo degrees as RESULT_OK extras. onCreate loads the sector and
 * zoom from saved state or per-location preferences, builds or reuses the map fragment and wires
 * the buttons. onResume installs the drag handler and rebuilds the overlay, and onPause releases
 * it again. Every change from buttons, long-press repeats, drags or the menu goes through
 * setSector, which keeps the overlay, the label and the result intent in step. progressHandler
 * receives the overlay's loading messages and drives the progress bar and the retry dialog.
 */
package de.syrero.rain.usa.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import com.google.android.gms.maps.model.LatLngBounds;

import de.syrero.geo.Mercator;
import de.syrero.geo.Rounding;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.widget.ProgressBarDeterminate;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.usa.MapOverlay;

public class MapSector extends AppCompatActivity implements RainConstants {
	SupportMapFragment mapFragment;
	GoogleMap map;
	ImageButton zoomOutButton;
	ImageButton zoomInButton;
	private TextView sectorText;
	private ImageButton fromPlusButton;
	private ImageButton fromMinusButton;
	private ImageButton toPlusButton;
	private ImageButton toMinusButton;
	private boolean fromPlusHeld;
	private boolean fromMinusHeld;
	private boolean toPlusHeld;
	private boolean toMinusHeld;
	/**
	 * Held in 0..359 once setSector has run; equal values mean the full circle, as formatSector
	 * shows.
	 */
	private int sectorFrom;
	private int sectorTo;
	private TextView tickerView;
	/**
	 * Tracked from camera changes, stored under "zoomF" and capped at getMaxZoom when loaded.
	 */
	private float zoom;
	/**
	 * Radius handed to the overlay for the sector, and the base distance fitMap uses for the
	 * camera bounds.
	 */
	private double displayRadius;
	private MapOverlay sectorOverlay;
	boolean cameraInitialized = false;
	private SharedPreferences prefs;

	/**
	 * Same cap as the literal 15 in updateZoomButtons, so a restored zoom can never open above the
	 * level the zoom-in button allows.
	 */
	public int getMaxZoom() {
		return 15;
	}

	boolean zoomInHeld;
	boolean zoomOutHeld;
	/**
	 * Handed to the overlay in attachMap; keeps zoom current and re-enables or disables the zoom
	 * buttons after each camera move.
	 */
	GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(final CameraPosition cameraPosition) {
			zoom = cameraPosition.zoom;
			updateZoomButtons(cameraPosition);
		}
	};
	private boolean loadErrorShown = false;
	private boolean cameraFitted = false;
	/**
	 * Guards fitMap; cameraFitted is only ever set true, so the camera is fitted at most once per
	 * activity instance.
	 */
	private Object cameraLock = new Object();
	String locationId = null;
	private int loadingCount = 0;
	/**
	 * Each message adds msg.what to loadingCount and reports progress on a 0..10000 scale. For
	 * example, maxLoading 4 and loadingCount 1 give 10000 - 2500 = 7500. A maxLoading of 0 is
	 * raised to 1 to avoid dividing by zero. When arg1 reaches arg2, dialog 8 is shown once, and
	 * only while the window has focus. An "outOfMemory" key is rethrown as an OutOfMemoryError on
	 * the main thread.
	 */
	private Handler progressHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null && data.containsKey("maxLoading")) {
				loadingCount += msg.what;
				int maxLoading = data.getInt("maxLoading");
				if (maxLoading == 0) maxLoading = 1;
				progressBar.setProgress(10000 - loadingCount * 10000
						/ maxLoading);
				if (msg.arg1 >= msg.arg2 && !loadErrorShown) {
					if (hasWindowFocus()) {
						loadErrorShown = true;
						showDialog(8);
					}
				}
			} else if (data != null && data.containsKey("outOfMemory")) {
				throw new OutOfMemoryError("out of memory");
			}
			// The bar stays visible while any load is still counted as outstanding.
			if (loadingCount > 0) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
			return true;
		}
	});
	private LinearLayout mapContainer = null;
	Handler handler = new Handler();
	/**
	 * Repeats a zoom step every 750 ms while a zoom button is held. It stops and clears the
	 * pressed state once the button is disabled at the zoom limit. When the touch or key listeners
	 * clear the held flags, it simply does not repost.
	 */
	Runnable zoomRepeater = new Runnable() {
		@Override
		public void run() {
			if (zoomInHeld) {
				if (!zoomInButton.isEnabled()) {
					zoomInButton.setPressed(false);
					zoomInHeld = false;
					return;
				}
				zoom(true);
				handler.postDelayed(this, 750);
			} else if (zoomOutHeld) {
				if (!zoomOutButton.isEnabled()) {
					zoomOutButton.setPressed(false);
					zoomOutHeld = false;
					return;
				}
				zoom(false);
				handler.postDelayed(this, 750);
			}
		}
	};
	/**
	 * Index 0 is longitude and index 1 is latitude, as the LatLng(center[1], center[0]) calls
	 * show.
	 */
	double[] center = new double[2];
	private boolean finishedFlag = false;
	private Handler repeatHandler = new Handler();
	/**
	 * Steps one degree every 50 ms while a sector button is held; setSector wraps values across
	 * 0/360.
	 */
	private Runnable sectorRepeater = new Runnable() {
		@Override
		public void run() {
			if (fromPlusHeld) {
				setSector(sectorFrom + 1, sectorTo);
				repeatHandler.postDelayed(this, 50);
			} else if (fromMinusHeld) {
				setSector(sectorFrom - 1, sectorTo);
				repeatHandler.postDelayed(this, 50);
			} else if (toPlusHeld) {
				setSector(sectorFrom, sectorTo + 1);
				repeatHandler.postDelayed(this, 50);
			} else if (toMinusHeld) {
				setSector(sectorFrom, sectorTo - 1);
				repeatHandler.postDelayed(this, 50);
			}
		}
	};
	ProgressBarDeterminate progressBar = null;
	AnalyticsTracker tracker = null;
	private Intent resultIntent;

	/**
	 * The width is counted clockwise from sectorFrom to sectorTo. For example, 350 to 20 gives
	 * -330 + 360 = 30 degrees.
	 */
	public static String formatSector(Context context, int sectorFrom, int sectorTo) {
		String sector;
		if (sectorFrom == sectorTo) {
			sector = context.getText(AppResources.Strings.config_sectorValueFull).toString();
		} else {
			int size = sectorTo - sectorFrom;
			if (size < 0) {
				size = size + 360;
			}
			sector = String.format(context.getText(AppResources.Strings.config_sectorValue).toString(),
					sectorFrom, sectorTo, size);
		}
		return sector;
	}

	/**
	 * Rebuilds the overlay through recreateWidget.
	 */
	private void restartSector(boolean update) {
		recreateWidget();
	}

	/**
	 * The old overlay is released first and loadingCount is zeroed, because counts still pending
	 * belong to the overlay being discarded. The transparency comes from the preferences for a
	 * null location, defaulting to 30. The map fit runs here only with window focus; otherwise
	 * onWindowFocusChanged does it later.
	 */
	private void recreateWidget() {
		if (sectorOverlay != null) {
			sectorOverlay.release();
			sectorOverlay = null;
			loadingCount = 0;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		sectorOverlay = new MapOverlay(this,
				center, progressHandler, metrics.density, 0, mapFragment.getView(),
				LocationHelper.getPreferences(this, null).getInt("transparency", 30), false,
				tickerView, map, true);
		sectorOverlay.updateSector((float) displayRadius, 204, sectorFrom, sectorTo, 0);

		updateZoomButtons(null);
		if (hasWindowFocus() && getWindow() != null) {
			fitMap();
		}
	}

	private void updateSectorText() {
		sectorText.setText(formatSector(this, sectorFrom, sectorTo));
	}

	/**
	 * Builds bounds from points 1.25 × displayRadius north, south, east and west of the center,
	 * with 10 px padding, then recenters exactly on center. If the map cannot take bounds yet, the
	 * IllegalStateException leaves cameraFitted false, so the call from onMapReady or window focus
	 * tries again.
	 */
	public void fitMap() {
		synchronized (cameraLock) {
			if (!cameraFitted && map != null) {
				double dist = 1.25 * displayRadius;
				double[] north = Mercator.destinationPoint(center, dist, 0);
				double[] south = Mercator.destinationPoint(center, dist, 180);
				double[] west = Mercator.destinationPoint(center, dist, 270);
				double[] east = Mercator.destinationPoint(center, dist, 90);

				try {
					CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(
							new LatLngBounds(new LatLng(south[1], west[0]), new LatLng(north[1], east[0])), 10);
					map.moveCamera(bounds);
					bounds = CameraUpdateFactory.newLatLng(
							new LatLng(center[1], center[0]));
					map.moveCamera(bounds);
					cameraFitted = true;
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	/**
	 * A single ±360 correction maps inputs in -360..719 into 0..359; for example, -1 becomes 359
	 * and 360 becomes 0. resultIntent must already exist, which onCreate ensures before any
	 * listener can fire. The result is refreshed on every change, so leaving by back or home
	 * returns the latest sector.
	 */
	public void setSector(int sectorFrom, int sectorTo) {
		if (sectorFrom < 0) {
			sectorFrom += 360;
		} else if (sectorFrom >= 360) {
			sectorFrom -= 360;
		}
		if (sectorTo < 0) {
			sectorTo += 360;
		} else if (sectorTo >= 360) {
			sectorTo -= 360;
		}
		if (sectorOverlay != null) sectorOverlay.updateSector((float) displayRadius, 204, sectorFrom, sectorTo, 0);
		this.sectorFrom = sectorFrom;
		this.sectorTo = sectorTo;
		updateSectorText();
		resultIntent.putExtra("sectorFrom", sectorFrom);
		resultIntent.putExtra("sectorTo", sectorTo);
		setResult(RESULT_OK, resultIntent);
	}

	/**
	 * A no-op until the map is ready, so both buttons stay disabled as onCreate left them. Zooming
	 * in is capped both by the map's own maximum and by 15.
	 */
	public void updateZoomButtons(CameraPosition cameraPosition) {
		if (map == null) return;

		if (cameraPosition == null) {
			cameraPosition = map.getCameraPosition();
		}
		zoomInButton.setEnabled(cameraPosition.zoom < map.getMaxZoomLevel() && cameraPosition.zoom < 15);
		zoomOutButton.setEnabled(cameraPosition.zoom > map.getMinZoomLevel());
	}

	public void zoom(boolean in) {
		if (map != null) {
			map.animateCamera(in ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		savedInstanceState = RainUtil.readableState(savedInstanceState);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(AppResources.Layout.map_sector_core);

		tracker = AnalyticsTracker.getInstance(this);
		locationId = getIntent().getStringExtra("locationId");
		prefs = LocationHelper.getPreferences(this, locationId);

		tickerView = (TextView) findViewById(AppResources.ViewIds.bottom_ticker);
		tickerView.setSelected(true);
		// After the first layout, fixes the ticker to its measured width and height with weight 0,
		// then removes itself so it runs only once.
		tickerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, final int left, final int top, final int right,
									   final int bottom, final int oldLeft, final int oldTop, final int oldRight,
									   final int oldBottom) {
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
				Bundle b = new Bundle();
				b.putString("item_id", "zoom_in");
				tracker.logEvent("click", b);
				zoom(true);
			}
		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("item_id", "zoom_out");
				tracker.logEvent("click", b);
				zoom(false);
			}
		});
		// Enabled later by updateZoomButtons once the map exists.
		zoomInButton.setEnabled(false);
		zoomOutButton.setEnabled(false);

		// Returning true consumes the long press so the click listener does not add one more zoom
		// step.
		View.OnLongClickListener longListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (v == zoomInButton) {
					zoomInHeld = true;
					handler.post(zoomRepeater);
				} else if (v == zoomOutButton) {
					zoomOutHeld = true;
					handler.post(zoomRepeater);
				}
				return true;
			}
		};
		zoomInButton.setOnLongClickListener(longListener);
		zoomOutButton.setOnLongClickListener(longListener);

		// Releasing Enter or D-pad center ends a key-driven repeat; returning false keeps the
		// default key handling.
		View.OnKeyListener keyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						zoomInHeld = false;
						zoomOutHeld = false;
					}
				}
				return false;
			}
		};
		zoomInButton.setOnKeyListener(keyListener);
		zoomOutButton.setOnKeyListener(keyListener);

		// Lifting or cancelling a touch ends the repeat, but the event is not consumed, so click
		// and long-click detection still work.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					zoomInHeld = false;
					zoomOutHeld = false;
				}
				return false;
			}
		};
		zoomInButton.setOnTouchListener(touchListener);
		zoomOutButton.setOnTouchListener(touchListener);

		sectorText = (TextView) findViewById(AppResources.ViewIds.config_sector_sector);
		// The same press-and-hold scheme as the zoom buttons, driving sectorRepeater instead.
		View.OnLongClickListener sLongListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (v == fromPlusButton) {
					fromPlusHeld = true;
					repeatHandler.post(sectorRepeater);
				} else if (v == fromMinusButton) {
					fromMinusHeld = true;
					repeatHandler.post(sectorRepeater);
				} else if (v == toPlusButton) {
					toPlusHeld = true;
					repeatHandler.post(sectorRepeater);
				} else if (v == toMinusButton) {
					toMinusHeld = true;
					repeatHandler.post(sectorRepeater);
				}
				return true;
			}
		};

		View.OnClickListener sClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == fromPlusButton) {
					setSector(sectorFrom + 1, sectorTo);
				} else if (v == fromMinusButton) {
					setSector(sectorFrom - 1, sectorTo);
				} else if (v == toPlusButton) {
					setSector(sectorFrom, sectorTo + 1);
				} else if (v == toMinusButton) {
					setSector(sectorFrom, sectorTo - 1);
				}
			}
		};

		View.OnKeyListener sKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						fromPlusHeld = false;
						fromMinusHeld = false;
						toPlusHeld = false;
						toMinusHeld = false;
					}
				}
				return false;
			}
		};

		View.OnTouchListener sTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					fromPlusHeld = false;
					fromMinusHeld = false;
					toPlusHeld = false;
					toMinusHeld = false;
				}
				return false;
			}
		};

		fromPlusButton = (ImageButton) findViewById(AppResources.ViewIds.config_sector_from_plus);
		fromPlusButton.setOnTouchListener(sTouchListener);
		fromPlusButton.setOnKeyListener(sKeyListener);
		fromPlusButton.setOnClickListener(sClickListener);
		fromPlusButton.setOnLongClickListener(sLongListener);

		fromMinusButton = (ImageButton) findViewById(AppResources.ViewIds.config_sector_from_minus);
		fromMinusButton.setOnTouchListener(sTouchListener);
		fromMinusButton.setOnKeyListener(sKeyListener);
		fromMinusButton.setOnClickListener(sClickListener);
		fromMinusButton.setOnLongClickListener(sLongListener);

		toPlusButton = (ImageButton) findViewById(AppResources.ViewIds.config_sector_to_plus);
		toPlusButton.setOnTouchListener(sTouchListener);
		toPlusButton.setOnKeyListener(sKeyListener);
		toPlusButton.setOnClickListener(sClickListener);
		toPlusButton.setOnLongClickListener(sLongListener);

		toMinusButton = (ImageButton) findViewById(AppResources.ViewIds.config_sector_to_minus);
		toMinusButton.setOnTouchListener(sTouchListener);
		toMinusButton.setOnKeyListener(sKeyListener);
		toMinusButton.setOnClickListener(sClickListener);
		toMinusButton.setOnLongClickListener(sLongListener);

		toMinusButton.requestFocus();

		setVolumeControlStream(DeviceInfo.getVolumeStream(prefs));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Saved state wins over preferences, but only when it holds both keys; a missing value
		// defaults to 0, which makes from equal to and gives the full circle.
		if (savedInstanceState != null && savedInstanceState.containsKey("sectorFrom") && savedInstanceState.containsKey("sectorTo")) {
			sectorFrom = savedInstanceState.getInt("sectorFrom", 0);
			sectorTo = savedInstanceState.getInt("sectorTo", 0);
		} else {
			sectorFrom = prefs.getInt("sectorFrom", 0);
			sectorTo = prefs.getInt("sectorTo", 0);
		}

		updateSectorText();

		// Without a valid current location, center is replaced by the country location.
		double[] location = LocationUtil.queryCurrentLocation(this, locationId);
		if (!LocationUtil.isValidLocation(location)) {
			center = LocationHelper.getCountryLocation(this);
		} else {
			center[0] = location[0];
			center[1] = location[1];
		}

		displayRadius = LocationUtil.getDisplayRadius(this, locationId);
		// Same precedence as the sector values, with a default zoom of 6.
		if (savedInstanceState != null && savedInstanceState.containsKey("zoomF")) {
			zoom = savedInstanceState.getFloat("zoomF", 6);
		} else {
			zoom = prefs.getFloat("zoomF", 6);
		}

		if (zoom > getMaxZoom()) zoom = getMaxZoom();

		progressBar = (ProgressBarDeterminate) findViewById(AppResources.ViewIds.progressDeterminate);
		// Matches the 0..10000 scale that progressHandler computes.
		progressBar.setMax(10000);

		// Set at once so leaving without edits still returns the starting sector with RESULT_OK.
		resultIntent = new Intent();

		resultIntent.putExtra("sectorFrom", sectorFrom);
		resultIntent.putExtra("sectorTo", sectorTo);
		setResult(RESULT_OK, resultIntent);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A retained fragment found by tag keeps its own camera, so cameraInitialized stays false
		// and onMapReady applies the restored zoom. A new fragment gets its camera through the
		// options instead.
		mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("mapmapmap");

		if (mapFragment == null) {
			cameraInitialized = true;

			// Shadows the field, so the fallback below changes only this local copy and the camera
			// target.
			double[] center = this.center;

			GoogleMapOptions options = new GoogleMapOptions();
			options.zoomControlsEnabled(false);
			options.compassEnabled(false);
			options.rotateGesturesEnabled(false);
			options.tiltGesturesEnabled(false);
			options.useViewLifecycleInFragment(true);
			// The map cannot be panned or pinch-zoomed; zoom changes only through the buttons.
			options.scrollGesturesEnabled(false);
			options.zoomGesturesEnabled(false);
			options.mapType(GoogleMap.MAP_TYPE_NORMAL);

			LatLng target;

			if (LocationUtil.isValidLocation(center)) {
				target = new LatLng(center[1], center[0]);
			} else {
				center = LocationHelper.getCountryLocation(this);
				target = new LatLng(center[1], center[0]);
			}

			options.camera(CameraPosition.fromLatLngZoom(target, zoom));

			mapFragment = SupportMapFragment.newInstance(options);
			// Keeps the fragment across configuration changes, which is why the tag lookup above
			// can find it.
			mapFragment.setRetainInstance(true);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(AppResources.ViewIds.mapmapmap, mapFragment, "mapmapmap");
			fragmentTransaction.commit();
		}

		// The overlay may already exist from onResume without a map, so it is attached here.
		// Padding is 20 dp at the top and 40 dp plus the action button padding at the bottom; at
		// density 2 the top padding is 40 px.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;

				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				if (!cameraInitialized) {
					try {
						map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
					} catch (IllegalStateException e) {
					}
					cameraInitialized = true;
				}

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				map.setPadding(0, (int) (20 * metrics.density), 0, (int) (40 * metrics.density + getResources().getDimension(AppResources.DimenRes.floating_action_button_padding)));

				if (sectorOverlay != null) {
					sectorOverlay.setPaused(false);
					sectorOverlay.attachMap(map, cameraChangeListener);
				}

				fitMap();

				updateZoomButtons(null);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		switch (id) {
			case 8:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setMessage(AppResources.Strings.main_loadException)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										Bundle b = new Bundle();
										b.putString("item_id", "loadException_yes");
										tracker.logEvent("click", b);
										removeDialog(8);
										loadErrorShown = false;
										if (sectorOverlay != null) {
											sectorOverlay.reload();
										} else {
											recreateWidget();
										}
										if (dialog != null) {
											dialog.dismiss();
										}
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										Bundle b = new Bundle();
										b.putString("item_id", "loadException_no");
										tracker.logEvent("click", b);
										removeDialog(8);
										if (dialog != null) {
											dialog.dismiss();
										}
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									final DialogInterface dialog) {
								Bundle b = new Bundle();
								b.putString("item_id", "loadException_cancel");
								tracker.logEvent("click", b);
								removeDialog(8);
								if (dialog != null) {
									dialog.dismiss();
								}
							}
						}).setTitle(android.R.string.dialog_alert_title)
						.setIcon(AppResources.DrawableRes.ic_report_problem_white_24dp);
				Bundle b = new Bundle();
				b.putString("item_id", "loadException");
				tracker.logEvent("dialog", b);
				return builder.create();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item 6 sets to equal to from, which formatSector reports as the full circle.
		menu.add(Menu.NONE, 6, 1, AppResources.Strings.config_sectorValueFull)
				.setIcon(AppResources.DrawableRes.ic_settings_backup_restore_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards against a null overlay, since onPause has usually released it already.
		if (sectorOverlay != null) sectorOverlay.release();
		sectorOverlay = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Bundle b = new Bundle();
			b.putString("item_id", "home");
			tracker
					.logEvent("menu", b);
			finish();
			return true;
		}

		switch (item.getItemId()) {
			case 6:
				Bundle b = new Bundle();
				b.putString("item_id", "full");
				tracker
						.logEvent("menu", b);
				setSector(sectorFrom, sectorFrom);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			boolean finished = finishedFlag;
		}
		// Releases the overlay and clears the map; onResume builds a fresh one with loadingCount
		// reset to zero.
		if (sectorOverlay != null) sectorOverlay.release();
		sectorOverlay = null;
		loadingCount = 0;
		if (map != null) map.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first down, move or outside event of a gesture records the starting sector.
		// ACTION_CANCEL restores that starting sector and falls through to ACTION_UP, which ends
		// the gesture. The up event is still applied, so the final finger position counts.
		mapContainer.setOnTouchListener(new View.OnTouchListener() {
			private int startFrom;
			private int startTo;
			private boolean adjustFrom;
			private boolean adjustTo;
			private boolean began = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_OUTSIDE:
							if (!began) {
								startFrom = sectorFrom;
								startTo = sectorTo;
								adjustFrom = false;
								adjustTo = false;
								began = true;
							}
							break;
						case MotionEvent.ACTION_CANCEL:
							setSector(startFrom, startTo);
						case MotionEvent.ACTION_UP:
							began = false;
							break;
					}

					// Touches are consumed but ignored while no overlay exists.
					if (sectorOverlay == null) return true;

					if (began || action == MotionEvent.ACTION_UP) {
						View fragmentView = mapFragment.getView();
						// The bearing is taken from the map view's center, clockwise from north,
						// with screen y pointing down. asin yields -90..90 and is corrected by
						// quadrant: a touch right of center (dsx 100, dsy 0) gives 90, one
						// straight below (0, 100) gives 180 - 0 = 180, and one up and left (-100,
						// -100) gives -45 + 360 = 315.
						float dsx = event.getX() - fragmentView.getWidth() / 2f;
						float dsy = event.getY() - fragmentView.getHeight() / 2f;
						double angle = Math.toDegrees(Math.asin(dsx
								/ (float) Math.sqrt(dsx * dsx + dsy * dsy)));
						if (dsy > 0) {
							angle = 180 - angle;
						} else if (angle < 0) {
							angle += 360;
						}
						int from = sectorFrom;
						int to = sectorTo;
						// The edge to move is chosen once per gesture as the one whose value is
						// numerically nearer the first angle, comparing plain absolute differences
						// without wrapping across 0/360.
						if (!adjustFrom && !adjustTo) {
							adjustFrom = Math.abs(angle - from) <= Math
									.abs(angle - to);
							adjustTo = !adjustFrom;
						}

						if (adjustFrom) {
							from = Rounding.roundHalfUp(angle);
						} else {
							to = Rounding.roundHalfUp(angle);
						}

						setSector(from, to);
					}

				} catch (ArrayIndexOutOfBoundsException e) {
					return false;
				} catch (IllegalArgumentException e) {
					return false;
				}

				return true;
			}
		});

		// Pairs with onPause: the count is zeroed and the overlay is rebuilt each time the
		// activity returns to the foreground.
		loadingCount = 0;
		restartSector(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys match the ones onCreate reads back.
		savedInstanceState.putInt("sectorFrom", sectorFrom);
		savedInstanceState.putInt("sectorTo", sectorTo);
		savedInstanceState.putFloat("zoomF", zoom);
	}

	/*
	 * Tries to move the map to fit the displayed overlay.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// After one successful fit, cameraFitted turns later calls into no-ops.
		if (hasFocus) {
			fitMap();
		}
	}
}
