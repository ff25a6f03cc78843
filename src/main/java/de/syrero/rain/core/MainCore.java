/*
 * Runs the main screen of a location-based alarm app for a host activity: an animated, multi-frame
 * map with location markers, a frame time bar, a location pager, dialogs and a share feature.
 * create builds the views. onResume loads the location list and calls setLocation. checkAndLoad
 * then passes the client-message, licence and privacy gates before setupMap asks the IMainCore
 * callback for a MapOverlay. The map reports back through loadHandler (load progress, wake lock,
 * traces, out-of-memory fallback) and mapHandler (frame text and index). Dialog ids wait in
 * pendingDialogs, so only one shows at a time and only while the window has focus. BackgroundTask
 * subclasses do setup, licensing, cache clearing, last-location lookup and share-image generation,
 * with dialogs and map rebuilds in their pre and post hooks.
 */
package de.syrero.rain.core;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.syrero.android.core.provider.Attributions;
import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AlternativeJobService;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.BackgroundTask;
import de.syrero.android.core.util.CatchedLinearLayout;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.util.PermissionUtil;
import de.syrero.android.core.widget.LargeProgressBarDeterminate;
import de.syrero.android.core.widget.ProgressBarDeterminate;
import de.syrero.geo.Mercator;
import de.syrero.rain.core.config.RainConfigureFragment;
import de.syrero.rain.core.config.SnoozePreferenceFragment;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.CancelAlarmsTask;
import de.syrero.rain.core.util.DeleteService;
import de.syrero.rain.core.util.GifEncoder;
import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainServerClient;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.StartupChecks;
import de.syrero.rain.core.util.TileCache;
import de.syrero.rain.core.util.WidgetHelper;
import de.syrero.rain.usa.MapOverlay;
import de.syrero.rain.usa.ShareMap;
import de.syrero.rain.usa.config.FakePlacePicker;
import de.syrero.rain.usa.config.MapMaps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Has no Activity of its own: every UI and system call goes through the AppCompatActivity passed
 * in, and map creation, centering, zoom limits and the share snapshot go through core. It
 * implements the permission callback so the activity can forward permission results to
 * onRequestPermissionsResult.
 */
public class MainCore implements ActivityCompat.OnRequestPermissionsResultCallback, RainConstants {
	/**
	 * Supplies the map widget, its center, the maximum zoom, map padding and the share snapshot
	 * view; every map-level action here is delegated to it.
	 */
	private IMainCore core;
	AnalyticsTracker analytics;
	
	AppCompatActivity activity;

	Trace initTrace;
	
	/**
	 * Display density factor read in create; the dp sizes used below (10, 20, 30, 40) are
	 * multiplied by it, so at density 2 a 20 dp bar is 40 px.
	 */
	float density;
	// one of Surface.ROTATION_0, Surface.ROTATION_90,
	// Surface.ROTATION_180, Surface.ROTATION_270
	int orientation;

	private FloatingActionButton animationButton;
	
	/**
	 * The starting value is replaced in create from "zoomF" (default 6) and again by setLocation
	 * from the selected location's preferences, and it is always capped at core.getMaxZoom().
	 */
	private float zoom = 8.0f;
	private boolean centering = false;
	/**
	 * Guards centering, lastCenter and savedCenter, which centerHandler,
	 * LastLocationTask.onPreExecute, center() and setCentering all read or write.
	 */
	private Object centerLock = new Object();
	private TextView tickerText;

	FloatingActionButton zoomOutButton, zoomInButton;
	
	private boolean alarmEnabled = false;

	/**
	 * Whether frames play or are paused; toggleAnimation and the out-of-memory branch of
	 * loadHandler persist it under "animate", which setupMap reads back.
	 */
	private boolean animating = true;

	/**
	 * The string "null" serves as a marker that differs from Java null, so the first setLocation
	 * call always sees a change; onResume sets it back to "null" before re-applying the remembered
	 * id for the same reason.
	 */
	String locationId = "null";
	
	/**
	 * Index of locationId inside locationIds and locations; setLocation sets it to 0 when the id
	 * is not found.
	 */
	int locationIndex = 0;
	
	/**
	 * One pair per entry of locationIds, index 0 holding longitude and index 1 latitude
	 * (openPlacePicker builds LatLng(location[1], location[0]) from the same kind of array). The
	 * array itself is the lock for reads and writes of its contents, and create and onResume
	 * allocate it anew.
	 */
	private double[][] locations = null;

	/**
	 * -1 unless the launching intent carried "realWidgetId"; it is passed on to help and settings
	 * under the same key.
	 */
	int widgetId = -1;

	private MapOverlay mapView;

	/**
	 * True only during the very first launch; setupMap copies it to wasFirstStart and clears it,
	 * and while it is set the startup hints are skipped.
	 */
	private boolean firstStart = false;

	private boolean wasFirstStart = false;

	private Random random = new Random();

	TextView timeText = null;
	LargeProgressBarDeterminate timeProgress = null;
	AppCompatSeekBar timeSeek = null;

	/**
	 * Registered on defaultPrefs only through registerPreferenceListener. Location keys make
	 * centerHandler re-read the coordinates, and "time" re-runs the freshness check on the
	 * selected location's state.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String name) {
			// A change of either key means stored coordinates may have moved, so the check is
			// posted to centerHandler instead of being done inline.
			if (name.equals("xytime_actual") || name.equals("nolocation_actual")) 
				postCenterUpdate();
			else if (name.equals("time")) {
				boolean validLocation;
				synchronized(locations) {
					validLocation = LocationUtil.isValidLocation(locations[locationIndex]);
				}
				checkLocationState(validLocation);
			}
		}
	};
	
	/**
	 * setLocation registers this on the selected location's preferences and unregisters it before
	 * switching, so it only follows the current location. A state of -2 shows the strength
	 * snackbar, and a non-null "serverMessage" shows it through showMessage(19).
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener locationPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                                              String name) {
            if (name.equals("state")) {
                int state = locationPrefs.getInt("state", -1);
                if (state == -2)
                    Snackbar.make(snackbarHolder, R.string.strength_2, Snackbar.LENGTH_LONG).show();
            } else if (name.equals("serverMessage")) {
                if (locationPrefs.getString("serverMessage", null) != null)
                    showMessage(19);
            }
        }
    };

    /**
     * Set when the load-failure dialog 8 is queued, so repeated failure reports do not queue it
     * again; the dialog's retry button clears it before reloading.
     */
    private boolean loadFailed = false;

	/**
	 * Runs when location preferences change. It compares the map center with the lastCenter
	 * captured by setCentering(true); only if updateLocations found new coordinates does it
	 * recenter, clearing the centering flag first when the map has not moved since then.
	 */
	private Handler centerHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean centerSame;
			synchronized(centerLock) {
				double[] center = core.getCenter();
				
				centerSame = lastCenter != null && center != null && lastCenter[0] == center[0] && lastCenter[1] == center[1];
			}
			
			boolean locationChanged = updateLocations();
			
