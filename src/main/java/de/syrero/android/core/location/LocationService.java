/*
 * Runs a background Android service that gets one device location fix, first from Google Play
 * Services' fused provider and, if that fails or yields nothing, from the platform
 * LocationManager's passive, network and GPS providers. A fetch thread prepares a Looper,
 * registers a listener and blocks in Looper.loop until either the listener reaches an accuracy
 * threshold or a companion timeout thread fires. Whichever comes first quits the looper, and a
 * shared AtomicBoolean makes sure it is quit only once. Start ids are queued under a shared lock
 * and released in arrival order through stopByStartId.
 */
package de.syrero.android.core.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.syrero.android.core.CoreConstants;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.util.FlaggedInt;
import de.syrero.android.core.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
@Deprecated
public class LocationService extends Service implements CoreConstants {
	private LocationManager locationManager;

	/**
	 * Guards startIds and fetchThread, and serialises starting and interrupting timeout threads;
	 * the same object is handed to the fetch thread and to ProviderRunnable.
	 */
	private Object lock = new Object();

	private LocationFetchThread fetchThread = null;

	/**
	 * Pending start ids in arrival order; a flagged entry has already asked to stop but is waiting
	 * behind an earlier id.
	 */
	private List<FlaggedInt> startIds = new ArrayList<FlaggedInt>(1);

