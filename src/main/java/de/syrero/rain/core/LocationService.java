/*
 * Runs as a background Android service that gets one location fix per batch of start requests and
 * stores it. onStart records every startId, then either attaches it to the running LocationThread,
 * stops that thread when the intent's "start" extra is false, or starts a new thread. The thread
 * first tries the fused provider from Play services on its own looper, with QuitTimerThread ending
 * the loop after a timeout. If that yields nothing, it falls back to the platform providers
 * through ProviderLocationRunnable and ListenerTimeoutThread. Listeners quit their looper early
 * once accuracy is good enough, and an AtomicBoolean per loop lets only one party quit it. When
 * the thread ends, it calls stopRequest for each id it took, and stopRequest releases ids in
 * arrival order.
 */
package de.syrero.rain.core;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crash.FirebaseCrash;

import de.syrero.rain.core.util.AlarmCompat;
import de.syrero.rain.core.util.LocationHelper;
import de.syrero.rain.core.util.PermissionUtil;
import de.syrero.rain.core.util.StartRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationService extends Service implements GeofenceHandler
{
	private LocationManager locationManager;

	/**
	 * Held only when the screen was off at creation; it stays null otherwise or when acquiring it
	 * threw.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Guards thread and startRequests, which onStart, stopRequest and the end of
	 * LocationThread.run all touch.
	 */
	private Object lock = new Object();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		if (!powerManager.isScreenOn())
		{
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
			try
			{
				wakeLock.acquire();
				// With reference counting off, the single release in onDestroy frees the lock
				// however it was acquired.
				wakeLock.setReferenceCounted(false);
			}
			catch (SecurityException ex)
			{
				Log.w("RainAlarm", ex);
				wakeLock = null;
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		synchronized (lock)
		{
			if (thread != null && thread.isAlive())
			{
				// LocationThread.interrupt also interrupts its Play timeout thread, whose sleep
				// then ends and quits the looper early.
				thread.interrupt();
			}
		}

		if (wakeLock != null)
		{
			try
			{
				wakeLock.release();
			}
			catch (SecurityException ex)
			{

			}
		}
	}

	private LocationThread thread = null;

	/**
	 * Start ids in the order they arrived; an entry stopped out of order stays in place, marked
	 * finished, until the ones before it are stopped.
	 */
	private List<StartRequest> startRequests = new ArrayList<StartRequest>(1);

	@Override
	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, final int startId)
	{
		synchronized (lock)
		{
			// Recorded before anything else so every path, including the null intent, can hand the
			// id to stopRequest.
			startRequests.add(new StartRequest(startId));

			if (intent == null)
			{
				stopRequest(startId);
				return;
			}

			// "start" defaults to true, so an intent without extras asks for a fetch.
			boolean start = intent.getBooleanExtra("start", true);
			int mode = intent.getIntExtra("repeating", 0);

			if (start && thread != null && thread.isAlive())
			{
				// A fetch is already running, so this id is released when that fetch finishes
				// instead of starting a second one.
				thread.addStartId(startId);
			}
			else if (!start)
			{
				if (thread != null && thread.isAlive())
				{
					// The thread still completes run and releases its own ids; only this request's
					// id is stopped here.
					thread.stopRunning();
				}
				stopRequest(startId);
			}
			else
			{
				thread = new LocationThread(startId, mode);
				thread.start();
			}
		}
	}

	/**
	 * Stops the service for startId only if it is the oldest recorded request; otherwise marks it
	 * finished and returns false. After stopping the head, it drains any following entries that
	 * are already finished. Example: requests [5, 6, 7]; stopRequest(6) marks 6 and returns false;
	 * stopRequest(5) removes and stops 5, then removes and stops 6, and halts at 7. The id must
	 * have been recorded by onStart. The result is stopSelfResult for the head id, or false when
	 * it threw NullPointerException.
	 */
	boolean stopRequest(int startId)
	{
		synchronized (lock)
		{
			int i;
			if ((i = startRequests.indexOf(new StartRequest(startId))) == 0)
			{
				boolean result;

				startRequests.remove(i);

				try
				{
					result = stopSelfResult(startId);
				}
				catch (NullPointerException ex)
				{
					Log.w("RainAlarm", "stopSelfResult null");

					result = false;
				}

				// stopSelfResult only stops the service for the most recent id, so ids are
				// released strictly in arrival order.
				while (startRequests.size() > 0)
				{
					StartRequest sr = startRequests.get(0);
					if (sr.isFinished())
					{
						startRequests.remove(0);
						try
						{
							stopSelfResult(sr.getStartId());
						}
						catch (NullPointerException ex)
						{
							Log.w("RainAlarm", "stopSelfResult null");
						}
					}
					else
					{
						break;
					}
				}

				return result;
			}
			else
			{
				startRequests.get(i).markFinished();
				return false;
			}
		}
	}

	/**
	 * Fetches one fix and saves it. position, fixTime, accuracy and speed hold the current best
	 * and are seeded in run from the stored location before fetching.
	 */
	private class LocationThread extends Thread
	{
		private Thread worker;

		double[] position = {360, 360};
		long fixTime = -1;
		float accuracy = Float.MAX_VALUE;
		float speed = 0.0f;

		private SharedPreferences prefs;

		/**
		 * Every start id this thread serves; onStart appends under the service lock, and run
		 * iterates under that same lock.
		 */
		private ArrayList<Integer> startIds = new ArrayList<Integer>(1);

		/**
		 * Kept apart from the thread's own flag, which is cleared when an InterruptedException is
		 * caught, so isInterrupted stays true afterwards.
		 */
		private boolean interrupted = false;

		private boolean running = true;

		/**
		 * Guards worker between fetchLocation and interrupt(); it is also handed to
		 * ProviderLocationRunnable for its timer start.
		 */
		private Object lock = new Object();

		private int mode;

		public LocationThread(int startId, int mode)
		{
			super("LocationServiceThread");

			startIds.add(startId);

			this.mode = mode;
		}

		/**
		 * gps selects the long timeouts; wakeup makes the listeners save each improved fix at
		 * once. Play services is tried first. The platform fallback runs when Play is missing,
		 * throws NoSuchMethodError, reports failure or gives no position. Results land in the
		 * thread's fields.
		 */
		private void fetchLocation(boolean gps, boolean wakeup)
		{
			boolean failed = true;

			// once this thread has a looper, the fallback has to run on a thread of its own
			boolean looperPrepared = false;

			AtomicBoolean done = new AtomicBoolean(false);

			if (AlarmCompat.hasPlayServices(LocationService.this))
			{
				try
				{
					// Looper.prepare throws if called twice on one thread.
					Looper.prepare();

					looperPrepared = true;

					PlayLocationListener locationListener;

					// With a null client, the listener builds and connects its own; updates are
					// requested every 11250 ms.
					locationListener = new PlayLocationListener(LocationService.this, null, wakeup, 11250, done, Looper.myLooper());

					synchronized (lock)
					{
						// Published under lock so a concurrent interrupt() can reach the timer.
						worker = new QuitTimerThread(locationListener, Looper.myLooper(), gps, done);
						worker.start();
					}

					// Blocks until the listener gets a good fix, the timer expires, or an
					// interrupt cuts the timer short; each of these quits this looper.
					Looper.loop();

					locationListener.stopUpdates();

					synchronized (lock)
					{
						if (worker != null && worker.isAlive())
						{
							worker.interrupt();
						}
					}

					position = locationListener.getPosition();
					fixTime = locationListener.getFixTime();

					// failed is set by a failed or suspended connection or by a rejected update
					// request; a null position means no fix arrived in time.
					if (locationListener.hasFailed() || position == null)
					{
						failed = true;
					}
					else
					{
						failed = false;
					}
					accuracy = locationListener.getBestAccuracy();
					speed = locationListener.getSpeed();

					// Normally whoever quit the loop already set done; the guard keeps quit to at
					// most once per loop.
					synchronized (done)
					{
						if (!done.get())
						{
							try
							{
								Looper.myLooper().quit();
							}
							catch (Throwable ex)
							{
								// don't care
							}
							done.set(true);
						}
					}
				}
				catch (NoSuchMethodError ex)
				{
					Log.w("RainAlarm", "ignoring new GooglePlayServicesLocationListener " + ex.getMessage());
				}
			}

			if (failed)
			{
				// A fresh flag, because the Play loop's flag is already set.
				AtomicBoolean done2 = new AtomicBoolean(false);
				ProviderLocationRunnable runnable = new ProviderLocationRunnable(wakeup, gps, 11250, lock, done2);

				if (looperPrepared)
				{
					new Thread(runnable, "LocationServiceThread2").start();

					// Checking done2 under its monitor before waiting ensures a notifyAll sent
					// before this point is not missed. An interrupt ends the wait, and whatever
					// the runnable has stored so far is read.
					synchronized (done2)
					{
						if (!done2.get())
						{
							try
							{
								done2.wait();
							}
							catch (InterruptedException ex)
							{
								// ignore
							}
						}
					}
				}
				else
				{
					runnable.run();
				}

				// Fallback values replace the Play ones even when the fallback also found no
				// position.
				position = runnable.getPosition();
				fixTime = runnable.getFixTime();
				accuracy = runnable.getBestAccuracy();
				speed = runnable.getSpeed();
			}
		}

		/**
		 * Interrupts the thread and its Play timer so the current fetch ends early.
		 */
		public void stopRunning()
		{
			running = false;
			interrupt();
		}

		public void addStartId(int startId)
		{
			startIds.add(startId);
		}

		@Override
		public void interrupt()
		{
			super.interrupt();
			interrupted = true;
			synchronized (lock)
			{
				if (worker != null && worker.isAlive())
				{
					worker.interrupt();
				}
			}
		}

		@Override
		public boolean isInterrupted()
		{
			return interrupted || super.isInterrupted();
		}

		/**
		 * Fetches only with fine-location permission and the "privacyPolicy" preference set;
		 * otherwise it goes straight to releasing its start ids.
		 */
		@Override
		public void run()
		{
			if (PermissionUtil.hasPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				prefs = LocationHelper.getPreferences(LocationService.this, null);
				if (prefs.getBoolean("privacyPolicy", false))
				{
					int mode = prefs.getInt("locationServiceState", 0);

					double[] lkpos = LocationHelper.getLocation(LocationService.this, null);

					position[0] = lkpos[0];
					position[1] = lkpos[1];

					fixTime = prefs.getLong("xytime_actual", -1L);

					double[] lkpos2 = {position[0], position[1]};

					// States 3 and 4 make the fetch save every improved fix as it arrives.
					boolean passive = mode == 3 || mode == 4;

					try
					{

						// Without a valid stored location, the long 225-second timeouts apply.
						fetchLocation(!LocationHelper.isValid(position), passive);

						boolean valid = true;
						// A failed fetch restores the previously stored position, but valid stays
						// false so it is not saved again.
						if (!LocationHelper.isValid(position))
						{
							valid = false;
							position = new double[]{lkpos2[0], lkpos2[1]};
						}

						if (!LocationHelper.isValid(position))
						{
							SharedPreferences.Editor editor = prefs.edit();
							// Toggles the counter: 0 becomes 1, and any nonzero value becomes 0.
							editor.putInt("nolocation_actual", prefs.getInt("nolocation_actual", 0) != 0 ? 0 : 1);
							editor.apply();
						}
						else if (valid)
						{
							LocationHelper.saveLocation(LocationService.this, position, fixTime, accuracy, speed);
						}
					}
					catch (Exception ex)
					{
						Log.w("RainAlarm", ex);
					}
				}
			}

			// Ends every start request this thread absorbed, so the service can stop.
			synchronized (LocationService.this.lock)
			{
				// Because this block holds the service lock, an id that onStart adds is either
				// already in startIds or goes to a new thread once thread is cleared.
				if (thread == this)
				{
					thread = null;
				}
				for (int id : startIds)
				{
					stopRequest(id);
				}
			}
		}
	}

	/**
	 * Receives fused location updates, keeping the most accurate fix seen. When it stops, it
	 * disconnects the client and quits the looper once accuracy reaches 125 m or better.
	 */
	static class PlayLocationListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener
	{
		private Context context;

		private double[] position;
		private long fixTime = -1;
		private float bestAccuracy = Float.MAX_VALUE;
		private float speed = 0.0f;

		private int intervalMs = -1;

		/**
		 * When true, each improved valid fix is persisted immediately rather than only at the end.
		 */
		private boolean save;

		GoogleApiClient client = null;

		boolean failed = false;

		boolean stopped = false;

		private AtomicBoolean done;

		private Looper looper;

		public PlayLocationListener(Context context, GoogleApiClient client, boolean save, int intervalMs, AtomicBoolean done, Looper looper)
		{
			this.client = client;
			this.context = context;
			this.save = save;
			this.intervalMs = intervalMs;
			this.done = done;
			this.looper = looper;

			if (client != null && client.isConnected())
			{
				requestUpdates();
			}
			else
			{
				this.client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

				this.client.connect();
			}
		}

		private void requestUpdates()
		{
			// Balanced-power updates every intervalMs, but no faster than every 500 ms.
			LocationRequest request = LocationRequest.create();
			request.setInterval(intervalMs);
			request.setFastestInterval(500);
			request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

			try
			{
				LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
			}
			catch (IllegalStateException ex)
			{
				// The error is reported and failed is set, so fetchLocation falls back to the
				// platform providers.
				FirebaseCrash.report(ex);
				failed = true;
			}
		}

		public double[] getPosition()
		{
			return position;
		}

		public long getFixTime()
		{
			return fixTime;
		}

		public boolean hasFailed()
		{
			return failed;
		}

		public float getBestAccuracy()
		{
			return bestAccuracy;
		}

		public float getSpeed()
		{
			return speed;
		}

		/**
		 * Synchronized and guarded by stopped, because the listener, the timer thread and
		 * fetchLocation may each call it; only the first call acts.
		 */
		synchronized public void stopUpdates()
		{
			if (!stopped)
			{
				try
				{
					LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
				}
				catch (IllegalStateException ex)
				{

				}

				try
				{
					client.disconnect();
				}
				catch (Throwable ex)
				{
					Log.w("RainAlarm", ex);
				}
				stopped = true;
			}
		}

		@Override
		public void onConnected(Bundle connectionHint)
		{
			requestUpdates();
		}

		@Override
		public void onConnectionFailed(ConnectionResult result)
		{
			failed = true;
		}

		@Override
		public void onConnectionSuspended(int cause)
		{
			failed = true;
		}

		@Override
		public void onLocationChanged(Location loc)
		{
			// Only a strictly smaller accuracy replaces the fix; the position is stored as
			// longitude then latitude. Example: fixes of 300 m and then 80 m both replace it, and
			// the second ends the loop.
			if (loc.getAccuracy() < bestAccuracy)
			{
				bestAccuracy = loc.getAccuracy();
				speed = loc.getSpeed();
				position = new double[]{loc.getLongitude(), loc.getLatitude()};
				fixTime = loc.getTime();

				if (save && LocationHelper.isValid(position))
				{
					LocationHelper.saveLocation(context, position, loc.getTime(), loc.getAccuracy(), loc.getSpeed());
				}
			}

			// Checked even when this fix was not better, so a retained fix at 125 m or better also
			// ends the loop.
			if (bestAccuracy <= 125.0F)
			{
				stopUpdates();

				synchronized (done)
				{
					if (!done.get())
					{
						try
						{
							looper.quit();
						}
						catch (Throwable ex)
						{
							// don't care
						}
						done.set(true);
					}
				}
			}
		}
	}

	/**
	 * Bounds the Play loop: sleeps 225 s when longTimeout, else 45 s. An interrupt ends the sleep
	 * early, and either way it stops updates and quits the looper unless already done.
	 */
	private class QuitTimerThread extends Thread
	{
		private PlayLocationListener listener;

		private Looper looper;

		private boolean longTimeout;

		private AtomicBoolean done;

		public QuitTimerThread(PlayLocationListener listener, Looper looper, boolean longTimeout, AtomicBoolean done)
		{
			this.listener = listener;
			this.looper = looper;
			this.longTimeout = longTimeout;
			this.done = done;
		}

		@Override
		public void run()
		{
			long time = longTimeout ? 225000L : 45000L;

			try
			{
				sleep(time);
			}
			catch (InterruptedException ex)
			{
			}

			listener.stopUpdates();

			synchronized (done)
			{
				if (!done.get())
				{
					try
					{
						looper.quit();
					}
					catch (Throwable ex)
					{
						// don't care
					}
					done.set(true);
				}
			}
		}
	}

	/**
	 * Registers each enabled provider (passive, network, GPS) with a 125 m minimum distance on one
	 * looper and waits for a fix or a timeout. When no provider is enabled, it skips the loop,
	 * leaves position null and just signals done.
	 */
	class ProviderLocationRunnable implements Runnable
	{
		double[] position = null;
		long fixTime = 0;
		float bestAccuracy = Float.MAX_VALUE;
		float speed = 0.0f;

		boolean save;
		boolean gps;
		long interval;

		Object lock;
		AtomicBoolean done;

		public ProviderLocationRunnable(boolean save, boolean gps, long interval, Object lock, AtomicBoolean done)
		{
			this.save = save;
			this.gps = gps;
			this.interval = interval;
			this.lock = lock;
			this.done = done;
		}

		public double[] getPosition()
		{
			return position;
		}

		public long getFixTime()
		{
			return fixTime;
		}

		public float getBestAccuracy()
		{
			return bestAccuracy;
		}

		public float getSpeed()
		{
			return speed;
		}

		public void run()
		{
			// Tracks whether this thread already prepared a looper, because only the first enabled
			// provider may call Looper.prepare.
			boolean something = false;
			boolean gpsa = AlarmCompat.isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER);

			AtomicBoolean done2 = new AtomicBoolean(false);

			// GPS being enabled makes the listener accept only a GPS fix as an early finish.
			ProviderLocationListener locationListener = new ProviderLocationListener(LocationService.this, gpsa, save, done2);

			if (AlarmCompat.isProviderEnabled(locationManager, LocationManager.PASSIVE_PROVIDER))
			{
				Looper.prepare();
				locationListener.setLooper(Looper.myLooper());

				something = true;

				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, interval, 125.0F, locationListener);
			}

			if (AlarmCompat.isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER))
			{
				if (!something)
				{
					Looper.prepare();
					locationListener.setLooper(Looper.myLooper());
				}

				something = true;

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 125.0F, locationListener);
			}

			if (gpsa)
			{
				if (!something)
				{
					Looper.prepare();
					locationListener.setLooper(Looper.myLooper());
				}

				something = true;

				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 125.0F, locationListener);
			}

			if (something)
			{
				Thread worker;
				synchronized (lock)
				{
					// The timeout is 225 s when gps is set; otherwise 45 s with GPS enabled or
					// saving, else 10 s.
					worker = new ListenerTimeoutThread(locationListener, Looper.myLooper(), gps, gpsa, save, done2);
					worker.start();
				}

				Looper.loop();

				locationManager.removeUpdates(locationListener);

				synchronized (lock)
				{
					if (worker != null && worker.isAlive())
					{
						worker.interrupt();
					}
				}

				position = locationListener.getPosition();
				fixTime = locationListener.getFixTime();
				bestAccuracy = locationListener.getBestAccuracy();
				speed = locationListener.getSpeed();

				synchronized (done2)
				{
					if (!done2.get())
					{
						try
						{
							Looper.myLooper().quit();
						}
						catch (Throwable ex)
						{
							// don't care
						}
						done2.set(true);
					}
				}
			}

			// Always signalled, including when no provider was enabled, so the thread waiting in
			// fetchLocation wakes up.
			synchronized (done)
			{
				done.set(true);
				done.notifyAll();
			}
		}
	}

	private class ListenerTimeoutThread extends Thread
	{
		private android.location.LocationListener listener;

		private Looper looper;

		private boolean longTimeout;
		private boolean gpsEnabled;
		private boolean save;

		private AtomicBoolean done;

		public ListenerTimeoutThread(android.location.LocationListener listener, Looper looper, boolean longTimeout, boolean gpsEnabled, boolean save, AtomicBoolean done)
		{
			this.listener = listener;
			this.looper = looper;
			this.longTimeout = longTimeout;
			this.gpsEnabled = gpsEnabled;
			this.save = save;
			this.done = done;
		}

		@Override
		public void run()
		{
			// Example: no long timeout, GPS disabled and no saving give 10000 ms.
			long time;
			if (longTimeout)
			{
				time = 225000L;
			}
			else if (gpsEnabled || save)
			{
				time = 45000L;
			}
			else
			{
				time = 10000L;
			}

			try
			{
				sleep(time);
			}
			catch (InterruptedException ex)
			{
			}

			// Unregisters the listener from all providers before quitting, so no updates are
			// delivered after the loop ends.
			locationManager.removeUpdates(listener);

			synchronized (done)
			{
				if (!done.get())
				{
					try
					{
						looper.quit();
					}
					catch (Throwable ex)
					{
						// don't care
					}
					done.set(true);
				}
			}
		}
	}

	/**
	 * Keeps the most accurate platform fix. A fix at 500 m or better ends the loop early only if
	 * it comes from GPS, or if gpsOnly is false.
	 */
	class ProviderLocationListener implements android.location.LocationListener
	{
		private double[] position;
		private long fixTime = -1;
		private float bestAccuracy = Float.MAX_VALUE;
		private float speed = 0.0f;

		private boolean gpsOnly;
		private boolean save;

		private Context context;

		private AtomicBoolean done;

		private Looper looper;

		public ProviderLocationListener(Context context, boolean gpsOnly, boolean save, AtomicBoolean done)
		{
			this.context = context;
			this.gpsOnly = gpsOnly;
			this.save = save;
			this.done = done;
		}

		/**
		 * Called before any provider is registered, so the looper is known by the first callback.
		 */
		public void setLooper(Looper looper)
		{
			this.looper = looper;
		}

		public double[] getPosition()
		{
			return position;
		}

		public long getFixTime()
		{
			return fixTime;
		}

		public float getBestAccuracy()
		{
			return bestAccuracy;
		}

		public float getSpeed()
		{
			return speed;
		}

		public synchronized void onLocationChanged(Location loc)
		{
			if (loc.getAccuracy() < bestAccuracy)
			{
				bestAccuracy = loc.getAccuracy();
				speed = loc.getSpeed();
				position = new double[]{loc.getLongitude(), loc.getLatitude()};
				fixTime = loc.getTime();

				if (save && position != null && LocationHelper.isValid(position))
				{
					LocationHelper.saveLocation(context, position, loc.getTime(), loc.getAccuracy(), loc.getSpeed());
				}
			}

			if (bestAccuracy <= 500.0F)
			{
				// With gpsOnly true, a good network or passive fix is kept but updates continue
				// until GPS delivers or the timeout ends them.
				if (loc.getProvider().equals(LocationManager.GPS_PROVIDER) || !gpsOnly)
				{
					locationManager.removeUpdates(this);

					// Without a looper, there is no loop to quit, and the updates still stay
					// removed.
					if (looper != null)
					{
						synchronized (done)
						{
							if (!done.get())
							{
								try
								{
									looper.quit();
								}
								catch (Throwable ex)
								{
									// don't care
								}
								done.set(true);
							}
						}
					}
				}
			}
		}

		/**
		 * Provider changes are ignored; the timeout thread bounds the wait instead.
		 */
		public void onProviderDisabled(String provider)
		{

		}

		public void onProviderEnabled(String provider)
		{

		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

	}
}