			if (locationChanged) {
				if (centerSame)
					setCentering(false);
				
				center(true);
			}
			return true;
		}
	});

	/**
	 * Number of outstanding map loads. Each progress message adds its what to it, and it is reset
	 * to 0 whenever the map is released, recreated or the screen resumes.
	 */
	AtomicInteger loadingCount = new AtomicInteger();

	/**
	 * Receives load reports from the map. A "maxLoading" bundle updates the progress bar and
	 * decides between failure, finished and still loading; an "outOfMemory" bundle shrinks the
	 * animation. Both end by placing or hiding the progress strip according to the updated count.
	 */
	Handler loadHandler = new Handler(new Handler.Callback() {
		
		// Created on the first report of a running load and kept for the handler's lifetime; it
		// measures load time tagged with the network type.
		Trace trace;
		
		@Override
		public boolean handleMessage(Message msg) {
		    int count = loadingCount.get();

		    Bundle data = msg.getData();
		    
		    if (data != null && data.containsKey("maxLoading")) {
		        count = loadingCount.addAndGet(msg.what);
	            int max = data.getInt("maxLoading");
	            // Guards the division below against a zero total.
	            if (max == 0)
	                max = 1;
	            try {
	                // The bar's max is 10000, so this is the finished share: with 3 of 12 loads
	                // outstanding, 10000 - 10000 * 3 / 12 = 7500. The multiplication happens
	                // before the integer division, keeping the precision.
	                loadProgress.setProgress(10000 - 10000 * count / max);
	            } catch (ClassCastException e) {
	            }
	            
	            // When arg1 has reached arg2 the load is treated as failed: the load state is
	            // reset, dialog 8 offers a retry, and the wake lock taken in onResume is released.
	            // loadFailed stops a flood of such reports from queueing it again.
	            if (msg.arg1 >= msg.arg2 && !loadFailed) {
					onLoadReset();
	                
	                loadFailed = true;
	                
	                MainCore.this.addDialog(8);
	                
	                releaseWakeLock();
	            }  else if (count <= 0) {
	                // Count at or below zero means nothing is left loading, so the wake lock can
	                // go and the load trace ends.
	                releaseWakeLock();
	                
	                onLoadFinished();
	                
	                if (trace != null)
	                    trace.stop();
            } else {
					// Still loading. The first time this happens the init trace from onResume is
					// stopped and the load trace starts.
					onLoadStarted();

					if (trace == null) {
						if (initTrace != null)
							initTrace.stop();

						String network;
						// The trace attribute is "none" with no active network, "type_subtype"
						// from NetworkInfo otherwise, and "null" if the lookup throws.
						try {
							ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo network_info = cm.getActiveNetworkInfo();
							if (network_info == null)
								network = "none";
							else
								network = network_info.getType() + "_" + network_info.getSubtype();
						} catch (Throwable t) {
							network = "null";
						}
						trace = FirebasePerformance.getInstance().newTrace("load");
						trace.putAttribute("source", network);
						trace.start();
					}
				}
			} else if (data != null && data.containsKey("outOfMemory")) {
				// Out of memory: animation is switched off and, while more than three frames are
				// used, one frame is dropped and the map is rebuilt. For example, 6 frames become
				// 5 and both bars get max 4. Dialog 18 explains this whatever the branch.
				onLoadReset();

		        boolean reloadMap = false;

				if (animating) {
					setAnimating(false);
						
					if (mapView != null)
						pauseMap(false);
						
					if (animationLength > 3) {
						animationLength--;
						
		                // Both bars show positions 0 to animationLength - 1, so their max tracks
		                // the new length.
		                timeProgress.setMax(animationLength - 1);
		                timeSeek.setMax(animationLength - 1);

						defaultEditor.putInt("animationLength", animationLength);
						
						reloadMap = true;
					}
					
					defaultEditor.putBoolean("animate", animating);
					defaultEditor.apply();
					
					if (reloadMap) {
						recreateMap();
					}
				}
				
				addDialog(18);
			}
			
            if (count > 0) {
                // The progress strip sits just under the top bar when it is shown, or at the top
                // otherwise.
                float y = topBarVisible ? topBarHeight : 0.0f;
                
                progressHolder.setY(y);
                
                float p = 0.0f;
                
                // An extra 20 dp of top padding (40 px at density 2) keeps the strip clear of the
                // interstitial banner or the location pager.
                if (interstitialView.getVisibility() == View.VISIBLE || (topBarVisible && locationIds.length > 1))
                    p = 20.0f * density;
                
                progressHolder.setPadding(0, (int) (p), 0, 0);

                progressHolder.setVisibility(View.VISIBLE);
            } else 
                progressHolder.setVisibility(View.GONE);
		    
			return true;
		}
	});

	/**
	 * Receives frame updates from the map: obj is the time text and what the frame index. When the
	 * index newly becomes 0 and no share task is running, onStartupStep is called with steps 1, 2
	 * and 3 at most; setMapAnimation and onPause reset retryCount.
	 */
	private Handler mapHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			synchronized(progressLock) {
				progressText = (String) msg.obj;
				int oldState = progressState;
				progressState = msg.what;

				if (oldState != progressState && progressState == 0 && retryCount < 3) {
					if ((prepareTask == null || prepareTask.getStatus() == AsyncTask.Status.FINISHED) &&
							(shareTask == null || shareTask.getStatus() == AsyncTask.Status.FINISHED)) {
						retryCount++;
						onStartupStep(retryCount);
					}
				}

				updateProgress();
			}
			return true;
		}
	});
	
	/**
	 * Kept so that onPause can cancel running tasks and saveState can flag the cache-clearing and
	 * licence tasks to restart in create.
	 */
	PrepareShareTask prepareTask = null;
	ShareTask shareTask = null;
	ClearCacheTask clearCacheTask = null;
	LicenseTask licenseTask = null;
	LastLocationTask lastLocationTask = null;

	ProgressDialog progressDialog = null;

	private LinearLayout mapLayout = null;

	boolean tabletLayout = false;

	boolean mapFocused = false;

	int versionCode = -1;

	SharedPreferences defaultPrefs;
	SharedPreferences.Editor defaultEditor;

	SharedPreferences locationPrefs;
	SharedPreferences.Editor locationEditor;
	View zoomButtons;

	ViewGroup additionalOverlay;

	PowerManager.WakeLock wakeLockRelease = null;
	
	Runnable wakeLockReleaseTask = new Runnable() {
		
		@Override
		public void run() {
			releaseWakeLock();
		}
	};

	ProgressBarDeterminate loadProgress = null;
	View progressHolder = null;
	
	private BroadcastReceiver messageReceiver;
	private boolean receiverRegistered;

	private int animationLength;

	/**
	 * Queue of dialog ids without duplicates; the head is the dialog on screen or the next to
	 * show. It also serves as the lock for currentDialog.
	 */
	private List<Integer> pendingDialogs = new ArrayList<Integer>(1);
	/**
	 * -1 while no queued dialog is on screen; onFocusChanged then shows the head of the queue.
	 */
	private int currentDialog = -1;

	CheckBox analyticsCheckBox;

	/**
	 * When non-null, dialog 28 shows this text instead of the stored "clientMessage" preference,
	 * and dismissing it clears this field instead of the preference.
	 */
	String clientMessage = null;

	boolean privacyPending = false;

	/**
	 * progressText, progressState and retryCount are written from mapHandler and read in
	 * updateProgress, always under progressLock.
	 */
	String progressText = null;
	int progressState = 0;
	int retryCount = 0;
	Object progressLock = new Object();

	TextView interstitialText;

	String[] locationIds;
	View topbarLocations;
	/**
	 * Built lazily by setAnimating and reused. showAnimator shrinks the time bar from 30 dp to 20
	 * dp; hideAnimator grows it back.
	 */
	ValueAnimator hideAnimator = null, showAnimator = null;
	/**
	 * True once the time bar has been laid out by setAnimating; until then state changes jump to
	 * their end size instead of animating.
	 */
	boolean changingState = false;
	/**
	 * Width of the progress bar minus the text and the text's right padding, captured in
	 * setAnimating and used by the animators to interpolate the text padding.
	 */
	int extraWidth = 0;
	ViewPager locationsPager;
	CatchedLinearLayout adLayout;
	View interstitialView;
	View snackbarHolder;

	FloatingActionButton leftButton, rightButton;

	/**
	 * Center restored from saved state. center(true) drops it, and takeCenter hands it out once
	 * and clears it.
	 */
	private double[] savedCenter;

	/**
	 * Last width of timeText seen by the animators; the layout listener in create compares against
	 * it to spot a resize.
	 */
	int timeWidth = -1;

	/**
	 * Set once the screen is restored or paused; setupMap shows no startup hints while it is set.
	 */
	private boolean oldInstance = false;

	private boolean fromNotification = false;

    Toolbar toolbar = null;

	/**
	 * Persisted as "topBarVisible" by toggleTopBar and read in create; onResume lays out the
	 * pager, progress strip and banner from it.
	 */
	boolean topBarVisible = true;
	View alternativeBar = null;

	ValueAnimator showTopBarAnimator = null;
	ValueAnimator hideTopBarAnimator = null;
	/**
	 * -1 until create resolves the theme's action bar size; onFocusChanged replaces it with the
	 * toolbar's measured height once that is known.
	 */
	float topBarHeight = -1.0f;

	ImageView howtoImage;

	/**
	 * Mirrors window focus; setAnimating uses it to retry once the time bar has a width.
	 */
	boolean ready = false;

	Handler howtoHandler = new Handler();

	/**
	 * howto1Switch and howto2Switch alternate the two tutorial images every 2 seconds by posting
	 * each other; the chain ends by itself once the image is no longer shown.
	 */
	Runnable howto1Switch = new Runnable() {
		
		@Override
		public void run() {
			if (howtoImage != null && howtoImage.isShown()) {
				howtoImage.setImageResource(R.drawable.howto_1);
				howtoHandler.postDelayed(howto2Switch, 2000);
			}
		}
	};

	Runnable howto2Switch = new Runnable() {
		
		@Override
		public void run() {
			if (howtoImage != null && howtoImage.isShown()) {
				howtoImage.setImageResource(R.drawable.howto_2);
				howtoHandler.postDelayed(howto1Switch, 2000);
			}
		}
	};
	/**
	 * Obtained only while the privacy policy is not yet accepted; the accept button of dialog 16
	 * fetches it and stores the values it reads.
	 */
	FirebaseRemoteConfig remoteConfig;

	Menu menu = null;

	public MainCore(AppCompatActivity activity, IMainCore core) {
		this.activity = activity;
		this.core = core;
	}
	
	private void postCenterUpdate() {
		centerHandler.sendEmptyMessage(0);
	}

	/**
	 * Idempotent thanks to receiverRegistered: create and onResume both call it, and onPause
	 * unregisters the receiver and clears the flag.
	 */
	private void registerMessageReceiver() {
		if (!receiverRegistered) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(messageReceiver,
					new IntentFilter("registrationComplete"));
			receiverRegistered = true;
		}
	}

	private void setAlarmEnabled(boolean enabled) {
		alarmEnabled = enabled;
	}

	/**
	 * Swaps the play or pause icon, then animates the time bar between 20 dp (playing, progress
	 * only) and 30 dp (paused, seek bar visible). If the window is focused but the bar has no
	 * width yet, a retry is posted; it reads the field set at the end of this call, so the
	 * requested state is applied again after layout.
	 */
	private void setAnimating(final boolean animating) {
		if (ready && timeProgress.getWidth() == 0) {
			loadHandler.post(new Runnable() {

				@Override
				public void run() {
					setAnimating(MainCore.this.animating);
				}
			});
		}

		// Captured before the animators run because their listeners read it on every frame.
		extraWidth = timeProgress.getWidth()  - timeText.getWidth() + timeText.getPaddingRight();
		
		// A real animation only happens when the bar is laid out and the state actually flips;
		// otherwise the animator runs with duration 0, jumping to the end size, and changingState
		// is then set so later calls animate.
		changingState = timeProgress.getWidth() != 0 && animating != this.animating;
		
		animationButton.setEnabled(true);

		timeSeek.setContentDescription(activity.getString(R.string.config_animation));

		if (animating) {
			animationButton.setImageResource(R.drawable.ic_pause_black_36dp);
            animationButton.setContentDescription(activity.getString(R.string.main_pause));

			if (showAnimator == null) {
				showAnimator = ValueAnimator.ofFloat(30 * density, 20 * density);
				showAnimator.setDuration(250);
				showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float h = (float) animation.getAnimatedValue();
						setMapPadding((int) h);
						ViewGroup.LayoutParams params = timeProgress.getLayoutParams();

						params.height = (int) h;
						timeProgress.setLayoutParams(params);
						params = timeText.getLayoutParams();
						params.height = (int) h;
						timeText.setLayoutParams(params);

						// d grows from 0 at 30 dp to 10 dp at 20 dp, so the right padding moves
						// from 10 dp to half of extraWidth. At density 1 with extraWidth 200 and h
						// 25, d is 5 and right is (100 - 10) * 0.5 + 10 = 55.
						double d = 10 * density - (h - 20 * density);
						double right = (extraWidth / 2. - 10 * density) * d / (10 * density) + 10 * density;

						timeText.setPadding(0, 0, (int) right, 0);

						params = timeSeek.getLayoutParams();
						params.height = (int) h;
						timeSeek.setLayoutParams(params);

						// Alpha runs from 1 at 30 dp to 0 at 20 dp, and the seek bar is removed
						// from layout once fully shrunk.
						timeSeek.setAlpha((h - 20 * density) / (10 * density));
						if (h == 20 * density)
							timeSeek.setVisibility(View.GONE);

						// The fake padding goes from 40 dp at the paused height to 0 at the
						// playing height, and the second value scales it by the text's share of
						// the 40 dp.
						double width = (h - 20 * density) * 4;

						timeWidth = timeText.getWidth();

						double l = timeWidth - right + 30 * density;

						timeProgress.setFakePadding((int) width, (int) (width * l / (40 * density)));
						params = timeProgress.getChildAt(0).getLayoutParams();
						params.height = (int) h;
						timeProgress.getChildAt(0).setLayoutParams(params);
					}
				});
			}
			
			// Heights are set to the playing size before the animator starts, so a zero-length run
			// ends in the same layout.
			ViewGroup.LayoutParams params = timeProgress.getLayoutParams();
			params.height = (int) (20 * density);
			timeProgress.setLayoutParams(params);
			
			params = timeProgress.getChildAt(0).getLayoutParams();
			params.height = (int) (20 * density);
			timeProgress.getChildAt(0).setLayoutParams(params);
			
			params = timeSeek.getLayoutParams();
			params.height = (int) (20 * density);
			timeSeek.setLayoutParams(params);

			if (changingState)
				showAnimator.setDuration(250);
			else {
				changingState = true;
				showAnimator.setDuration(0);
			}
			
            showAnimator.start();
		} else {
			animationButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
            animationButton.setContentDescription(activity.getString(R.string.main_play));
			
			if (hideAnimator == null) {
				// Runs opposite to showAnimator, from 20 dp up to 30 dp, and leaves the seek bar
				// visible at the end.
				hideAnimator = ValueAnimator.ofFloat(20 * density, 30 * density);
				hideAnimator.setDuration(250);
				hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float h = (float) animation.getAnimatedValue();
						setMapPadding((int) h);
						ViewGroup.LayoutParams params = timeProgress.getLayoutParams();

						params.height = (int) h;
						timeProgress.setLayoutParams(params);
						params = timeText.getLayoutParams();
						params.height = (int) h;
						timeText.setLayoutParams(params);

						double d = 10 * density - (h - 20 * density);
						double right = (extraWidth / 2. - 10 * density) * d / (10 * density) + 10 * density;

						timeText.setPadding(0, 0, (int) right, 0);

						params = timeSeek.getLayoutParams();
						params.height = (int) h;
						timeSeek.setLayoutParams(params);

						timeSeek.setAlpha((h - 20 * density) / (10 * density));

						double width = (h - 20 * density) * 4;

						timeWidth = timeText.getWidth();

						double l = timeWidth - right + 30 * density;

						timeProgress.setFakePadding((int) width, (int) (width * l / (40 * density)));
						params = timeProgress.getChildAt(0).getLayoutParams();
						params.height = (int) h;
						timeProgress.getChildAt(0).setLayoutParams(params);
					}
				});
			}

			if (changingState)
				hideAnimator.setDuration(250);
			else {
				changingState = true;
				hideAnimator.setDuration(0);
			}
			// The seek bar fades in with the animation, and it is only made visible when neither
			// share task is still running, since those tasks take over the map.
			timeSeek.setAlpha(0.0f);
			
			if ((prepareTask == null || prepareTask.getStatus() == AsyncTask.Status.FINISHED) && 
					(shareTask == null || shareTask.getStatus() == AsyncTask.Status.FINISHED))
				timeSeek.setVisibility(View.VISIBLE);
			
			hideAnimator.start();
		}
		this.animating = animating;
	}

	/**
	 * Only acts on a real change; losing focus makes the map's first child not focusable.
	 */
	private void setMapFocused(boolean value) {
		if (value != mapFocused) {
			mapFocused = value;

			View view = mapLayout.getChildAt(0);
			if (!value) {
				view.setFocusable(false);

			}
		}
	}

	/**
	 * Only works while paused. Index animationLength - 1 is one end of the frames and 0 the other,
	 * so each step method refuses at its own end and returns whether it moved.
	 */
	boolean stepBackward() {
		if (!animating && mapView != null && mapView.getIndex() != (animationLength - 1)) {
			mapView.stepBackward();
			return true;
		}
		return false;
	}

	void fastForward() {
		if (!animating && mapView != null) {
			mapView.fastForward();
		}
	}

	boolean stepForward() {
		if (!animating && mapView != null && mapView.getIndex() != 0) {
			mapView.stepForward();
			return true;
		}
		return false;
	}

	/**
	 * Empty hooks called by loadHandler, pauseMap and the share tasks; a subclass can override
	 * them.
	 */
	void onLoadFinished(){};
	void onLoadStarted(){};
	void onLoadReset(){};

	void onShareFinished(){}
	
	boolean isAdFreeOverride() {
		return false;
	}
	
	public void onReady() {
	}
	
	/**
	 * Caps the value at the map's maximum and stores it in the current location's preferences,
	 * where setLocation reads it back.
	 */
	public void setZoom(float zoom) {
		if (zoom > core.getMaxZoom())
			zoom = core.getMaxZoom();
		
		this.zoom = zoom;
		
		locationEditor.putFloat("zoomF", zoom);
		locationEditor.apply();
	}
	
	/**
	 * Appends the id unless it is already queued. It is shown at once only when it is the only
	 * entry and the window has focus; otherwise removeDialog or onFocusChanged shows it later.
	 */
	public void addDialog(final int id) {
		synchronized(pendingDialogs) {
			if (!pendingDialogs.contains(id))
				pendingDialogs.add(id);

			if (pendingDialogs.size() == 1 && activity.hasWindowFocus()) {
				currentDialog = id;
				showDialog(id);
			}
		}
	}

	/**
	 * activity.removeDialog can throw for an id that was never created, and that is ignored. With
	 * dismiss false, as onPause uses it, the id only leaves the queue and the next dialog is not
	 * shown.
	 */
	void removeDialog(int id, boolean dismiss) {
		try {
			activity.removeDialog(id);
		} catch (Exception e) {
			
		}
		synchronized(pendingDialogs) {
			pendingDialogs.remove((Integer) id);
			currentDialog = -1;

			if (dismiss && pendingDialogs.size() >= 1 && activity.hasWindowFocus()) {
				currentDialog = pendingDialogs.get(0);
				showDialog(currentDialog);
			}
		}
	}

	protected void handleIntent(Intent intent) {
		
	}

	void launchForResult(Intent intent, int request) {
		activity.startActivityForResult(intent, request);
	}

	public void create(Bundle savedInstanceState) {
        try {
            // Both calls set the address cache time to 600 seconds, one through
            // java.security.Security and one through system properties; a failure of either is
            // only logged.
            Security.setProperty("networkaddress.cache.ttl", "600");
        } catch (Throwable t) {
            Log.w("RainAlarm", "setting system properties", t);
        }
        try {
            System.setProperty("networkaddress.cache.ttl", "600");
        } catch (Throwable t) {
            Log.w("RainAlarm", "setting system properties", t);
        }

		activity.setTitle("");
		
		// A restored state marks the instance as old and, if it saved an id, sets hasLocationExtra
		// so onResume re-applies that id instead of the intent's.
		if (savedInstanceState != null) {
			oldInstance = savedInstanceState.getBoolean("oldInstance", false);
			if (savedInstanceState.containsKey("locationId")) {
				hasLocationExtra = true;
				locationId = savedInstanceState.getString("locationId");
			}
		}

		density = activity.getResources().getDisplayMetrics().density;

		orientation = activity.getWindowManager().getDefaultDisplay()
				.getOrientation();

		tabletLayout = RainUtil.hasTouchscreen(activity);

		activity.getWindow().setBackgroundDrawable(null);

		defaultPrefs = LocationHelper.getPreferences(activity, null);
		defaultEditor = defaultPrefs.edit();
		
		versionCode = -1;
		
		try {
		    versionCode = activity
		            .getPackageManager()
		            .getPackageInfo(
		                    activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Estimates the prior version for installs that lack "lastVersion": -1 if the privacy
		// policy was never accepted, otherwise 298 or 249 depending on whether "foreground" was
		// ever written.
		int oldVersion = defaultPrefs.getBoolean("privacyPolicy", false) ? (defaultPrefs.contains("foreground") ? 298 : 249) : -1;
		int lastVersion = defaultPrefs.getInt("lastVersion", oldVersion);

		if (versionCode != -1 && lastVersion != versionCode) {
		    // An unknown or 250-and-later prior version runs the version check in
		    // ResetLocationsTask behind progress dialog 334; older ones run
		    // StartupChecks.checkVersion directly on this call.
		    if (lastVersion == -1 || lastVersion >= 250)
		        new ResetLocationsTask().start(new Void[0]);
		    else
                StartupChecks.checkVersion(activity);
		}

		// Default alarms are added before SetupTask starts and before "first" is cleared further
		// down.
		if (defaultPrefs.getBoolean("first", true)) {
		    new AlarmPrefs(activity, null).addDefaults();
		}
        
        new SetupTask().start(new Void[0]);

		// Reacts to the local "registrationComplete" broadcast. While no registration id is
		// stored, it checks once per instance (clientMessageChecked) and queues dialog 28 if a
		// client message is set or the stored one differs from the last shown.
		messageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (RainServerClient.getInstance(context).getStoredRegistrationId() == null) {
					if (!clientMessageChecked) {
						String cm0 = defaultPrefs.getString("clientMessage", null);
						
						if (clientMessage != null || (cm0 != null && 
								!cm0.equals(defaultPrefs.getString("lastClientMessage", null)))) {
							addDialog(28);
						}
					}

					clientMessageChecked = true;
				}
			}

		};
		
		registerMessageReceiver();
		
		activity.setContentView(R.layout.main_core);

		toolbar = (Toolbar) activity.findViewById(R.id.topbar);

		activity.setSupportActionBar(toolbar);

		activity.findViewById(R.id.main_scale).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addDialog(108);
			}
		});

		// The theme's action bar size is preferred; the toolbar's own height is the fallback, and
		// onFocusChanged later replaces either with the measured height.
		if (topBarHeight == -1.0f) {
			TypedValue tv = new TypedValue();
			if (activity.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true))
				topBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, activity.getResources().getDisplayMetrics());
			else
				topBarHeight = toolbar.getHeight();
		}

        alternativeBar = activity.findViewById(R.id.topbar_alternative);

		if (!defaultPrefs.getBoolean("topBarVisible", true))
			topBarVisible = false;

		final Intent intent = activity.getIntent();

		analytics = AnalyticsTracker.getInstance(activity);
		analytics.setCollectionEnabled(defaultPrefs.getBoolean("googleAnalytics", false));

        Bundle additionalBundle = new Bundle();

		// Consumed once by setupMap to create the map with showIfNecessary.
		fromNotification = intent.hasExtra("notification") ? intent.getBooleanExtra("notification", false) : false;

        // fromNotification is read from the intent above, so the "notification" source can be
        // picked on create.
        additionalBundle.putString("from", fromNotification ? "notification" : intent.hasExtra("fromShortCut") ? "shortcut" : (intent.hasExtra("realWidgetId") ? "widget" : "icon"));

        analytics.logEvent("app_open", additionalBundle);

		if (intent.hasExtra("realWidgetId"))
			widgetId = intent.getIntExtra("realWidgetId", widgetId);

		// Four frames by default; both bars then show positions 0 to 3.
		animationLength = defaultPrefs.getInt("animationLength", 4);
		timeText = (TextView) activity.findViewById(R.id.main_time);
		// When the time text changes width while paused and no animator is running, the paused
		// layout is re-applied so the padding math uses the new width.
		timeText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top,
					int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (timeText.getWidth() != timeWidth && !animating
						&& (hideAnimator == null || !hideAnimator.isRunning())
						&& (showAnimator == null || !showAnimator.isRunning())) {
					setAnimating(false);
				}
			}

		});

        timeProgress = (LargeProgressBarDeterminate) activity.findViewById(R.id.timeProgress);
        timeProgress.setMin(0);
        timeProgress.setMax(animationLength - 1);
        timeSeek = (AppCompatSeekBar) activity.findViewById(R.id.timeProgressSeek);
        timeSeek.setMax(animationLength - 1);
        
		timeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (mapView != null && !mapView.isBusy()) {
					// Seek position p maps to map index animationLength - p; with 4 frames, p 0
					// gives index 4 and p 3 gives index 1. Changes are ignored while the map is
					// busy.
					int index = animationLength - progress;
					mapView.seekTo(index);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});

		zoomInButton = (FloatingActionButton) activity.findViewById(R.id.zoomIn);
		zoomOutButton = (FloatingActionButton) activity.findViewById(R.id.zoomOut);
		zoomInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "zoom_in");
                analytics.logEvent("click", bundle);
				
                core.onZoom(true);
			}

		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "zoom_out");
                analytics.logEvent("click", bundle);

                core.onZoom(false);
			}

		});
		// Both zoom buttons start disabled; setupMap calls core.checkZoomButtons once a map
		// exists.
		zoomInButton.setEnabled(false);
		zoomOutButton.setEnabled(false);

		RainUtil.tintButton(zoomInButton);
		RainUtil.tintButton(zoomOutButton);

		zoomButtons = activity.findViewById(R.id.main_zoom);
		zoomButtons.setVisibility(defaultPrefs.getBoolean("zoomButtons", false) ? View.VISIBLE : View.GONE);

		updateProgress();

		tickerText = (TextView) activity.findViewById(R.id.bottom_ticker);
		// A TextView must be selected for its marquee to scroll.
		tickerText.setSelected(true);
		tickerText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// After the first layout, the measured size is fixed and the weight dropped, and
				// the listener removes itself, so later text changes do not resize the ticker.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
				params.width = right - left;
				params.height = bottom - top;
				params.weight = 0;
				v.removeOnLayoutChangeListener(this);
				v.setLayoutParams(params);
			}
		});

        mapLayout = (LinearLayout) activity.findViewById(R.id.mapmapmap);

        additionalOverlay = (ViewGroup) activity.findViewById(R.id.main_additionalOverlay);
		
		// The first launch only records defaults; later launches restore the stored locations
		// instead.
		if (defaultPrefs.getBoolean("first", true)) {
			firstStart = true;
			
			defaultEditor.putBoolean("first", false);
			defaultEditor.putBoolean("restored", false);
			defaultEditor.putLong("firstTime", System.currentTimeMillis());
			defaultEditor.putString("units2", RainUtil.getDefaultUnitSystem()+ "");

			defaultEditor.apply();
		} else {
			StartupChecks.restoreLocations(activity);
		}

		animationButton = (FloatingActionButton) activity.findViewById(R.id.animationB);
		animationButton.setEnabled(false);
		animationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "animation_" + !animating);
                analytics.logEvent("click", bundle);

				toggleAnimation();
			}

		});
		
		adLayout = (CatchedLinearLayout) activity.findViewById(R.id.main_basic);
		
		snackbarHolder = activity.findViewById(R.id.snackbarHolder);

		// When RainUtil.hasTouchscreen reports false, the zoom buttons are shown whatever
		// "zoomButtons" says; returning from settings applies the preference again.
		if (!tabletLayout) {
			zoomButtons.setVisibility(View.VISIBLE);
		}

		loadProgress = (ProgressBarDeterminate) activity.findViewById(R.id.progressDeterminate);
		loadProgress.setMax(10000);
		
		progressHolder = activity.findViewById(R.id.progressHolder);

		activity.findViewById(R.id.topbar_location).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "center");
                analytics.logEvent("click", bundle);

				setCentering(false);
				center(true);
			}
		});

		activity.findViewById(R.id.topbar_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "share");
                analytics.logEvent("click", bundle);

				addDialog(148);
			}
		});

		activity.findViewById(R.id.topbar_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "settings");
				analytics.logEvent("click", bundle);

				openSettings();
			}
		});

		topbarLocations = activity.findViewById(R.id.topbar_locations);

		locationsPager = (ViewPager) activity.findViewById(R.id.locations);

		locationsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			// Picking a page switches the selected location, marks it on the map and recenters
			// there.
			@Override
			public void onPageSelected(int position) {
				setLocation(locationIds[position]);
				if (mapView != null)
				    mapView.selectLocation(position);

	            setCentering(false);
				center(true);
			}
		});

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "locations_" + (v == rightButton ? "right" : "left"));
                analytics.logEvent("click", bundle);

				int currentPos = locationsPager.getCurrentItem();
				int tabCount = locationsPager.getAdapter().getCount();

				// Both arrows wrap around: with 3 pages, right from page 2 goes to 0 and left from
				// page 0 goes to 2.
				if (v == rightButton) {
					if (currentPos < tabCount - 1) {
						locationsPager.setCurrentItem(currentPos + 1);
					} else {
						locationsPager.setCurrentItem(0);
					}
				} else {
					if (currentPos > 0) {
						locationsPager.setCurrentItem(currentPos - 1);
					} else {
						locationsPager.setCurrentItem(tabCount - 1);
					}
				}
			}
		};

        leftButton = (FloatingActionButton) activity.findViewById(R.id.topbar_locationsLeft);
		rightButton = (FloatingActionButton) activity.findViewById(R.id.topbar_locationsRight);

		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);

		RainUtil.tintButton(leftButton);
		RainUtil.tintButton(rightButton);


		interstitialView = activity.findViewById(R.id.topbar_interstitial);
		interstitialText = (TextView) activity.findViewById(R.id.topbar_interstitialText);

		locationIds = LocationUtil.getLocationIds(activity);

		// One coordinate pair per location id, filled at once by updateLocations; onResume
		// rebuilds both arrays.
		locations = new double[locationIds.length][2];

		updateLocations();

		if (savedInstanceState != null && savedInstanceState.containsKey("saveCenter"))
			savedCenter = savedInstanceState.getDoubleArray("saveCenter");

		// Tasks flagged by saveState are started again so a rotation does not lose a cache clear
		// or licence check in progress.
		if (savedInstanceState != null) {

			if (savedInstanceState.getBoolean("clearCache")) {
				clearCacheTask = (ClearCacheTask) new ClearCacheTask().start(new Void[0]);
			}
			
			if (savedInstanceState.getBoolean("licensing")) {
			    if (licenseTask == null)
			        licenseTask = (LicenseTask) new LicenseTask().start(new Void[0]);
			}
		}

		zoom = defaultPrefs.getFloat("zoomF", 6.0f);
		if (zoom > core.getMaxZoom())
			zoom = core.getMaxZoom();

		// With startup true the ad container is only sized; onAdLayout waits for the first
		// checkAndLoad.
		updateAdLayout(true, false);

        // The intent is not handled again when the saved state carries "buyWear".
        if (savedInstanceState == null || !savedInstanceState.getBoolean("buyWear", false)) {
            handleIntent(intent);
        }

        // Remote-config defaults are only set while the privacy policy is not yet accepted.
        if (!defaultPrefs.getBoolean("privacyPolicy", false)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            if (remoteConfig != null)
                remoteConfig.setDefaults(R.xml.remote_config_defaults);
        }
    }


	/**
	 * Ids not in locationIds are replaced by null. Only when the id really changes does this swap
	 * the preference listener, find the index, load that location's preferences, cancel its
	 * alarms, restore zoom, check state freshness, move the pager, apply timed alarm switches, and
	 * refresh volume stream and map sectors.
	 */
	void setLocation(String locationId) {
        boolean found = false;
        for (int i= 0;i<locationIds.length;i++) {
            String id = locationIds[i];

            // Null-safe equality, since null is a valid id.
            if ((locationId == null && id == null) || (locationId != null && id != null && locationId.equals(id)))
                found = true;
        }

        if (!found)
            locationId = null;

		if (((locationId == null && this.locationId != null) ||
				(locationId != null && this.locationId == null) ||
				(locationId != null && this.locationId != null && !locationId.equals(this.locationId)))) {
			if (locationPrefs != null)
				locationPrefs.unregisterOnSharedPreferenceChangeListener(locationPrefsListener);

			this.locationId = locationId;
			
			hasLocationExtra = true;
			
			locationIndex = 0;
			
			for (int i = 0;i<locationIds.length;i++) {
				if ((this.locationId == null && locationIds[i] == null) ||
						(this.locationId != null && locationIds[i] != null && this.locationId.equals(locationIds[i]))) {
					locationIndex = i;
					break;
				}
			}

			// locationPrefs and locationEditor always belong to the selected location after this
			// point; buildMenu, setupMap and checkLocationState rely on that.
			locationPrefs = LocationHelper.getPreferences(activity, this.locationId);
			locationEditor = locationPrefs.edit();
			
			locationPrefs.registerOnSharedPreferenceChangeListener(locationPrefsListener);

			new CancelAlarmsTask(activity, this.locationId).start(new Void[0]);
			
			zoom = locationPrefs.getFloat("zoomF", 6.0f);
			if (zoom > core.getMaxZoom())
				zoom = core.getMaxZoom();

			boolean validLocation;
            synchronized(locations) {
                validLocation = LocationUtil.isValidLocation(locations[locationIndex]);
            }

			// A stale or missing state schedules an immediate forced update through AlarmManager.
			// The action contains the location id, so pending intents of different locations do
			// not overwrite each other.
			if (!checkLocationState(validLocation)) {
				AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

				Intent intent = new Intent("stateTooOldUpdate_" + this.locationId, null, activity, AlternativeJobService.class);
				intent.putExtra("AlternativeJobService.JobServiceExecutable", UpdateJobService.class.getName());
				intent.putExtra("force", true);
				intent.putExtra("locationId", this.locationId);

				PendingIntent stateUpdatePintent = PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				DeviceInfo.setAlarmWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), stateUpdatePintent);
			}

			locationsPager.setCurrentItem(locationIndex);

			long time = System.currentTimeMillis();

        // Both times default to Long.MAX_VALUE, so a missing key is never reached. Once now has
        // passed "alarmsEnabledTime", "alarm" becomes false; once it has passed
        // "alarmsDisabledTime", "alarm" becomes true and the snooze hint is cleared. Either way
        // both time keys are removed.
        long enableTime = locationPrefs.getLong("alarmsEnabledTime", Long.MAX_VALUE);
        long disableTime = locationPrefs.getLong("alarmsDisabledTime", Long.MAX_VALUE);

        if (time >= enableTime) {
        	locationEditor.putBoolean("alarm", false);
        	locationEditor.remove("alarmsEnabledTime");
        	locationEditor.remove("alarmsDisabledTime");
        	locationEditor.apply();
        }

        if (time >= disableTime) {
        	locationEditor.putBoolean("alarm", true);
        	locationEditor.remove("alarmsEnabledTime");
        	locationEditor.remove("alarmsDisabledTime");
        	locationEditor.remove("snoozeHint");
        	locationEditor.apply();
        }

			setAlarmEnabled(locationPrefs.getBoolean("alarm", true));

			activity.setVolumeControlStream(DeviceInfo.getVolumeStream(locationPrefs));

			if (mapView != null) {
			    for (int i=0;i<locationIds.length;i++) {
			        String locationId2 = locationIds[i];

			        // Only the selected location with valid coordinates gets its sector drawn;
			        // every other marker is cleared.
			        if (validLocation && i == locationIndex) {
			            SharedPreferences pointPrefs = LocationHelper.getPreferences(activity, locationId2);
			            float max = LocationUtil.getDisplayRadius(activity, locationId2);
			            int startSector = pointPrefs.getInt("sectorFrom", 0);
			            int endSector = pointPrefs.getInt("sectorTo", 0);

			            mapView.setLocationSector(max, 63, startSector, endSector, i);
			        } else
			            mapView.clearLocation(i);
			    }
			}
		}
	}
	
	/**
	 * centering true drops any restored center so it no longer wins over the new one.
	 */
	void center(boolean centering) {
		synchronized(centerLock) {
			if (centering)
				savedCenter = null;

			core.center(centering);
		}
	}

	/**
	 * Gates run in order, and each returns early: a pending client message queues dialog 28; in a
	 * plus build with spare set, a licence check starts when the licence is not fine or at random
	 * 1 time in 50; unaccepted privacy puts dialog 16 first. Each gate's dialog or task calls back
	 * in, and the licence task passes spare false so that gate is skipped. Only past all gates do
	 * ads, background checks and setupMap run.
	 */
	void checkAndLoad(boolean spare, boolean reload) {
		if (clientMessage != null || 
				defaultPrefs.getString("clientMessage", null) != null &&
				!defaultPrefs.getString("clientMessage", null).equals(defaultPrefs.getString("lastClientMessage", null)))
			addDialog(28);
		else {
			if (RainUtil.isPlusVersion(activity) && spare
					&& (!LicenseManager.getInstance(activity).isFine(activity) || random.nextInt(50) == 42)
					&& licenseTask == null) {
				licenseTask = (LicenseTask) new LicenseTask().start(new Void[0]);
				
				return;
			}

			if (!defaultPrefs.getBoolean("privacyPolicy", false)) {
				privacyPending = true;
				
				addDialogFirst(16);
				return;
			}

			updateAdLayout(false, reload);

			if (privacyPending) {
				privacyPending = false;
			}

			new GuardTask().start(new Void[0]);

			setupMap();
		}
	}

	/**
	 * Returns whether the request code was handled. 0 and 1 return early, 4 is just consumed, and
	 * 5, 6, 7788 and 9900 share the location handling below; other codes return false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
			    
		switch (requestCode) {
		case 0:
			setCentering(false);
			LocationUtil.checkLocationService(activity, "MainCore.locationSource");
			return true;
		case 1:
			if (locationPrefs != null) {

				// Settings may have changed the frame count, which must match the bars' max.
				int newLength = defaultPrefs.getInt("animationLength", 4);
				if (newLength != animationLength) {
					animationLength = newLength;
					
	                int max = newLength - 1;
	                timeProgress.setMax(max);
	                timeSeek.setMax(max);
				}

				alarmEnabled = locationPrefs.getBoolean("alarm", true);
				setAlarmEnabled(alarmEnabled);

				updateProgress();
				
				for (String locationId : locationIds) {
					AlarmUtil.requestWidgetUpdate(activity, locationId, false);
				}

				setCentering(false);

				activity.setVolumeControlStream(DeviceInfo.getVolumeStream(locationPrefs));

				zoomButtons
						.setVisibility(defaultPrefs.getBoolean("zoomButtons", false) ? View.VISIBLE : View.GONE);
				return true;
			}
			return false;
		case 4:
			return true;
		case 5:
		case 6:
		case 7788:
		case 9900:
			break;
		default:
			return false;
		}
			
		boolean map = false;
		
		// For the place-picker codes, a result of 0 selects the map screen; this is decided before
		// the 5558 result is turned into 0 below.
		if (requestCode == 6 || requestCode == 9900) {
		    map = resultCode == 0;

		    // the picker asks to fall back to the map
		    if (resultCode == 5558)
		        resultCode = 0;
		}
		
		// fine is true only for RESULT_OK (-1); any other result switches automatic location back
		// on.
		boolean fine = resultCode == -1;
		
		defaultEditor.putBoolean("location_main_automatic", !fine);
		
		if (fine && data != null) {
		    if (requestCode == 5 || requestCode == 7788) {
				defaultEditor.putString("latitude_new", data.getStringExtra("latitude_new"));
				defaultEditor.putString("longitude_new", data.getStringExtra("longitude_new"));
				defaultEditor.putString("attribution", null);

				// Codes 7788 and 9900 come from the tutorial path (openPlacePicker(true) and the
				// map screen launched from it), so they also reschedule checks for every location
				// and put dialog 31 first.
				if (requestCode == 7788) {
    	            for (String locationId : locationIds) {
    	                AlarmUtil.scheduleCheck(activity, locationId, "MainCore.manualLocation");
    	            }
    	                
    	            addDialogFirst(31);
				}
		    } else if (requestCode == 6 || requestCode == 9900) {
				Place place = PlacePicker.getPlace(activity, data);

				LatLng latLng = place.getLatLng();
				defaultEditor.putString("latitude_new", Double.toString(latLng.latitude));
				defaultEditor.putString("longitude_new", Double.toString(latLng.longitude));
				CharSequence attr =  place.getAttributions();
				defaultEditor.putString("attribution", attr == null ? null : attr.toString());

                if (requestCode == 9900) {
                    for (String locationId : locationIds) {
                        AlarmUtil.scheduleCheck(activity, locationId, "MainCore.manualLocation2");
                    }

                    addDialogFirst(31);
                }
			}
		}
		
		defaultEditor.apply();
		// Falling back to the map keeps the path: request 6 opens it as 5 and 9900 as 7788.
		if (map) {
		    boolean startForResult = requestCode == 6;
			launchForResult(
					new Intent(activity, MapMaps.class),
					startForResult ? 5 : 7788);
			return true;
		}
		
		if (fine && data != null) {
			LocationUtil.getInstance(activity).locationChanged(
					activity, null);
		}

		LocationUtil.checkLocationService(activity, "MainCore.manual");

		if (fine) {
			setCentering(false);							

			postCenterUpdate();
		}
		return true;
	}

	/**
	 * Returns true when the key was used. Play, pause and stop only count when they change the
	 * state, and stop pauses and then steps forward once.
	 */
	public boolean handleKey(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			toggleAnimation();
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			fastForward();
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			rewind();
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			stepForward();
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			stepBackward();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (!animating) {
				toggleAnimation();
			} else
				return false;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (animating) {
				toggleAnimation();
			} else
				return false;
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if (animating) {
				toggleAnimation();
				stepForward();
			} else
				return false;
			
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Item ids must match handleMenuItem: home, 10 share, 5 refresh, 33 snooze or wake, 2
	 * settings, 4 help. locationPrefs must already be set by setLocation.
	 */
	public boolean buildMenu(Menu menu) {
        this.menu = menu;
        
		menu.add(0, android.R.id.home, 0,
				R.string.main_my_location).setIcon(R.drawable.ic_my_location_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, 10, 1, R.string.main_share)
				.setIcon(R.drawable.ic_share_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu
				.add(0, 5, 3, R.string.main_menu_refresh)
				.setIcon(R.drawable.ic_update_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (locationPrefs.getBoolean("alarm", true)) {
			menu.add(0, 33, 4, R.string.config_alarm_snoozeAll)
                            .setIcon(R.drawable.ic_notifications_paused_white_24dp)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
			menu.add(0, 33, 4, R.string.config_alarm_wakeAll)
                            .setIcon(R.drawable.ic_notifications_active_white_24dp)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

		menu.add(0, 2, 5, R.string.main_menu_settings)
				.setIcon(R.drawable.ic_settings_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(0, 4, 7, R.string.help)
				.setIcon(R.drawable.ic_help_outline_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
            {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "settings");
                analytics.logEvent("menu", bundle);

                openSettings();
                return true;
            }
            case 4:
            {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "help");
                analytics.logEvent("menu", bundle);

                Intent intent = new Intent(activity, Help2.class);
                intent.putExtra("realWidgetId", widgetId);
                launchForResult(intent, 4);
                return true;
            }
		case android.R.id.home: {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "home");
            analytics.logEvent("menu", bundle);
			
			setCentering(false);
			center(true);

			return true;

		}
        case 10: {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "share");
            analytics.logEvent("menu", bundle);

            addDialog(148);
            return true;
		}
		case 5: {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "refresh");
            analytics.logEvent("menu", bundle);
			
			setCentering(false);

            center(true);

            // Refresh recenters, checks the location service in automatic mode, and clears the
            // tile cache behind progress dialog 234.
            if (LocationUtil.shouldBeAutomaticLocation(activity))
                LocationHelper.checkLocationService(activity, true, "MainCore.refresh");

			clearCacheTask = (ClearCacheTask) new ClearCacheTask().start(new Void[0]);

			setCentering(false);
			
			return true;
		}
        case 33: {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "snooze");
            analytics.logEvent("menu", bundle);

            // The location id in the action keeps snooze intents of different locations apart; its
            // result comes back as 4, which handleActivityResult just consumes.
            Intent intent = new Intent("snooze_" + locationId, null, activity, InvisiblePreferenceFragmentActivity.class);
            intent.putExtra("class", SnoozePreferenceFragment.class);
            intent.putExtra("className", SnoozePreferenceFragment.class.getName());
            intent.putExtra("locationId", locationId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchForResult(intent, 4);

            return true;
        }
		default:
			return false;
		}
	}
	
	/**
	 * Returns a copy so callers cannot change the shared array.
	 */
	public double[] getCurrentLocation() {
	    synchronized(locations) {
	        return new double[] { locations[locationIndex][0], locations[locationIndex][1] };
	    }
	}
	
	/**
	 * Puts the id at the head of the queue. If another dialog is already on screen, this one
	 * follows it instead of replacing it.
	 */
	void addDialogFirst(final int id) {
		synchronized(pendingDialogs) {
			if (!pendingDialogs.contains(id))
				pendingDialogs.add(0, id);

			if (pendingDialogs.size() == 1 && activity.hasWindowFocus()) {
				currentDialog = id;
				showDialog(id);
			}
		}
	}

    public void handleNewIntent(Intent intent) {
		// The widget id is only taken together with a location id.
		if (intent.hasExtra("locationId")) {
			if (intent.hasExtra("realWidgetId"))
				widgetId = intent.getIntExtra("realWidgetId", widgetId);

			setLocation(intent.getStringExtra("locationId"));
		}

		fromNotification = intent.hasExtra("notification") ? intent.getBooleanExtra("notification", false) : false;

		handleIntent(intent);
	}

	/**
	 * Running tasks are flagged so create restarts them. The center comes from the map, or from a
	 * restored center not yet handed out when no map exists.
	 */
	public void saveState(Bundle toSave) {
		if (clearCacheTask != null && clearCacheTask.getStatus() != AsyncTask.Status.FINISHED)
			toSave.putBoolean("clearCache", true);
		
		if (licenseTask != null && licenseTask.getStatus() != AsyncTask.Status.FINISHED)
		    toSave.putBoolean("licensing", true);

		double[] center = core.getCenter();
		if (center == null && savedCenter != null)
		    center = savedCenter;

		if (center != null)
			toSave.putDoubleArray("saveCenter",
					center);

		toSave.putBoolean("oldInstance", true);
		toSave.putString("locationId", locationId);
		toSave.putBoolean("buyWear", activity.getIntent().getBooleanExtra("buyWear", false));
	}

	public void updateMenu(Menu menu) {
		for (int i=0;i<menu.size();i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == 33) {
				if (locationPrefs.getBoolean("alarm", true)) {
					item.setTitle(R.string.config_alarm_snoozeAll);
                    item.setIcon(R.drawable.ic_notifications_paused_white_24dp);
				} else {
					item.setTitle(R.string.config_alarm_wakeAll);
                    item.setIcon(R.drawable.ic_notifications_active_white_24dp);
				}
			}
		}
	}

	void onAdLayout(boolean immediately) {
	}
	
	/**
	 * The ad container is shown unless an override or the "remove_ads" feature removes it, sized
	 * to getAdHeight dp (50 dp is 100 px at density 2). onAdLayout is only called after startup
	 * and only while the container is empty.
	 */
	void updateAdLayout(boolean startup, boolean reload) {
		if (!isAdFreeOverride() && !LicenseManager
				.isFeatureValidAll(activity,
						"remove_ads")) { 																								

			adLayout.setVisibility(View.VISIBLE);
			
			int height = getAdHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(height * density));

			adLayout.setLayoutParams(params);
			
			if (!startup) {
				if (adLayout != null && adLayout.getChildCount() == 0) {
					onAdLayout(reload);
				}
			}
		} else
			adLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Compares each location with the stored coordinates and copies any change in. If anything
	 * changed, all locations go to the map in one call; returns whether anything changed.
	 */
	boolean updateLocations() {
		boolean locationChanged = false;
        for (int i=0;i<locationIds.length;i++) {
            String locationId = locationIds[i];

            double[] originalLocation = LocationUtil.queryCurrentLocation(activity, locationId);

            synchronized(locations) {
                if (locations[i][0] != originalLocation[0] || locations[i][1] != originalLocation[1]) {
                    locations[i][0] = originalLocation[0];
                    locations[i][1] = originalLocation[1];
                    locationChanged = true;
                }
            }
        }
        
        if (locationChanged) {
            if (mapView != null) {
                synchronized(locations) {
                    mapView.updateLocations(locations, locationIndex);
                }
            }
        }

		return locationChanged;
	}

	/**
	 * Codes: 2 widget hint, 134 not available, 19 server message (remembered as last shown), 66
	 * and 67 no location with a manual-picker action, 140 share failed, 150 snooze hint whose
	 * action turns alarms back on. Unknown codes do nothing.
	 */
	public void showMessage(int message) {
            switch (message) {
				case 2: {
				    Snackbar.make(snackbarHolder, R.string.main_widget, Snackbar.LENGTH_LONG).show();

					Bundle bundle = new Bundle();
					bundle.putString("item_id","widget");
					analytics.logEvent("snackbar", bundle);
					break;
				}
			case 134: {
				Snackbar.make(snackbarHolder, R.string.main_notAvailable, Snackbar.LENGTH_LONG).show();

				Bundle bundle = new Bundle();
				bundle.putString("item_id","notAvailable");
				analytics.logEvent("snackbar", bundle);
				break;
			}
	        case 19: {
	            Snackbar.make(snackbarHolder, locationPrefs.getString("serverMessage", null), Snackbar.LENGTH_LONG).show();

				Bundle bundle = new Bundle();
				bundle.putString("item_id","serverMessage");
				analytics.logEvent("snackbar", bundle);

				locationEditor.putString("lastServerMessage", locationPrefs.getString("serverMessage", null));
	            locationEditor.apply();
	            break;
	        }
                case 66: {
                    Snackbar.make(snackbarHolder, R.string.main_noLocationProviderReally, Snackbar.LENGTH_LONG).setAction(R.string.config_location_manual, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", "noLocationProviderReally_yes");
                            analytics.logEvent("click", bundle);

                            openPlacePicker(false);
                        }
                    }).show();

                    Bundle bundle = new Bundle();
                    bundle.putString("item_id","noLocationProviderReally");
                    analytics.logEvent("snackbar", bundle);
                    break;
                }
                case 67: {
                    Snackbar.make(snackbarHolder, R.string.main_noLocationDialog, Snackbar.LENGTH_LONG).setAction(R.string.config_location_manual, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", "noLocation_yes");
                            analytics.logEvent("click", bundle);

                            openPlacePicker(false);
                        }
                    }).show();

                    Bundle bundle = new Bundle();
                    bundle.putString("item_id","noLocation");
                    analytics.logEvent("snackbar", bundle);
                    break;
                }
                case 140: {
                    Snackbar.make(snackbarHolder, R.string.main_shareFail, Snackbar.LENGTH_LONG).show();

					Bundle bundle = new Bundle();
					bundle.putString("item_id","shareFail");
					analytics.logEvent("snackbar", bundle);
                    break;
                }
                case 150: {
                    Snackbar.make(snackbarHolder, R.string.main_snoozeHint, Snackbar.LENGTH_LONG).setAction(R.string.main_snoozeHint_enable, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", "snoozeHint_yes");
                            analytics.logEvent("click", bundle);

                            locationEditor.putBoolean("alarm", true);
                            locationEditor.remove("snoozeHint");
                            locationEditor.apply();

                            AlarmUtil.scheduleCheck(activity, locationId, "MainCore.snoozeHint");
                        }
                    }).show();

					Bundle bundle = new Bundle();
					bundle.putString("item_id","snoozeHint");
					analytics.logEvent("snackbar", bundle);
                    break;
                }
                default:
                    break;
            }
	}

	void startIntent(Intent intent) {
		activity.startActivity(intent);
	}

	/**
	 * On gaining focus the measured toolbar height replaces the estimate, the first queued dialog
	 * is shown if none is on screen, the map is centered without dropping a restored center, and
	 * the time bar layout is applied again now that views have sizes.
	 */
	public void onFocusChanged(boolean hasFocus) {
		ready = hasFocus;

		if (hasFocus) {
			int toolbarH = toolbar.getHeight();

			if (toolbarH > 0 && toolbarH != topBarHeight) {
				topBarHeight = toolbarH;
				if (topBarVisible) {
					topbarLocations.setY(topBarHeight);
					
					progressHolder.setY(topBarHeight);

					interstitialView.setY(topBarHeight);
				}
			}

			synchronized (pendingDialogs) {
				if (currentDialog == -1 && pendingDialogs.size() >= 1) {
					currentDialog = pendingDialogs.get(0);
					showDialog(currentDialog);
				}
			}

			center(false);
			setAnimating(animating);
		}
	}

    boolean hasPendingDialogs() {
        boolean pendingCopy;
        synchronized (pendingDialogs) {
            pendingCopy = pendingDialogs.size() > 0 || currentDialog != -1;
        }

        return pendingCopy;
    }

	/**
	 * Shows startup hints and dialogs, then replaces any existing map with a new one from core,
	 * draws the selected location's sector, applies the stored animation state, centers if focused
	 * and asks every location's widget to update.
	 */
	void setupMap() {
	    if (defaultPrefs.getBoolean("version5upgradeDialog", false))
	        addDialog(149);

        boolean validLocation;
        synchronized(locations) {
            validLocation = LocationUtil.isValidLocation(locations[0]);
        }

		// The permission is only needed after privacy acceptance, in automatic mode, and while
		// fine location is not granted.
		boolean needsLocationPermission = defaultPrefs.getBoolean("privacyPolicy", false)
                && defaultPrefs.getBoolean("location_main_automatic", true)
                && !PermissionUtil.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION");

        // After the initial permission prompt, if no request is pending or
        // handleLocationPermission(0) returns false, and the first location has no valid
        // coordinates in automatic mode, a snackbar reports when no usable provider is enabled.
        if (defaultPrefs.getBoolean("locationPermissionInitially", false)
                && (!needsLocationPermission || !LocationHelper.handleLocationPermission(0, activity))
                && !validLocation && defaultPrefs.getBoolean("location_main_automatic", true)) {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            if (!RainUtil.isLocationAvailable(activity, lm)
                    || (!LocationHelper.isProviderEnabled(lm, LocationManager.GPS_PROVIDER) && !LocationHelper.isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER))) {
                showMessage(66);
            }
        }

		boolean externalStorage = RainUtil.isExternalStorageAvailable(activity);

		defaultEditor.putBoolean("externalStorage", externalStorage);
		defaultEditor.apply();
		
        // At most one hint per start, only on a restarted-fresh screen with no dialogs. The snooze
        // hint shows while "snoozeHint" is 0 or 1, so at most twice; the widget hint once; the
        // storage dialog until acknowledged.
        if (!hasPendingDialogs() && !oldInstance && !firstStart) {
            int hint;
            if (!locationPrefs.getBoolean("alarm", true) && locationPrefs.getLong("alarmsDisabledTime", -1l) == -1
                    && (hint = locationPrefs.getInt("snoozeHint", 0)) < 2) {
            	locationEditor.putInt("snoozeHint", hint + 1);
            	locationEditor.apply();

            	showMessage(150);
            } else if (!externalStorage && !defaultPrefs.getBoolean("widgetHint", false)) {
                int[] widgetIds = WidgetHelper.getWidgetIds(activity);

                if (widgetIds.length == 0) {
                    showMessage(2);
                }

                defaultEditor.putBoolean("widgetHint", true);
                defaultEditor.apply();
            } else if (externalStorage && !defaultPrefs.getBoolean("externalStorageHint", false)) {
                addDialog(137);
            }
		}
		
		if (mapView != null) {
			mapView.release();
			mapView = null;
			loadingCount.set(0);
		}
		
		// The notification flag is consumed here so later rebuilds do not repeat it.
		boolean showIfNecessary = false;
		
		if (fromNotification) {
			showIfNecessary = true;
			fromNotification = false;
		}
		
		synchronized(locations) {
            mapView = core.createMap(locations, locationIndex, loadHandler, 
                    5, 
                    animationLength,
                    defaultPrefs.getBoolean("dynamicAnimationRate", true),
                    defaultPrefs.getInt("animationRate", 6),
                    density,
                    orientation,
                    defaultPrefs.getInt("transparency", 30),
                    mapHandler,
                    showIfNecessary,
                    Integer.parseInt(defaultPrefs.getString("animationSpeed", "400")),
                    defaultPrefs.getBoolean("viewingDirection", true),
                    defaultPrefs.getBoolean("showRadius", true));
		}
        
        for (int i=0;i<locationIds.length;i++) {
            String locationId2 = locationIds[i];

            boolean valid;
            synchronized(locations) {
                valid = LocationUtil.isValidLocation(locations[i]);
            }
            
            if (valid && i == locationIndex) {
                SharedPreferences pointPrefs = LocationHelper.getPreferences(activity, locationId2);
                float max = LocationUtil.getDisplayRadius(activity, locationId2);
                int startSector = pointPrefs.getInt("sectorFrom", 0);
                int endSector = pointPrefs.getInt("sectorTo", 0);
                
                mapView.setLocationSector(max, 63, startSector, endSector, i);
            } else
                mapView.clearLocation(i);
        }
		
		core.checkZoomButtons();

		// The stored "animate" flag drives both the map and the time bar.
		if (defaultPrefs.getBoolean("animate", true)) {
			setMapAnimation(true);
			setAnimating(true);
		} else {
			pauseMap(true);
			setAnimating(false);
		}
		
		wasFirstStart = firstStart;
		
		firstStart = false;

        if (activity.hasWindowFocus() && activity.getWindow() != null) {
            center(false);
        }
        
        for (String locationId : locationIds) {
            AlarmUtil.requestWidgetUpdate(activity, locationId, false);
        }
	}
	
	public void dismissDialog(int id) {
		removeDialog(id, true);
	}

	/**
	 * Turning centering on remembers the map center of that moment, so centerHandler and
	 * LastLocationTask can tell whether the map has moved since.
	 */
	public void setCentering(boolean centering) {
		synchronized (centerLock) {
			this.centering = centering;
			if (centering)
				lastCenter = core.getCenter();
		}
	}

	double[] lastCenter = null;
	boolean clientMessageChecked = false;

	boolean hasLocationExtra = false;
	int actionBarSize = -1;

	/**
	 * Builds the dialog for an id queued through addDialog. Every button and cancel path calls
	 * dismissDialog, which moves the queue on; unknown ids return null.
	 */
	public Dialog createDialog(int id) {
		switch (id) {
		case 8: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder
					.setMessage(R.string.main_loadException)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		                    Bundle bundle = new Bundle();
		                    bundle.putString("item_id", "loadException_yes");
		                    analytics.logEvent("click", bundle);

							dismissDialog(8);
							
							// Clearing the flag lets a later failure queue this dialog again.
							loadFailed = false;
							
							if (mapView != null)
							    mapView.reload();
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		                    Bundle bundle = new Bundle();
		                    bundle.putString("item_id", "loadException_no");
		                    analytics.logEvent("click", bundle);

							dismissDialog(8);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
		                    Bundle bundle = new Bundle();
		                    bundle.putString("item_id", "loadException_cancel");
		                    analytics.logEvent("click", bundle);

							dismissDialog(8);
						}
					}).setTitle(android.R.string.dialog_alert_title)
					.setIcon(R.drawable.ic_report_problem_white_24dp);

            Bundle bundle = new Bundle();
            bundle.putString("item_id", "loadException");
            analytics.logEvent("dialog", bundle);
			
			return builder.create();
		}
		case 12: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.main_licenseFail).setCancelable(false)
					.setNeutralButton(android.R.string.ok, new CloseOnClickListener(this))
					.setTitle(android.R.string.dialog_alert_title).setIcon(R.drawable.ic_report_problem_white_24dp);
			return builder.create();
		}
		// The accept button stores consent and the analytics choice, runs checkAndLoad again
		// (which now passes the privacy gate), asks for location permission, and fetches remote
		// config. The decline button stores refusal and finishes the activity.
		case 16: {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View view4 = inflater.inflate(R.layout.privacy_dialog, null);
	        ((TextView) view4.findViewById(R.id.text)).setText(RainUtil.canUseFineLocation(activity) ? R.string.main_privacyPolicyHint2_plus : R.string.main_privacyPolicyHint2);
	        analyticsCheckBox = (CheckBox) view4.findViewById(R.id.checkbox);
	        analyticsCheckBox.setText(R.string.googleAnalyticsHint);
	        
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false).setView(view4).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(16);

                    analytics.setCollectionEnabled(analyticsCheckBox.isChecked());
                    defaultEditor.putBoolean("privacyPolicy", true);
                    defaultEditor.putBoolean("googleAnalytics", analyticsCheckBox.isChecked());
                    defaultEditor.apply();

                    checkAndLoad(false, false);

                    defaultEditor.putBoolean("locationPermissionInitially", true);
                    defaultEditor.apply();

                    // With permission already granted, the request-1123 result is fed in directly,
                    // so the granted path runs the same way as after a real prompt.
                    if (!PermissionUtil.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION"))
                        LocationHelper.handleLocationPermission(1, activity);
                    else
                        onRequestPermissionsResult(1123, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, new int[] { PackageManager.PERMISSION_GRANTED });

                    if (remoteConfig != null) {
                        remoteConfig.fetch()
                                .addOnCompleteListener(activity,
                                        new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    remoteConfig.activateFetched();

                                                    String hideExtraSettingsS = remoteConfig.getString("hide_extra_settings");
                                                    if (hideExtraSettingsS == null)
                                                        hideExtraSettingsS = "false";

                                                    long hideExtraSettings;
                                                    // "true" maps to 0, "limited" to two days from now
                                                    // (172800000 ms), and anything else to -1; the
                                                    // result is stored as "hideExtraSettingsUntil".
                                                    if (hideExtraSettingsS.equals("true"))
                                                        hideExtraSettings = 0;
                                                    else if (hideExtraSettingsS.equals("limited"))
                                                        hideExtraSettings = System.currentTimeMillis() + 172800000L;
                                                    else
                                                        hideExtraSettings = -1;

                                                    // Defaults of 5 and 8 are kept when the values are
                                                    // missing or do not parse as integers.
                                                    int grace = 5;
                                                    String graceS = remoteConfig.getString("grace");
                                                    if (graceS != null) {
                                                        try {
                                                            grace = Integer.parseInt(graceS);
                                                        }
                                                        catch (Exception e) {
                                                        }
                                                    }
                                                    
                                                    int interstitialHours = 8;
                                                    String interstitialHoursS = remoteConfig.getString("interstitial_hours");
                                                    if (interstitialHoursS != null) {
                                                        try {
                                                            interstitialHours = Integer.parseInt(interstitialHoursS);
                                                        }
                                                        catch (Exception e) {
                                                        }
                                                    }

                                                    defaultEditor.putLong("hideExtraSettingsUntil", hideExtraSettings);
                                                    defaultEditor.putInt("grace", grace);
                                                    defaultEditor.putInt("interstitialHours", interstitialHours);
                                                    defaultEditor.apply();
                                                }
                                            }
                                        });
                    }

                    analytics.setUserProperty("gcm", "false");
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(16);
                    defaultEditor.putBoolean("privacyPolicy", false);
					defaultEditor.apply();

                    LocationUtil.checkLocationService(activity, "MainCore.privacyno");

                    activity.finish();
                }
            }).setTitle(R.string.main_privacyPolicy).setIcon(R.drawable.ic_verified_user_white_24dp).setCancelable(false);

			Bundle bundle = new Bundle();
			bundle.putString("item_id", "privacyPolicy");
			analytics.logEvent("dialog", bundle);
			
			return builder.create();
		}
		case 18: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder
					.setMessage(R.string.main_dialogOutOfMemoryBasic)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(18);
						}
					}).setCancelable(false).setTitle(android.R.string.dialog_alert_title)
					.setIcon(R.drawable.ic_report_problem_white_24dp);

            Bundle bundle = new Bundle();
            bundle.putString("item_id", "outOfMemory");
            analytics.logEvent("dialog", bundle);
			
			return builder.create();
		}
		case 28: {
			// A non-null clientMessage wins over the stored one, and both buttons clear whichever
			// was shown and re-run checkAndLoad.
			String message = clientMessage == null ? defaultPrefs.getString("clientMessage", null) : clientMessage;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder
					.setMessage(message)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(28);
							if (clientMessage != null) {
								clientMessage = null;
							} else {
								defaultEditor.putString("lastClientMessage", defaultPrefs.getString("clientMessage", null));
								defaultEditor.putString("clientMessage", null);
								defaultEditor.apply();
							}
							checkAndLoad(true, false);
						}
					}).setTitle(R.string.main_advice).setIcon(
							R.drawable.ic_info_white_24dp).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dismissDialog(28);
							if (clientMessage != null) {
								clientMessage = null;
							} else {
								defaultEditor.putString("lastClientMessage", defaultPrefs.getString("clientMessage", null));
								defaultEditor.putString("clientMessage", null);
								defaultEditor.apply();
							}
							checkAndLoad(true, false);
						}
					});
			
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "clientMessage");
            analytics.logEvent("dialog", bundle);

			return builder.create();
		}
		// Yes requests location permission with code 2; no opens the place picker in tutorial
		// mode, which returns as 9900.
		case 30: {
            Bundle bundle = new Bundle();
            analytics.logEvent("tutorial_begin", bundle);

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View view2 = inflater.inflate(R.layout.howto_dialog, null);

	        TextView text = (TextView) view2.findViewById(R.id.hint);
	        String hint = activity.getString(R.string.main_howto_location);
	        text.setText(hint);
	        
	        ImageView image = (ImageView) view2.findViewById(R.id.image);
	        image.setImageResource(R.drawable.howto_location);
	        image.setContentDescription(hint);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(30);
                    
                    LocationHelper.handleLocationPermission(2, activity);
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(30);
                    
                    openPlacePicker(true);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissDialog(30);
                }
            }).setTitle(R.string.main_first).setIcon(R.drawable.ic_location_on_white_24dp).setView(view2);
            
			return builder.create();
		}
		case 31: {
            Bundle bundle = new Bundle();
            analytics.logEvent("tutorial_complete", bundle);

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View view3 = inflater.inflate(R.layout.howto_dialog, null);
	        
	        TextView text = (TextView) view3.findViewById(R.id.hint);
	        String hint = activity.getString(R.string.main_howto_general);
	        text.setText(hint);
	        
	        // Kept in a field so the switch runnables can change its image while the dialog is
	        // shown.
	        howtoImage = (ImageView) view3.findViewById(R.id.image);
	        howtoImage.setImageResource(R.drawable.howto_1);
	        howtoImage.setContentDescription(hint);
	        
	        howtoHandler.postDelayed(howto2Switch, 2000);
	        
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(31);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissDialog(31);
                }
            }).setTitle(R.string.main_howto).setIcon(R.drawable.ic_lightbulb_outline_white_24dp).setView(view3);
            
			return builder.create();
		}
		// Non-cancelable progress shown while LicenseTask runs.
		case 34:
            progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getText(R.string.main_updatingLocation));
			progressDialog.setCancelable(false);
			return progressDialog;
		case 108: {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.howto_map, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(108);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dismissDialog(108);
				}
			}).setTitle(R.string.config_map).setIcon(R.drawable.ic_map_white_24dp)
					.setView(view);
			
	        Bundle bundle = new Bundle();
	        bundle.putString("item_id", "main_help_map");
	        analytics.logEvent("dialog", bundle);
			
			return builder.create();
		}
		case 137: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder
					.setMessage(R.string.main_externalStorageHint)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							defaultEditor.putBoolean("externalStorageHint", true);
							defaultEditor.apply();

							dismissDialog(137);
						}
					}).setTitle(R.string.main_externalStorage).setIcon(
							R.drawable.ic_report_problem_white_24dp).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dismissDialog(137);
						}
						
					});
			
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "externalStorage");
            analytics.logEvent("dialog", bundle);
			
			return builder.create();
		}
		// Both buttons start PrepareShareTask, animated or static. An IllegalStateException saying
		// the task is already running is ignored; any other is rethrown.
		case 148: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.main_animated_picture_dialog).setTitle(R.string.main_animated_picture_dialogTitle)
					.setIcon(R.drawable.ic_slow_motion_video_white_24dp).setPositiveButton(
							R.string.dialog_yes, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("item_id", "share_yes");
                                    analytics.logEvent("click", bundle);

  									try {
  										prepareTask = new PrepareShareTask(true);
  										prepareTask.start(new Void[0]);
  									} catch (IllegalStateException e) {
  										if (!e.getMessage().contains("the task is already running"))
  											throw e;
  									}
									dismissDialog(148);
								}

							}).setNegativeButton(R.string.dialog_no,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("item_id", "share_no");
                                    analytics.logEvent("click", bundle);

									    try {
	        						prepareTask = new PrepareShareTask(false);
	        						prepareTask.start(new Void[0]);
									    } catch (IllegalStateException e) {
									        if (!e.getMessage().contains("the task is already running"))
									            throw e;
									    }
									dismissDialog(148);
								}

							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", "share_cancel");
                            analytics.logEvent("click", bundle);

							dismissDialog(148);
						}
						
					});

			Bundle bundle = new Bundle();
			bundle.putString("item_id", "share");
			analytics.logEvent("dialog", bundle);

			return builder.create();
		}
		// Every path clears "version5upgradeDialog". Yes also replaces each location's alarms with
		// the defaults and reschedules its checks.
		case 149: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder
					.setMessage(R.string.main_version5upgradeDialog)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						    defaultEditor.putBoolean("version5upgradeDialog", false);
						    defaultEditor.apply();

                            dismissDialog(149);

                            for (String locationId : locationIds) {
                                AlarmPrefs alarmPrefs = new AlarmPrefs(activity, locationId);
                                
                                AlarmPrefs.AlarmData[] alarms = alarmPrefs.getAlarms();

                                for (AlarmPrefs.AlarmData alarm : alarms) {
                                    alarmPrefs.removeAlarm(alarm.id);
                                }

                                alarmPrefs.addDefaults();

                                if (locationId == null)
                                    LocationUtil.checkLocationService(activity, "MainCore.upgrade5");

                                AlarmUtil.scheduleCheck(activity, locationId, "MainCore.upgrade5");
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", "version5upgrade_yes");
                            analytics.logEvent("click", bundle);
						}
					})
					.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		                    defaultEditor.putBoolean("version5upgradeDialog", false);
		                    defaultEditor.apply();

						    dismissDialog(149);

							Bundle bundle = new Bundle();
							bundle.putString("item_id", "version5upgrade_no");
							analytics.logEvent("click", bundle);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
		                    defaultEditor.putBoolean("version5upgradeDialog", false);
		                    defaultEditor.apply();
		                    
							dismissDialog(149);
							
							Bundle bundle = new Bundle();
							bundle.putString("item_id", "version5upgrade_cancel");
							analytics.logEvent("click", bundle);
						}
					}).setTitle(R.string.main_advice).setIcon(
							R.drawable.ic_report_problem_white_24dp);
			
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "version5upgrade");
			analytics.logEvent("dialog", bundle);
			
			return builder.create();
		}
		// Non-cancelable progress for cache clearing (234) and version checks (334).
		case 234:
		case 334: {
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getText(R.string.main_updatingLocation));
			dialog.setCancelable(false);
			return dialog;
		}
		// Cancelling the generation restores the live map and cancels whichever share task is
		// still running.
		case 434: {
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getText(R.string.main_generating));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					recreateMap();

					core.afterShare();
					
					dismissDialog(434);
					
					if (prepareTask != null && prepareTask.getStatus() != AsyncTask.Status.FINISHED) {
						prepareTask.cancel(true);
						prepareTask.onCancelledCleanup();
					}
					
					if (shareTask != null && shareTask.getStatus() != AsyncTask.Status.FINISHED) {
						shareTask.cancel(true);
						shareTask.dismissProgress();
					}
				}
			});
			return dialog;
		}
		default:
			return null;
		}
	}

    /**
     * Same map construction as setupMap without hints or time-bar changes and never with
     * showIfNecessary; used after out-of-memory and after sharing.
     */
    void recreateMap() {
        if (mapView != null) {
            mapView.release();
            mapView = null;
            loadingCount.set(0);
        }
        synchronized(locations) {
            mapView = core.createMap(locations, locationIndex, loadHandler, 
                    5, 
                    animationLength,
                    defaultPrefs.getBoolean("dynamicAnimationRate", true),
                    defaultPrefs.getInt("animationRate", 6),
                    density,
                    orientation,
                    defaultPrefs.getInt("transparency", 30),
                    mapHandler,
                    false,
                    Integer.parseInt(defaultPrefs.getString("animationSpeed", "400")),
                    defaultPrefs.getBoolean("viewingDirection", true),
                    defaultPrefs.getBoolean("showRadius", true));
        }
        
        for (int i=0;i<locationIds.length;i++) {
            String locationId = locationIds[i];

            boolean validLocation;
            synchronized(locations) {
                validLocation = LocationUtil.isValidLocation(locations[i]);
            }
            
            if (validLocation && i == locationIndex) {
                SharedPreferences pointPrefs = LocationHelper.getPreferences(activity, locationId);
                float max = LocationUtil.getDisplayRadius(activity, locationId);
                int startSector = pointPrefs.getInt("sectorFrom", 0);
                int endSector = pointPrefs.getInt("sectorTo", 0);
                
                mapView.setLocationSector(max, 63, startSector, endSector, i);
            } else
                mapView.clearLocation(i);
        }

        if (defaultPrefs.getBoolean("animate", true)) {
            setMapAnimation(true);
        } else {
            pauseMap(true);
        }

        if (activity.hasWindowFocus() && activity.getWindow() != null) {
            center(false);
        }
    }

	/**
	 * Each new animation start allows the startup retries in mapHandler again.
	 */
	void setMapAnimation(boolean animating) {
	    retryCount = 0;
		if (mapView != null)
			mapView.setAnimating(animating);
	}
	
	/**
	 * Progress counts backwards from the frame index: with 4 frames, state 0 gives 3 and state 3
	 * gives 0. Everything is hidden while there is no text or no map.
	 */
	void updateProgress() {
		synchronized (progressLock) {
		    if (progressText == null || mapView == null) {
		        timeProgress.setVisibility(View.GONE);
                timeSeek.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
		    } else {
	            timeProgress.setVisibility(View.VISIBLE);
	            int progress = animationLength - 1 - progressState;

	            timeProgress.setProgress(progress);
	            timeSeek.setProgress(progress);

	            timeText.setText(progressText);
	            timeText.setVisibility(View.VISIBLE);
	        }
		}
	}
	
	void showDialog(final int id) {
		activity.showDialog(id);
	}

	/**
	 * Only dim false acts: the map is paused and onLoadFinished is called.
	 */
	void pauseMap(boolean dim) {
		if (!dim) {
		    if (mapView != null)
		        mapView.pause();
			
			onLoadFinished();
		}
	}

	public LinearLayout getMapLayout() {
		return mapLayout;
	}

	protected void openSettings() {
        Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
        intent.putExtra("class", RainConfigureFragment.class);
        intent.putExtra("className", RainConfigureFragment.class.getName());
        intent.putExtra("realWidgetId", widgetId);
        launchForResult(intent, 1);
	}

    void onStartupStep(int step) {
    }

    /**
     * The picker opens on the current location, or the country's default location when none is
     * valid, with bounds stretched to points 150 units away to the northeast (bearing 45) and
     * southwest (bearing 225). cancel true uses request 9900 for the tutorial path.
     */
    void openPlacePicker(boolean cancel) {
        double[] location = LocationUtil.queryCurrentLocation(activity, null);

        if (!LocationUtil.isValidLocation(location))
            location = LocationHelper.getCountryLocation(activity);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(location[1], location[0]));

        double[] northEast = Mercator.destinationPoint(location, 150.0, 45.0);
        builder.include(new LatLng(northEast[1], northEast[0]));

        double[] southWest = Mercator.destinationPoint(location, 150.0, 225.0);
        builder.include(new LatLng(southWest[1], southWest[0]));

        Intent intentPicker = new Intent(activity, FakePlacePicker.class);
        intentPicker.putExtra("latLngBounds", builder.build());
        if (!cancel)
            launchForResult(intentPicker, 6);
        else
            launchForResult(intentPicker, 9900);
    }

    /**
     * Flips and stores the flag, then slides the toolbar in or out while the side bar slides the
     * other way. Each animator is built on first use with the topBarHeight of that moment.
     */
    public void toggleTopBar() {
		topBarVisible = !topBarVisible;
		defaultEditor.putBoolean("topBarVisible", topBarVisible);
		defaultEditor.apply();
		if (topBarVisible) {
			if (showTopBarAnimator == null) {
				showTopBarAnimator = ValueAnimator.ofFloat(0, topBarHeight);
				showTopBarAnimator.setDuration(250);
				showTopBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float f = (float) animation.getAnimatedValue();
						// diff runs from -topBarHeight to 0, so the toolbar slides down from above
						// the screen.
						float diff = -topBarHeight + f;
						toolbar.setY(diff);

						if (interstitialView.getVisibility() == View.VISIBLE)
							interstitialView.setY(topBarHeight + diff);
						
						progressHolder.setY(topBarHeight + diff);
						
						if (locationIds.length > 1) {
							// The location strip moves three times as fast: at f 0 it sits at -2 x
							// topBarHeight, and at full height it rests under the toolbar.
							topbarLocations.setY(diff * 3 + topBarHeight);
							
							// Padding grows with the bar, reaching 20 dp when fully shown.
							int p =(int) (f * 20 * density / topBarHeight);
							
							progressHolder.setPadding(0, p, 0, 0);
						} else if (interstitialView.getVisibility() == View.VISIBLE) {
							progressHolder.setPadding(0, (int) (20 * density), 0, 0);
						}
					}
				});
			}


			final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slideout_right_short);
			animation.setAnimationListener(new Animation.AnimationListener() {
		        @Override
		        public void onAnimationStart(Animation animation) {
		        }

		        @Override
		        public void onAnimationEnd(Animation animation) {
	        		alternativeBar.setVisibility(View.GONE);
		        }

		        @Override
		        public void onAnimationRepeat(Animation animation) {
		        }
		    });

			toolbar.setVisibility(View.VISIBLE);
			
			if (locationIds.length > 1)
			    topbarLocations.setVisibility(View.VISIBLE);
			
			showTopBarAnimator.start();
			
			alternativeBar.startAnimation(animation);
		} else {
			if (hideTopBarAnimator == null) {
				hideTopBarAnimator = ValueAnimator.ofFloat(topBarHeight, 0);
				hideTopBarAnimator.setDuration(250);
				hideTopBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float f = (float) animation.getAnimatedValue();
						float diff = -topBarHeight + f;
						toolbar.setY(diff);

						if (interstitialView.getVisibility() == View.VISIBLE)
							interstitialView.setY(topBarHeight + diff);
						
						progressHolder.setY(topBarHeight + diff);
						
						if (interstitialView.getVisibility() == View.VISIBLE) {
							progressHolder.setPadding(0, (int) (20 * density), 0, 0);
						} else if (locationIds.length > 1) {
							int p =(int) (20 * f * density / topBarHeight);
							
							progressHolder.setPadding(0, p, 0, 0);
						}

						if (locationIds.length > 1)
							topbarLocations.setY(diff * 3 + topBarHeight);
						
						// At the fully hidden end the toolbar and location strip leave the layout.
						if (f == 0) {
							toolbar.setVisibility(View.GONE);
							topbarLocations.setVisibility(View.GONE);
						}
					}
				});
			}
			
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slidein_right_short);
			alternativeBar.setVisibility(View.VISIBLE);
			
			hideTopBarAnimator.start();
			
			alternativeBar.startAnimation(animation);
		}
	}

	/**
	 * The theme's action bar size is resolved once and cached; the map gets it as top padding and
	 * the time bar height as bottom padding.
	 */
	public void setMapPadding(int bottom) {
		if (actionBarSize == -1) {
			TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
			actionBarSize = a.getDimensionPixelSize(0, -1);
			a.recycle();
		}
		core.setMapPadding(0, actionBarSize, 0, bottom);
	}

	/**
	 * Returns true and shows the state messages when the stored state is fresh. It returns false
	 * when stale or when "time" is missing (default -1), and setLocation then schedules a forced
	 * update.
	 */
	boolean checkLocationState(boolean validLocation) {
		int state = locationPrefs.getInt("state", -1);

		// the stored state is only trusted for 31 minutes
		if (System.currentTimeMillis() - locationPrefs.getLong("time", -1L) <= 1860000L) {
			if (state == -2)
				Snackbar.make(snackbarHolder, R.string.strength_2, Snackbar.LENGTH_LONG).show();
			else if (state == -3 && !validLocation)
				showMessage(67);

			if (locationPrefs.getString("serverMessage", null) != null)
				showMessage(19);

			return true;
		}
		return false;
	}

	protected int getAdHeight() {
		return 50;
	}

	public void registerPreferenceListener() {
		defaultPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	/**
	 * Reloads location ids and coordinates, rebuilds the pager, lays out the top area, re-applies
	 * the location, runs checkAndLoad, stops running alarm services, holds a wake lock for
	 * loading, and starts the init trace once.
	 */
	public void onResume() {
		defaultEditor.putBoolean("foreground", true);
		defaultEditor.apply();

		LocationUtil.checkLocationService(activity, "MainCore.onResume");

		locationIds = LocationUtil.getLocationIds(activity);

		locations = new double[locationIds.length][2];

		updateLocations();

		lastLocationTask = (LastLocationTask) new LastLocationTask().start(new Void[0]);

		locationsPager.setAdapter(new LocationPagerAdapter(activity.getSupportFragmentManager(), locationIds));

		if (topBarVisible) {
			topbarLocations.setY(topBarHeight);
			progressHolder.setY(topBarHeight);

			if (locationIds.length > 1) {
				topbarLocations.setVisibility(View.VISIBLE);
				progressHolder.setPadding(0, (int) (20 * density), 0, 0);
			} else {
				topbarLocations.setVisibility(View.GONE);
				progressHolder.setPadding(0, 0, 0, 0);
			}

			interstitialView.setY(topBarHeight);
		} else {
			toolbar.setVisibility(View.GONE);
			alternativeBar.setVisibility(View.VISIBLE);
			topbarLocations.setY(0.0f);
			progressHolder.setY(0.0f);
			progressHolder.setPadding(0, 0, 0, 0);
			interstitialView.setY(0.0f);
		}

		// Setting the id to the "null" marker first makes setLocation treat the remembered id as a
		// change and reload its preferences.
		if (hasLocationExtra) {
			String previousId = this.locationId;
			this.locationId = "null";
			setLocation(previousId);
		} else
			setLocation(activity.getIntent().getStringExtra("locationId"));

		// Counts from a released map must not carry over into the new load.
		loadingCount.set(0);

		checkAndLoad(true, true);

		for (String locationId : locationIds) {
			Intent intent = new Intent("alarm_" + locationId, null, activity, AlarmService.class);
			intent.putExtra("locationId", locationId);
			intent.putExtra("stop", true);
			activity.startService(intent);
		}

		// Held for at most 120 seconds: loadHandler releases it when loading finishes or fails,
		// the delayed task releases it otherwise, and onPause always does. Turning off reference
		// counting after acquire means one release frees it.
		wakeLockRelease = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(536870918, MainCore.class.getName());
		try {
			wakeLockRelease.acquire();
			wakeLockRelease.setReferenceCounted(false);

			loadHandler.postDelayed(wakeLockReleaseTask, 120000L);
		} catch (NullPointerException e) {
			Log.w("RainAlarm", e);
			wakeLockRelease = null;
		} catch (SecurityException e) {
			Log.w("RainAlarm", e);
			wakeLockRelease = null;
		}

		registerMessageReceiver();

		Intent intent = new Intent("stopAll", null, activity, DeleteService.class);
		intent.putExtra("stopAll", true);
		activity.startService(intent);

		if (initTrace == null) {
			initTrace = FirebasePerformance.getInstance().newTrace("init");
			initTrace.start();
		}
	}

	/**
	 * Also removes the pending delayed release so it cannot run against a later lock.
	 */
	void releaseWakeLock() {
		if (wakeLockRelease != null) {
			try {
				wakeLockRelease.release();
			} catch (SecurityException e) {
			}
			wakeLockRelease = null;
		}
		loadHandler.removeCallbacks(wakeLockReleaseTask);
	}

	/**
	 * Releases the map, cancels unfinished tasks with their cleanup, drops progress dialogs
	 * without showing queued ones, unregisters the receiver and marks the instance as old. The
	 * finally clause frees the wake lock even if something above throws.
	 */
	public void onPause() {
		try {
			defaultEditor.putBoolean("foreground", false);
			defaultEditor.apply();

			LocationUtil.checkLocationService(activity, "MainCore.onPause");

			if (mapView != null)
				mapView.release();
			mapView = null;
			loadingCount.set(0);

			if (prepareTask != null && prepareTask.getStatus() != AsyncTask.Status.FINISHED) {
				prepareTask.cancel(true);
				prepareTask.onCancelledCleanup();
			}

			if (shareTask != null && shareTask.getStatus() != AsyncTask.Status.FINISHED) {
				shareTask.cancel(true);
				shareTask.dismissProgress();
			}

			if (clearCacheTask != null && clearCacheTask.getStatus() != AsyncTask.Status.FINISHED) {
				clearCacheTask.cancel(true);
				clearCacheTask.onLoadCancelled();
			}

			if (lastLocationTask != null && lastLocationTask.getStatus() != AsyncTask.Status.FINISHED) {
				lastLocationTask.cancel(true);
				lastLocationTask.onLoadCancelled();
			}

			if (licenseTask != null && licenseTask.getStatus() != AsyncTask.Status.FINISHED) {
				licenseTask.cancel(true);
				licenseTask.onLoadCancelled();
			}

			if (!tabletLayout)
				setMapFocused(false);

			oldInstance = true;

			removeDialog(34, false);
			removeDialog(234, false);
			removeDialog(334, false);
			removeDialog(434, false);

			licenseTask = null;

			LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
			receiverRegistered = false;

			changingState = false;

			retryCount = 0;
		} finally {
			releaseWakeLock();
		}
	}

	public void unregisterPreferenceListener() {
		defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}

	/**
	 * Sends DeleteService an intent with action "null" after releasing the map.
	 */
	public void onDestroy() {
		if (mapView != null)
			mapView.release();
		mapView = null;

		Intent intent = new Intent("null", null, activity, DeleteService.class);
		activity.startService(intent);
	}

    /**
     * onPreExecute records whether the map is still where centering left it. The background step
     * reads each location's last known position, and completion pushes changes to the map and
     * recenters as centerHandler does.
     */
    private class LastLocationTask extends BackgroundTask {
		boolean locationsChanged = false;
		boolean centerSame = false;

		protected Void runLoad(Void... params) {

			locationsChanged = loadLocations();

			return null;
		}

		protected void onLoadDone(Void result) {
			super.onPostExecute(result);

			if (locationsChanged) {
				if (mapView != null) {
					synchronized(locations) {
					    mapView.updateLocations(locations, locationIndex);
					}
				}

				if (centerSame)
					setCentering(false);
				
				center(true);
			}
		}
		
		boolean loadLocations() {
			boolean locationChanged = false;
			
	        for (int i=0;i<locationIds.length;i++) {
	            String locationId = locationIds[i];

	            double[] originalLocation = LocationUtil.getLastLocation(activity, locationId);

	            synchronized(locations) {
	                if (locations[i][0] != originalLocation[0] || locations[i][1] != originalLocation[1]) {
	                    locations[i][0] = originalLocation[0];
	                    locations[i][1] = originalLocation[1];
	                    locationChanged = true;
	                }
	            }
            }
			
			return locationChanged;
		}
		
		protected void onLoadCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runLoad((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadDone((Void) result);
		}

        @Override
		protected void onPreExecute() {
			synchronized(centerLock) {
				double[] center = core.getCenter();

				centerSame = lastCenter != null && center != null && lastCenter[0] == center[0] && lastCenter[1] == center[1];
			}
		}
	}

    /**
     * Loads attribution providers, prepares the tile cache and refreshes providers off the UI; on
     * API 25 and later it also calls the launcher stub for the main activity.
     */
    private class SetupTask extends BackgroundTask {

		protected Void runLoad(Void... params) {
			Attributions.loadProviders(activity, false, R.raw.providers);

			TileCache.getInstance(activity);

			StartupChecks.refreshProviders(activity);

	        if (RainUtil.getSdkVersion() >= 25) {
	            DeviceInfo.stubForApi25(activity, RainUtil.getMainActivityClass(activity), R.drawable.ic_location_on_black_24dp);
	        }
            return null;
        }

		@Override
		protected Object doInBackground(Object[] params) {
			return runLoad((Void[]) params);
		}

    }

    /**
     * Runs the version check behind dialog 334, shown in onPreExecute and dismissed when done.
     */
    private class ResetLocationsTask extends BackgroundTask {

		protected Void runLoad(Void... params) {

            StartupChecks.checkVersion(activity);

            return null;
        }

		protected void onLoadDone(Void result) {
			super.onPostExecute(result);

            dismissDialog(334);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runLoad((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadDone((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

            addDialog(334);
		}

    }

    /**
     * Wraps the licence check in dialog 34. On completion it clears licenseTask if it is still
     * this task, shows dialog 12 on failure, and on success re-enters checkAndLoad with spare
     * false so the licence gate is skipped.
     */
    private class LicenseTask extends BackgroundTask {

        protected Boolean checkLicense(Void... params) {
            return LicenseManager.getInstance(activity).check(activity, false);
        }

		protected void onLoadCancelled() {
			LicenseManager.getInstance(activity).cancel(activity);

            dismissDialog(34);
		}

		protected void onLoadDone(Boolean result) {
			super.onPostExecute(result);

            dismissDialog(34);

            if (licenseTask == this)
                licenseTask = null;

			if (!result) {
				addDialog(12);
			}
			else
				MainCore.this.checkAndLoad(false, false);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return checkLicense((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadDone((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

            addDialog(34);
		}

    }

    /**
     * Schedules a background check for every location each time checkAndLoad gets past its gates.
     */
    private class GuardTask extends BackgroundTask {

		protected Void runLoad(Void... params) {

			for (String locationId : locationIds) {
				AlarmUtil.scheduleBackgroundCheck(activity, locationId, true, "MainCore.guard");
			}
		        
	        return null;
        }

		@Override
		protected Object doInBackground(Object[] params) {
			return runLoad((Void[]) params);
		}

    }

	/**
	 * Removes empty tiles and clears the current map behind dialog 234.
	 */
	private class ClearCacheTask extends BackgroundTask {

		protected Void runLoad(Void... params) {

			TileCache.getInstance(activity).clearEmpty();

			// mapView is read once, so the null check and the call use the same object.
			MapOverlay map = mapView;
			if (map != null)
				map.clear();

			return null;
		}

		protected void onLoadCancelled() {
            dismissDialog(234);
		}

		protected void onLoadDone(Void result) {
			super.onPostExecute(result);

            dismissDialog(234);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runLoad((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadDone((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

            addDialog(234);
		}

	}

	/**
	 * Renders the snapshot view into a PNG or GIF file, registers it with the media store and
	 * opens the system chooser. Each failure appends a line to "xsharex", logs a shareFail event
	 * and returns false.
	 */
	private class ShareTask extends BackgroundTask {
		boolean animated = false;
		boolean mapIssue = false;
		private GifEncoder encoder;
		ShareMap shareMap;

		public ShareTask(boolean animated) {
			this.animated = animated;
			encoder = new GifEncoder();
			shareMap = core.getShareMap(topBarHeight);
		}

		private File createFile(File dir) {
			// Names look like rainalarm_ plus two-digit year, month, day, hour, minute and second,
			// with .png or .gif. null is returned when the file already exists; after an
			// IOException the File is returned anyway, so callers check exists().
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
			File file;
			if (!animated)
				file = new File(dir, "rainalarm_" + format.format(new Date()) + ".png");
			else
				file = new File(dir, "rainalarm_" + format.format(new Date()) + ".gif");

			try {
				if (!file.createNewFile())
					file = null;
			} catch (IOException e) {
			}
			return file;
		}

		// tries several directories in turn, source records which one was used
		private File createShareFile(AtomicInteger source) {
			// Directories are tried in turn: public Pictures (or Pictures under external storage),
			// the external cache, an app cache path on external storage, the internal cache, then
			// the data directory. source ends as 0 to 5 for the one last tried.
			File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			source.set(0);
			if (picturesDir == null) {
				picturesDir = new File(Environment.getExternalStorageDirectory(), "/Pictures/");
				source.set(1);
			}

			File usedDir = null;
			File file = null;
			try {
				file = createFile(picturesDir);
			} catch (Exception e) {
			}

			if (file == null || !file.exists()) {
				File externalCacheDir;
				try {
					externalCacheDir = activity.getExternalCacheDir();
					source.set(2);
				} catch (Throwable t) {
					externalCacheDir = null;
				}

				try {
					file = createFile(externalCacheDir);
					usedDir = externalCacheDir;
				} catch (Exception e) {
				}

				if (usedDir == null) {
					File fallbackDir = new File(Environment.getExternalStorageDirectory(),
							"/Android/data/" + activity.getPackageName() + "/cache/");
					source.set(3);
					try {
						file = createFile(fallbackDir);
					} catch (Exception e) {
					}
				}
			}

			if (file == null || !file.exists()) {
				try {
					file = createFile(activity.getCacheDir());
					source.set(4);
				} catch (Exception e) {
				}
			}

			if (file == null || !file.exists()) {
				try {
					file = createFile(Environment.getDataDirectory());
					source.set(5);
				} catch (Exception e) {
				}
			}

			return file;
		}

		private void writeAnimated(View view, File file, String text, Intent intent) throws IOException {
			((ShareMap) view).setAnimated(true);

			int speed = Integer.parseInt(defaultPrefs.getString("animationSpeed", "400"));

			Bitmap bitmap = null;
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				encoder.start(stream);
				encoder.setRepeat(0);

				// Frames are written from the oldest to the newest, loading frame i + 1; a failed
				// load or an interrupt deletes the partial file and stops.
				for (int i = animationLength - 1; i >= 0; i--) {
					if (!shareMap.loadFrame(i + 1) || Thread.currentThread().isInterrupted()) {
						cleanup(file, stream, bitmap, encoder);
						return;
					}

					// the last frame stays four times as long
					int delay = (i == 0 ? speed * 4 : speed) / 10;

					// Delays are in hundredths of a second: a speed of 400 ms gives 40, and the
					// last frame gets 160.
					Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
					view.draw(new Canvas(frame));

					// Frames of at least 480 x 480 are halved, for example 1080 x 1920 becomes 540
					// x 960, to keep the file small.
					if (frame.getWidth() >= 480 && frame.getHeight() >= 480) {
						bitmap = Bitmap.createScaledBitmap(frame, frame.getWidth() / 2, frame.getHeight() / 2, true);
						frame.recycle();
					} else
						bitmap = frame;

					encoder.addFrame(bitmap, delay);

					bitmap.recycle();

					if (shareMap != null)
						shareMap.onFrameCaptured();
				}

				encoder.finish();

				String subject = activity.getString(RainUtil.getAppNameResource(activity)) + " - " + shareMap.getCurrentTime();
				intent.putExtra("android.intent.extra.SUBJECT", subject);
				intent.putExtra("android.intent.extra.TEXT",
						String.format(activity.getString(R.string.main_share2), subject, text));
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		private void cleanup(File file, FileOutputStream stream, Bitmap bitmap, GifEncoder gifEncoder) {
			if (bitmap != null)
				bitmap.recycle();

			if (gifEncoder != null)
				gifEncoder.finish();

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}

			if (file != null && file.exists())
				file.delete();
		}

		private void writeStatic(View view, File file, String text, Intent intent) throws FileNotFoundException {
			// A static share draws the frame at the snapshot's current index once and writes it as
			// PNG at quality 90.
			shareMap.loadFrame(shareMap.getIndex());

			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
			view.draw(new Canvas(bitmap));

			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}

				if (bitmap != null)
					bitmap.recycle();

				// An interrupt during writing deletes the file, so createShare then fails on its
				// existence check.
				if (Thread.currentThread().isInterrupted())
					cleanup(file, stream, null, null);
			}

			String subject = activity.getString(RainUtil.getAppNameResource(activity)) + " - " + shareMap.getCurrentTime();
			intent.putExtra("android.intent.extra.SUBJECT", subject);
			intent.putExtra("android.intent.extra.TEXT",
					String.format(activity.getString(R.string.main_share2), subject, text));
		}

		protected Boolean createShare(Void... params) {
			if (mapIssue) {
				String debug = defaultPrefs.getString("xsharex", "") + "\n" + new Date() + " ShareTaskPreparation mapIssue";
				SharedPreferences.Editor editor = defaultPrefs.edit();
				editor.putString("xsharex", debug);
				editor.apply();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "mapIssue");
				analytics.logEvent("shareFail", bundle);

				return Boolean.FALSE;
			}

			AtomicInteger source = new AtomicInteger(-1);
			File file = createShareFile(source);

			if (file == null) {
				String debug = defaultPrefs.getString("xsharex", "") + "\n" + new Date() + " ShareTaskPreparation file null";
				SharedPreferences.Editor editor = defaultPrefs.edit();
				editor.putString("xsharex", debug);
				editor.apply();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "file_null");
				analytics.logEvent("shareFail", bundle);

				return false;
			}

			String debug = defaultPrefs.getString("xsharex", "") + "\n" + new Date() + " dirSource " + source.get();
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putString("xsharex", debug);
			editor.apply();

			Intent intent = new Intent("android.intent.action.SEND");
			intent.addFlags(524288);
			intent.setType("image/*");

			String text = activity.getString(R.string.main_share3);

			try {
				if (animated)
					writeAnimated(shareMap, file, text, intent);
				else
					writeStatic(shareMap, file, text, intent);
			} catch (IOException e) {
				String debug2 = defaultPrefs.getString("xsharex", "") + "\n" + new Date() + " ShareTaskPreparation ioe "
						+ e.getMessage();
				SharedPreferences.Editor editor2 = defaultPrefs.edit();
				editor2.putString("xsharex", debug2);
				editor2.apply();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "ioe");
				analytics.logEvent("shareFail", bundle);

				Crashlytics.logException(e);

				return Boolean.FALSE;
			} catch (OutOfMemoryError e) {
				Log.w("RainAlarm", "generating failed because of out of memory");

				String debug2 = defaultPrefs.getString("xsharex", "") + "\n" + new Date() + " ShareTaskPreparation oome";
				SharedPreferences.Editor editor2 = defaultPrefs.edit();
				editor2.putString("xsharex", debug2);
				editor2.apply();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "oome");
				analytics.logEvent("shareFail", bundle);

				Crashlytics.logException(e);

				return Boolean.FALSE;
			}

			if (!file.exists()) {
				String debug2 = defaultPrefs.getString("xsharex", "") + "\n" + new Date()
						+ " ShareTaskPreparation file !exists";
				SharedPreferences.Editor editor2 = defaultPrefs.edit();
				editor2.putString("xsharex", debug2);
				editor2.apply();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "file_notExists");
				analytics.logEvent("shareFail", bundle);

				return Boolean.FALSE;
			}

			// The media-store insert yields a content URI for the chooser; if it throws, a plain
			// file URI is used instead.
			ContentValues values = new ContentValues(2);
			String mimeType;
			if (!animated)
				mimeType = "image/png";
			else
				mimeType = "image/gif";
			values.put("mime_type", mimeType);
			values.put("_data", file.getAbsolutePath());

			try {
				intent.putExtra("android.intent.extra.STREAM",
						activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			} catch (Exception e) {
				intent.putExtra("android.intent.extra.STREAM", Uri.parse(file.toURI().toString()));
			}

			try {
				startIntent(Intent.createChooser(intent, activity.getString(R.string.main_share)));
			} catch (ActivityNotFoundException e) {
				String debug2 = defaultPrefs.getString("xsharex", "") + "\n" + new Date()
						+ " ShareTaskPreparation no activity";
				SharedPreferences.Editor editor2 = defaultPrefs.edit();
				editor2.putString("xsharex", debug2);
				editor2.apply();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "noActivity");
				analytics.logEvent("shareFail", bundle);

				return false;
			}

			Bundle bundle = new Bundle();
			bundle.putString("content_type", mimeType);
			bundle.putString("item_id", text);
			bundle.putString("animated", "" + animated);
			analytics.logEvent("share", bundle);

			return true;
		}

		protected void dismissProgress() {
			dismissDialog(434);
		}

		protected void onShareCancelled(Boolean result) {
			onShareDone(result);
		}

		/**
		 * The finally clause guarantees the progress dialog goes away and a failure message
		 * appears even if rebuilding the map throws; a null result counts as failure.
		 */
		protected void onShareDone(Boolean result) {
			try {
				recreateMap();

				core.afterShare();
			} finally {
				dismissDialog(434);

				if (result == null || !result)
					showMessage(140);

				onShareFinished();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return createShare((Void[]) params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			onShareFinished();
		}

		@Override
		protected void onCancelled(Object result) {
			onShareCancelled((Boolean) result);
		}

		@Override
		protected void onPostExecute(Object result) {
			onShareDone((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A missing or zero-sized snapshot view is recorded here and fails the share at once.
			mapIssue = shareMap == null || shareMap.getWidth() <= 0 || shareMap.getHeight() <= 0;
		}
	}

	/**
	 * onPreExecute prepares the snapshot view for the chosen mode, releases the live map, clears
	 * the time text and shows dialog 434. The background step only checks that a snapshot view
	 * exists, and completion either starts ShareTask or restores the map and reports failure.
	 */
	private class PrepareShareTask extends BackgroundTask {
		ShareMap shareMap;
		boolean animated = false;

		public PrepareShareTask(boolean animated) {
			this.animated = animated;
		}

		protected Boolean checkMap(Void... params) {
			if (shareMap == null) {
				String debug = defaultPrefs.getString("xsharex", "") + "\n" + new Date() + " ShareTaskPreparation mapx null";
				SharedPreferences.Editor editor = defaultPrefs.edit();
				editor.putString("xsharex", debug);
				editor.apply();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "mapx_null");
				analytics.logEvent("shareFail", bundle);

				return Boolean.FALSE;
			} else {
				return Boolean.TRUE;
			}
		}

		protected void onCancelledCleanup() {
			dismissDialog(434);

			onShareFinished();
		}

		protected void startShareTask(Boolean result) {
			if (result != null && result) {
				shareTask = new ShareTask(animated);
				shareTask.start(new Void[0]);
			} else {
				recreateMap();

				core.afterShare();

				dismissDialog(434);

				showMessage(140);

				onShareFinished();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return checkMap((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			startShareTask((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			onLoadReset();

			shareMap = core.getShareMap(topBarHeight);

            if (shareMap != null) {
                pauseMap(false);

                shareMap.beginCapture();

                shareMap.reset();
                shareMap.setIndex(1);
                if (animated) {
                    shareMap.prepareAnimation();

                    shareMap.showMap();
                } else {
                    // A static share with animation on rewinds the snapshot; when paused it shows
                    // the live map's frame, index + 1 (index 2 gives 3), or animationLength when
                    // no map exists.
                    boolean animationOn = defaultPrefs.getBoolean("animate", true);
                    if (animationOn)
                        shareMap.rewindAnimation();
                    else {
                        int index = animationLength;
                        if (mapView != null)
                             index = mapView.getIndex() + 1;

                        shareMap.setIndex(index);
                    }
                }
            }

            // The live map is released only after its index has been read above.
            if (mapView != null) {
                mapView.release();
                mapView = null;
                loadingCount.set(0);
            }

            synchronized (progressLock) {
                progressText = null;

                progressState = 0;

                updateProgress();
            }
                
			addDialog(434);
		}
	}

    /**
     * Shows the location's name padded with a space on each side and makes it focusable.
     */
    public static class LocationFragment extends Fragment {
        private TextView locationText;

        public LocationFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            String locationId = getArguments().getString("locationId");

            RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.main_locations, container, false);

            String location = LocationUtil.getName(getContext(), locationId);

            locationText = (TextView) rootView.findViewById(R.id.locationText);
            locationText.setText(" " + location + " ");
            locationText.setFocusable(true);
            return rootView;
        }

    }

	/**
	 * getItemPosition returns POSITION_NONE, so every page is rebuilt when the data set changes.
	 */
	public class LocationPagerAdapter extends FragmentStatePagerAdapter {
        private LocationFragment[] fragments;

		String[] locationIds;

		public LocationPagerAdapter(FragmentManager fragmentManager, String[] locationIds) {
			super(fragmentManager);

			this.locationIds = locationIds;

	        fragments = new LocationFragment[locationIds.length];
		}

		@Override
		public int getCount() {
			return locationIds.length;
		}

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new LocationFragment();
            Bundle args = new Bundle();
            args.putInt("pos", i);
            args.putString("locationId", locationIds[i]);
            fragment.setArguments(args);

            fragments[i] = (LocationFragment) fragment;

            return fragment;
        }

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}
	
	public TextView getTickerText() {
        return tickerText;
    }

    public SharedPreferences getDefaultPrefs() {
        return defaultPrefs;
    }

    public FloatingActionButton getZoomInButton() {
		return zoomInButton;
	}

	public FloatingActionButton getZoomOutButton() {
		return zoomOutButton;
	}

	public ViewGroup getAdditionalOverlay() {
		return additionalOverlay;
	}
	
	public float getZoom() {
		return zoom;
	}

	public boolean isCentering() {
		return centering;
	}
	
	/**
	 * Without a map the paused layout is forced. Otherwise the new state is stored under "animate"
	 * before the map is told about it.
	 */
	void toggleAnimation() {
		if (mapView == null)
			setAnimating(false);
		else {
			setAnimating(!animating);
	
			defaultEditor.putBoolean("animate", animating);
			defaultEditor.apply();
	
			if (animating) {
				setMapAnimation(false);
			} else {
				pauseMap(false);
			}
		}
	}

	void rewind() {
		if (!animating && mapView != null) {
			mapView.rewind();
		}
	}


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1122:
            case 1123:
            case 1124:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationUtil.checkLocationService(activity, "MainCore.permission");

                    if (requestCode > 1122)
                        addDialogFirst(31);
                }
                else
                    if (requestCode == 1122) {
                        openPlacePicker(false);
                    } else if (requestCode == 1123) {
                        addDialogFirst(30);
                    } else if (requestCode == 1124) {
                        openPlacePicker(true);
                    }
                break;
            default:
                break;
        }
    }

    /**
     * Hands out the restored center once; later calls return null.
     */
    public double[] takeCenter() {
	    double[] center = savedCenter;
	    savedCenter = null;
	    return center;
    }
}