	/**
	 * Stops ids strictly in arrival order. If the id is at the head, it is removed and stopped,
	 * then any flagged ids directly behind it are stopped too. Otherwise it is only flagged and
	 * false is returned. Example: ids 1, 2, 3 are queued and 3 finishes first, so it is flagged.
	 * When 2 finishes it is flagged as well. When 1 finishes, all three are stopped in order.
	 * Re-entering lock from callers that already hold it works because Java monitors are
	 * reentrant.
	 */
	boolean stopByStartId(final int startId) {
		synchronized (lock) {
			final int pos = startIds.indexOf(new FlaggedInt(startId));
			if (pos == 0) {
				startIds.remove(pos);
				boolean ret;
				try {
					ret = stopSelfResult(startId);
				} catch (final NullPointerException e) {
					ret = false;
					Log.w("SyreroCore", "stopSelfResult null");
				}
				// The drain stops at the first unflagged entry, because that id is still in use.
				while (startIds.size() > 0) {
					final FlaggedInt v = startIds.get(0);
					if (!v.isFlag())
						break;
					startIds.remove(0);
					try {
						stopSelfResult(v.getValue());
					} catch (final NullPointerException e) {
						Log.w("SyreroCore", "stopSelfResult null");
					}
				}
				return ret;
			} else
				startIds.get(pos).setFlag();
			return false;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		// Interrupting the fetch thread also interrupts its timeout thread (see
		// LocationFetchThread.interrupt), which quits the looper and ends the fetch early.
		super.onDestroy();
		synchronized (lock) {
			if (fetchThread != null && fetchThread.isAlive())
				fetchThread.interrupt();
		}
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		synchronized (lock) {
			startIds.add(new FlaggedInt(startId));

			stopByStartId(startId);
		}
	}

	/**
	 * Bounds the fused-provider wait: it sleeps 225 s when a long timeout is requested, otherwise
	 * 45 s. An interrupt cuts the sleep short but still releases and quits.
	 */
	private class TimeoutThread extends Thread {
		private GoogleLocationListener listener;
		private Looper looper;
		private boolean useLongTimeout;
		private AtomicBoolean done;

		public TimeoutThread(GoogleLocationListener listener, Looper looper,
				boolean useLongTimeout, AtomicBoolean done) {
			this.listener = listener;
			this.looper = looper;
			this.useLongTimeout = useLongTimeout;
			this.done = done;
		}

		@Override
		public void run() {
			long timeout = useLongTimeout ? 225000 : 45000;

			try {
				sleep(timeout);
			} catch (InterruptedException e) {
			}

			// Updates are removed before the looper quits so no further callbacks arrive on a
			// looper that has stopped.
			listener.release();

			// The listener may reach its accuracy threshold at the same moment; the done flag
			// ensures only one side quits the looper.
			synchronized (done) {
				if (!done.get()) {
					try {
						looper.quit();
					} catch (Throwable e) {
					}
					done.set(true);
				}
			}
		}
	}

	/**
	 * Receives fused-provider fixes and keeps the most accurate one. It finishes the caller's
	 * looper once a fix is within 125 m.
	 */
	static class GoogleLocationListener implements
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
			com.google.android.gms.location.LocationListener {
		private double[] location;

		private Context context;

		private boolean automatic;

		private long time = -1;

		/**
		 * Smaller is better; Float.MAX_VALUE makes the first fix always accepted.
		 */
		private float bestAccuracy = Float.MAX_VALUE;

		private float speed = 0;

		private AtomicBoolean done;

		private int intervalMs = -1;

		private Looper looper;

		GoogleApiClient client = null;

		boolean requesting = false;

		boolean failed = false;

		boolean finished = false;

		public GoogleLocationListener(Context context, GoogleApiClient client,
				boolean automatic, int intervalMs, AtomicBoolean done,
				Looper looper) {
			this.client = client;
			this.context = context;
			this.automatic = automatic;
			this.intervalMs = intervalMs;
			this.done = done;
			this.looper = looper;

			// An already connected client can be used at once. Otherwise a new client is built and
			// connected, and updates start from onConnected.
			if (client != null && client.isConnected()) {
				requestUpdates();
			} else {
				this.client = new GoogleApiClient.Builder(context)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).build();
				this.client.connect();
			}
		}

		private void requestUpdates() {
			LocationRequest request = LocationRequest.create();
			request.setInterval(intervalMs);
			// Updates may arrive as often as every 500 ms even though the requested interval is
			// longer.
			request.setFastestInterval(500);
			request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						client, request, this);
				requesting = true;
			} catch (IllegalStateException e) {
				Crashlytics.logException(e);

				failed = true;
			}
		}

		public double[] getLocation() {
			return location;
		}

		public long getTime() {
			return time;
		}

		public boolean hasFailed() {
			return failed;
		}

		public float getAccuracy() {
			return bestAccuracy;
		}

		public float getSpeed() {
			return speed;
		}

		/**
		 * Idempotent through finished, so the timeout thread, onLocationChanged and the fetch
		 * thread's finally block can all call it. Updates are removed only if the request had
		 * succeeded.
		 */
		public void release() {
			synchronized (this) {
				if (!finished) {
					if (requesting) {
						try {
							LocationServices.FusedLocationApi
									.removeLocationUpdates(client, this);
							requesting = false;
						} catch (IllegalStateException e) {
						}
					}
					try {
						client.disconnect();
					} catch (Throwable t) {
						Crashlytics.logException(t);
						Log.w("SyreroCore", t);
					}
					finished = true;
				}
			}
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			requestUpdates();
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			failed = true;
		}

		@Override
		public void onConnectionSuspended(int cause) {
			failed = true;
		}

		@Override
		public void onLocationChanged(final Location loc) {
			// Only a strictly more accurate fix replaces the stored one. The array is stored as
			// longitude then latitude. Example: fixes of 300 m, 200 m and 90 m are each stored in
			// turn; a 250 m fix arriving after the 200 m one is ignored.
			if (loc.getAccuracy() < bestAccuracy) {
				bestAccuracy = loc.getAccuracy();
				speed = loc.getSpeed();

				location = new double[] { loc.getLongitude(), loc.getLatitude() };
				time = loc.getTime();

				if (automatic && LocationHelper.isValidLocation(location)) {
					LocationHelper.automaticLocationChanged(context, location, loc.getTime(),
							loc.getAccuracy(), loc.getSpeed());
				}
			}
			// This checks the best accuracy so far, not the current fix, so any callback after the
			// threshold is reached also ends the wait. In the example above, the 90 m fix triggers
			// it.
			if (bestAccuracy <= 125.0F) {
				release();

				synchronized (done) {
					if (!done.get()) {
						try {
							looper.quit();
						} catch (Throwable e) {
						}
						done.set(true);
					}
				}
			}
		}

	}

	/**
	 * Platform-provider counterpart of GoogleLocationListener with a 500 m threshold. When gpsOnly
	 * is set, only a fix from the GPS provider can end the wait.
	 */
	class PassiveLocationListener implements android.location.LocationListener {
		private double[] location;

		private Context context;

		private boolean automatic;

		private boolean gpsOnly;

		private long time = -1;

		private float accuracy = Float.MAX_VALUE;

		private float speed = 0;

		private AtomicBoolean done;

		private Looper looper;

		public PassiveLocationListener(Context context, boolean gpsOnly,
				boolean automatic, AtomicBoolean done) {
			this.context = context;
			this.gpsOnly = gpsOnly;
			this.automatic = automatic;
			this.done = done;
		}

		public void setLooper(Looper looper) {
			this.looper = looper;
		}

		public double[] getLocation() {
			return location;
		}

		public long getTime() {
			return time;
		}

		public void onProviderDisabled(final String provider) {
		}

		public void onProviderEnabled(final String provider) {
		}

		public float getAccuracy() {
			return accuracy;
		}

		public float getSpeed() {
			return speed;
		}

		public void onLocationChanged(final Location loc) {
			synchronized (this) {
				if (loc.getAccuracy() < accuracy) {
					accuracy = loc.getAccuracy();
					speed = loc.getSpeed();

					location = new double[] { loc.getLongitude(),
							loc.getLatitude() };
					time = loc.getTime();

					if (automatic && location != null
							&& LocationHelper.isValidLocation(location)) {
						LocationHelper.automaticLocationChanged(context, location,
								loc.getTime(), loc.getAccuracy(),
								loc.getSpeed());
					}
				}

				// Example: with gpsOnly true, a 50 m network fix is stored but does not stop the
				// listener; a later GPS fix ends it even if that fix is itself less accurate,
				// because accuracy here holds the best value seen so far.
				if (accuracy <= 500
						&& (loc.getProvider().equals(LocationManager.GPS_PROVIDER) || !gpsOnly)) {
					locationManager.removeUpdates(this);
					// The looper is set only when a provider was registered; without it there is
					// nothing to quit.
					if (looper != null) {
						synchronized (done) {
							if (!done.get()) {
								try {
									looper.quit();
								} catch (Throwable e) {
								}
								done.set(true);
							}
						}
					}
					return;
				}
			}
		}

		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
		}

	}

	/**
	 * Fallback fetch on the platform providers. It runs on its own thread, or inline when the
	 * calling thread has no Looper yet. Results are read through the getters after done becomes
	 * true.
	 */
	class ProviderRunnable implements Runnable {
		double[] location = null;
		long time = 0;
		float accuracy = Float.MAX_VALUE;
		float speed = 0;
		boolean automatic;
		boolean useLongTimeout;
		long interval;
		Object lock;
		AtomicBoolean done;

		public ProviderRunnable(boolean automatic, boolean useLongTimeout,
				long interval, Object lock, AtomicBoolean done) {
			this.automatic = automatic;
			this.useLongTimeout = useLongTimeout;
			this.interval = interval;
			this.lock = lock;
			this.done = done;
		}

		public double[] getLocation() {
			return location;
		}

		public long getTime() {
			return time;
		}

		public float getAccuracy() {
			return accuracy;
		}

		public float getSpeed() {
			return speed;
		}

		@Override
		public void run() {
			boolean gpsEnabled = LocationHelper.isProviderEnabled(locationManager,
					LocationManager.GPS_PROVIDER);

			// Looper.prepare may run only once per thread, so this flag makes only the first
			// enabled provider prepare it.
			boolean isListening = false;

			AtomicBoolean pdone = new AtomicBoolean(false);

			PassiveLocationListener pListener = new PassiveLocationListener(
					LocationService.this, gpsEnabled, automatic, pdone);
			if (LocationHelper.isProviderEnabled(locationManager,
					LocationManager.PASSIVE_PROVIDER)) {
				Looper.prepare();
				pListener.setLooper(Looper.myLooper());

				// 125 is the minimum distance in metres between updates, and interval is the
				// minimum time in milliseconds.
				locationManager.requestLocationUpdates(
						LocationManager.PASSIVE_PROVIDER, interval, 125,
						pListener);
				isListening = true;
			}
			if (LocationHelper.isProviderEnabled(locationManager,
					LocationManager.NETWORK_PROVIDER)) {
				if (!isListening) {
					Looper.prepare();
					pListener.setLooper(Looper.myLooper());
				}

				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, interval, 125,
						pListener);
				isListening = true;
			}
			if (gpsEnabled) {
				if (!isListening) {
					Looper.prepare();
					pListener.setLooper(Looper.myLooper());
				}

				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, interval, 125, pListener);
				isListening = true;
			}

			// With no provider enabled nothing is registered, so the results keep their defaults
			// (null location, Float.MAX_VALUE accuracy) and only done is signalled.
			if (isListening) {
				Thread timeoutThread;

				synchronized (lock) {
					timeoutThread = new ListenerTimeoutThread(pListener,
							Looper.myLooper(), useLongTimeout, gpsEnabled, automatic,
							pdone);
					timeoutThread.start();
				}

				// Blocks until the listener or ListenerTimeoutThread quits this looper.
				Looper.loop();

				locationManager.removeUpdates(pListener);

				synchronized (lock) {
					if (timeoutThread != null && timeoutThread.isAlive())
						timeoutThread.interrupt();
				}

				// Read after the loop has ended, so the listener no longer receives callbacks that
				// could change these values.
				location = pListener.getLocation();
				time = pListener.getTime();
				accuracy = pListener.getAccuracy();
				speed = pListener.getSpeed();

				synchronized (pdone) {
					if (!pdone.get()) {
						try {
							Looper.myLooper().quit();
						} catch (Throwable e) {
						}
						pdone.set(true);
					}
				}
			}

			// Signalled on every path so that a fetch thread waiting in done.wait always wakes.
			synchronized (done) {
				done.set(true);
				done.notifyAll();
			}
		}
	}

	/**
	 * Performs one fetch. It reads the last stored location and preferences, runs fetchLocation,
	 * then either publishes the new fix or records that no location was found. It releases the
	 * service's start ids at the end.
	 */
	private class LocationFetchThread extends Thread {
		double[] location;
		long time;
		float accuracy;
		float speed;

		LocationService service;

		private Thread timeoutThread;

		private Object lock;

		private ArrayList<Integer> startIds;

		private boolean interrupted;

		private SharedPreferences prefs;

		/**
		 * Tries the fused provider first with an 11250 ms interval and falls back to
		 * ProviderRunnable. The fallback runs when Play Services is unavailable, when the listener
		 * reported a failure, or when no fix arrived before the timeout.
		 */
		private void fetchLocation(boolean useLongTimeout, boolean automatic) {
			AtomicBoolean done = new AtomicBoolean(false);

			// use proposed location api (fused) if available
			boolean googleFail = true;
			// a looper can be prepared only once per thread
			boolean looperPrepared = false;
			if (DeviceInfo.isPlayServicesAvailable(service)) {
				try {
					Looper.prepare();
					looperPrepared = true;

					GoogleLocationListener gListener;
					gListener = new GoogleLocationListener(service, null,
							automatic, 11250, done, Looper.myLooper());

					try {
						synchronized (lock) {
							timeoutThread = service.new TimeoutThread(gListener,
									Looper.myLooper(), useLongTimeout, done);
							timeoutThread.start();
						}

						// Returns only after the listener or TimeoutThread has quit this thread's
						// looper.
						Looper.loop();
					} finally {
						// Called in finally so updates are removed and the client disconnected
						// even if the loop throws.
						gListener.release();

						synchronized (lock) {
							if (timeoutThread != null
									&& timeoutThread.isAlive())
								timeoutThread.interrupt();
						}
					}

					location = gListener.getLocation();
					time = gListener.getTime();

					// A NoSuchMethodError from the Play Services library is caught below and
					// leaves googleFail true, so the platform providers are still tried.
					googleFail = gListener.hasFailed() || location == null;

					accuracy = gListener.getAccuracy();
					speed = gListener.getSpeed();

					synchronized (done) {
						if (!done.get()) {
							try {
								Looper.myLooper().quit();
							} catch (Throwable e) {
							}
							done.set(true);
						}
					}
				} catch (NoSuchMethodError e) {
					Log.w("SyreroCore",
							"ignoring new GooglePlayServicesLocationListener "
									+ e.getMessage());
				}
			}

			if (googleFail) {
				// use location manager
				done = new AtomicBoolean(false);

				ProviderRunnable myRunnable = service.new ProviderRunnable(automatic,
						useLongTimeout, 11250,
						lock, done);

				// This thread already prepared a looper for the fused attempt and cannot prepare
				// another. In that case ProviderRunnable runs on a new thread and this thread
				// waits for its done signal.
				if (looperPrepared) {
					new Thread(myRunnable, "LocationServiceThread2").start();

					synchronized (done) {
						if (!done.get()) {
							try {
								done.wait();
							} catch (final InterruptedException ie) {
							}
						}
					}
				} else {
					myRunnable.run();
				}

				location = myRunnable.getLocation();
				time = myRunnable.getTime();
				accuracy = myRunnable.getAccuracy();
				speed = myRunnable.getSpeed();
			}
		}

		/**
		 * Besides the normal interrupt, it records the request and interrupts the timeout thread.
		 * The timeout thread then quits the looper, so a thread blocked in Looper.loop returns
		 * early.
		 */
		@Override
		public void interrupt() {
			super.interrupt();

			interrupted = true;

			synchronized (lock) {
				if (timeoutThread != null && timeoutThread.isAlive())
					timeoutThread.interrupt();
			}
		}

		/**
		 * Also reports the recorded flag, because a blocked looper wait does not see the thread's
		 * interrupt status.
		 */
		@Override
		public boolean isInterrupted() {
			return interrupted || super.isInterrupted();
		}

		@Override
		public void run() {
			try {
				// Without fine-location permission or the accepted privacy policy, the fetch is
				// skipped; the finally block still releases the start ids.
				if (!PermissionUtil.hasPermission(service,
						"android.permission.ACCESS_FINE_LOCATION"))
					return;

				prefs = LocationHelper.getPreferences(service, null);

				if (!prefs.getBoolean("privacyPolicy", false))
					return;

				// States 3 and 4 select automatic mode, in which each improved fix is also
				// reported through LocationHelper.automaticLocationChanged.
				int type = prefs.getInt("locationServiceState", 0);

				double[] lastUpdate = LocationHelper.getLastLocation(service, null);
				location[0] = lastUpdate[0];
				location[1] = lastUpdate[1];

				time = prefs.getLong("xytime_actual", -1);

				double[] oldLocation = new double[] { location[0], location[1] };

				try {
					// The long timeout (225 s) is used when there is no valid stored location to
					// fall back on.
					fetchLocation(!LocationHelper.isValidLocation(location), type == 3
							|| type == 4);

					boolean updatedLocation = true;
					// An invalid new result is replaced by the previously stored coordinates, and
					// updatedLocation stays false so they are not reported again.
					if (!LocationHelper.isValidLocation(location)) {
						updatedLocation = false;
						location = new double[2];
						location[0] = oldLocation[0];
						location[1] = oldLocation[1];
					}

					if (!LocationHelper.isValidLocation(location)) {
						SharedPreferences.Editor editor = prefs.edit();
						// Toggles the counter between 0 and 1: a stored 0 becomes 1, and any other
						// value becomes 0.
						editor.putInt(
								"nolocation_actual",
								prefs.getInt("nolocation_actual", 0) == 0 ? 1
										: 0);
						editor.apply();
					} else if (updatedLocation) {
						LocationHelper.automaticLocationChanged(service, location, time,
								accuracy, speed);
					}
				} catch (Exception e) {
					Log.w("SyreroCore", e);
					Crashlytics.logException(e);
				}
			} finally {
				// Runs on every exit path, clearing the service's reference and offering each
				// recorded start id to stopByStartId.
				synchronized (service.lock) {
					service.fetchThread = null;

					for (int i : startIds) {
						service.stopByStartId(i);
					}
				}
			}
		}
	}

	/**
	 * Bounds the platform-provider wait, using the timeouts described in run. It then unregisters
	 * the listener and quits the looper unless the listener already did.
	 */
	private class ListenerTimeoutThread extends Thread {
		private android.location.LocationListener listener;
		private Looper looper;
		private boolean useLongTimeout;
		private boolean gpsEnabled;
		private boolean automatic;
		private AtomicBoolean done;

		public ListenerTimeoutThread(android.location.LocationListener listener, Looper looper,
				boolean useLongTimeout, boolean gpsEnabled,
				boolean automatic, AtomicBoolean done) {
			this.listener = listener;
			this.looper = looper;
			this.useLongTimeout = useLongTimeout;
			this.gpsEnabled = gpsEnabled;
			this.automatic = automatic;
			this.done = done;
		}

		@Override
		public void run() {
			// Waits 225 s for the long case, 45 s when GPS is enabled or in automatic mode,
			// otherwise 10 s.
			long timeout = useLongTimeout ? 225000 : gpsEnabled
					|| automatic ? 45000 : 10000;

			try {
				sleep(timeout);
			} catch (InterruptedException e) {
			}

			locationManager.removeUpdates(listener);

			synchronized (done) {
				if (!done.get()) {
					try {
						looper.quit();
					} catch (Throwable e) {
					}
					done.set(true);
				}
			}
		}
	}
}
