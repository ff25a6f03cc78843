package de.syrero.rain.wear;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;

import de.syrero.rain.R;
import de.syrero.rain.wear.util.ParallelAsyncTask;
import de.syrero.rain.wear.util.RemotePreferences;

import java.util.concurrent.atomic.AtomicBoolean;

public class Main2 extends Activity implements WearConstants {

	private final static int REQUEST_CODE_MAIN = 88;

	/**
	 * Runs in parallel with PREFS_DEFAULTS: the default at index i belongs to the key at index i,
	 * so both arrays must keep the same length and order.
	 */
	static final String PREFS_KEYS[] = new String[] {
		PREFERENCES_ANIMATION_INTERVAL,
		PREFERENCES_ANIMATION_RATE,
		PREFERENCES_VIEWING_DIRECTION,
		PREFERENCES_TRANSPARENCY,
		PREFERENCES_SHOW_RADIUS,
		PREFERENCES_RADIUS_NEW,
		PREFERENCES_SECTOR_FROM,
		PREFERENCES_SECTOR_TO,
		PREFERENCES_LATITUDE_ACTUAL,
		PREFERENCES_LONGITUDE_ACTUAL,
		PREFERENCES_IAP_WEAR };

	/**
	 * The boxed class of each entry is part of the request, since getPreferences sends its class
	 * name. For example, 35 is sent as an Integer and 360f as a Float, so changing a literal's
	 * type changes what is asked for.
	 */
	static final Object PREFS_DEFAULTS[] = new Object[] {
		DEFAULT_ANIMATION_INTERVAL,
		DEFAULT_ANIMATION_RATE,
		DEFAULT_VIEWING_DIRECTION,
		35,
		DEFAULT_SHOW_RADIUS,
		DEFAULT_RADIUS,
		DEFAULT_SECTOR_FROM,
		DEFAULT_SECTOR_TO,
		360f,
		360f,
		false };

	Handler handler;

	/**
	 * Lock for started and reallyStarted, which are touched from the UI thread, the background
	 * tasks and onActivityResult.
	 */
	private Object sync = new Object();
	/**
	 * Set by start and cleared in onPause, so onResume starts the tasks again after every pause.
	 */
	private boolean started = false;
	/**
	 * True once Main or Buy has been launched; onActivityResult finishes this activity only then.
	 */
	private boolean reallyStarted = false;

	ParallelAsyncTask<Void, Void, Void> starter;
	ParallelAsyncTask<Void, Void, Void> starter2;

	/**
	 * Lock for roundSet and loaded, so that exactly one of the two completing events sees both
	 * flags set.
	 */
	Object doneSync = new Object();

	boolean roundSet = false;
	boolean loaded = false;
	boolean waitForCopyrights = true;

	RemotePreferences remotePreferences;
	RemotePreferences.Callback callback;

	/**
	 * Written by the inflation listener and passed to Main as the "round" extra.
	 */
	boolean round = false;

	/**
	 * Ensures the remote preferences and the loader are closed once, whether onPause or starter2
	 * reaches cleanup first.
	 */
	AtomicBoolean cleanedPreferences = new AtomicBoolean(false);

	/**
	 * Posted 5000 ms after start and removed by tryStart and onPause.
	 */
	Runnable timeout = new Runnable() {

		@Override
		public void run() {
		}

	};

	/**
	 * Reference taken through WearLoader2.getInstance in starter; each such reference must be
	 * released with exactly one close.
	 */
	WearLoader2 wearLoader = null;

	/**
	 * Both Main and Buy are launched with REQUEST_CODE_MAIN, so the return from either one ends
	 * this activity once something has really started.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_MAIN:
				synchronized (sync) {
					if (reallyStarted) {

						finish();
						// Passing 0 for both animations makes the finish happen without a
						// transition.
						overridePendingTransition(0, 0);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The WatchViewStub inflates a round or rectangular layout asynchronously; the presence of
	 * text_round is how roundness is detected.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		setContentView(R.layout.activity_main);

		final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

			@Override
			public void onLayoutInflated(final WatchViewStub stub) {
				round = stub.findViewById(R.id.text_round) != null;
				synchronized (doneSync) {
					roundSet = true;
					// Passes true for fadeOut. Whichever of this call and the one in starter2 runs
					// second is the call that launches Main.
					tryStart(true);
				}
			}

		});

		setProgressBarIndeterminateVisibility(true);
		getWindow().setWindowAnimations(R.style.fade_in);

	}

	/**
	 * The cleanup here and the tail of starter2 both check cleanedPreferences under the same lock,
	 * so removeAll and the closes run only if starter2 has not already released everything.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		synchronized (cleanedPreferences) {
			if (!cleanedPreferences.get()) {
				if (remotePreferences != null) {
					// Drops the requested keys before closing, using the same callback that
					// received them.
					remotePreferences.removeAll(PREFS_KEYS, callback);
					remotePreferences.close();
				}
				if (wearLoader != null) {
					wearLoader.close();
				}
				remotePreferences = null;
				wearLoader = null;
				cleanedPreferences.set(true);
			}
		}

		synchronized (sync) {
			started = false;

			// Cancels only tasks that have not finished; cancel(true) may interrupt a task that is
			// blocked waiting.
			if (starter != null && starter.getStatus() != AsyncTask.Status.FINISHED) {
				starter.cancel(true);
			}

			if (starter2 != null && starter2.getStatus() != AsyncTask.Status.FINISHED) {
				starter2.cancel(true);
			}
		}

		handler.removeCallbacks(timeout);
	}

	/**
	 * Starts the tasks only when the activity is not already marked started. The flag is read
	 * under sync, but start is called outside the lock.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		boolean shouldStart = false;
		synchronized (sync) {
			if (!started) {
				shouldStart = true;
			}
		}
		if (shouldStart) {
			start();
		}
	}

	/**
	 * Forwards the original action and, when present, the location id and notification extras to
	 * Main, then adds the round flag. fadeOut is not read here.
	 */
	void realStart(final boolean fadeOut) {
		final Intent oldIntent = getIntent();
		final Intent intent;
		if (oldIntent != null) {
			intent = new Intent(oldIntent.getAction(), null, this, Main.class);
			if (oldIntent.hasExtra(KEY_LOCATION_ID)) {
				intent.putExtra(KEY_LOCATION_ID, oldIntent.getStringExtra(KEY_LOCATION_ID));
			}
			if (oldIntent.hasExtra(KEY_NOTIFICATION)) {
				intent.putExtra(KEY_NOTIFICATION, oldIntent.getBooleanExtra(KEY_NOTIFICATION, false));
			}
		} else {
			intent = new Intent(this, Main.class);
		}
		intent.putExtra("round", round);
		startActivityForResult(intent, REQUEST_CODE_MAIN);
		overridePendingTransition(0, 0);
	}

	/**
	 * Only starter is executed here. starter2 is prepared but runs only when the IAP boolean comes
	 * back through the callback.
	 */
	private void start() {
		synchronized (sync) {
			started = true;
		}
		synchronized (cleanedPreferences) {
			cleanedPreferences.set(false);
		}
		starter = new ParallelAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {

				// Acquires the shared loader, which may connect to the Wearable API. This call can
				// block, so it has to stay on the background thread.
				wearLoader = WearLoader2.getInstance(Main2.this);
				try {
					// Blocks until the connected nodes are known. It throws
					// NoConnectionAvailableException2 when there is no connection or no node.
					wearLoader.getCopyrights();
				} catch (final WearLoader2.NoConnectionAvailableException2 e) {
					Log.w(TAG, "no wear connection available");
					waitForCopyrights = false;
				}

				final SharedPreferences preferences = WearUtil.getPreferences(Main2.this);

				remotePreferences = new RemotePreferences(Main2.this, preferences);

				callback = new RemotePreferences.Callback() {

					@Override
					public void get(final String key, final float value) {
					}

					@Override
					public void get(final String key, final int value) {
					}

					@Override
					public void get(final String key, final long value) {
					}

					// Only the IAP flag triggers anything; the other typed values arrive without a
					// handler here.
					@Override
					public void get(final String key, final boolean value) {
						if (key.equals(PREFERENCES_IAP_WEAR)) {
							// Starts starter2 unless it has already been started.
							if (starter2 != null && starter2.getStatus() == AsyncTask.Status.PENDING) {
								starter2.executeParallel();
							}
						}
					}

				};
				// Requests every key in PREFS_KEYS with its matching default; replies arrive
				// through callback.
				remotePreferences.getAll(PREFS_KEYS, PREFS_DEFAULTS, callback);
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
			}
		};

		starter2 = new ParallelAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {
				final SharedPreferences preferences = WearUtil.getPreferences(Main2.this);
				boolean showIAP;
				// A missing key counts as not purchased, so the Buy screen is shown by default.
				showIAP = !preferences.getBoolean(PREFERENCES_IAP_WEAR, false);
				if (showIAP) {
					final Intent intent = new Intent(Main2.this, Buy.class);
					// Set without the sync lock, unlike in tryStart. It lets onActivityResult
					// finish this activity when Buy returns.
					reallyStarted = true;
					startActivityForResult(intent, REQUEST_CODE_MAIN);
				} else {
					if (waitForCopyrights) {
						WearService2.waitForCopyrights();
					}
					if (isCancelled()) {
						return null;
					}

					// Passes false for fadeOut. Whichever of this call and the inflation listener
					// runs second launches Main.
					synchronized (doneSync) {
						loaded = true;
						tryStart(false);
					}

					// Releases the loader and remote preferences here unless onPause already did
					// it.
					synchronized (cleanedPreferences) {
						if (!cleanedPreferences.get()) {
							remotePreferences.close();
							wearLoader.close();
							remotePreferences = null;
							wearLoader = null;
							cleanedPreferences.set(true);
						}
					}
				}
				return null;
			}
		};

		starter.executeParallel();

		// The delay is in milliseconds, so the timeout is posted five seconds after start.
		handler.postDelayed(timeout, 5000);

	}

	/**
	 * Resetting both flags inside the lock means a repeated call cannot launch Main a second time.
	 * The pending timeout is removed because the launch has now happened.
	 */
	void tryStart(final boolean fadeOut) {
		synchronized (doneSync) {
			if (roundSet && loaded) {
				handler.removeCallbacks(timeout);
				roundSet = false;
				loaded = false;
				synchronized (sync) {
					reallyStarted = true;
				}
				realStart(fadeOut);
			}
		}
	}
}
