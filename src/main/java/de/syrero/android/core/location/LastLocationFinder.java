/*
 * Finds the most recent known device position, preferring the fused Play services location and
 * falling back to the platform LocationManager. The constructor either starts an asynchronous
 * client connection, whose callbacks run collectLastKnown, or calls collectLastKnown at once when
 * no client was built. collectLastKnown sets done under this object's monitor and wakes
 * awaitLocation, which waits at most 5 s.
 */
package de.syrero.android.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.syrero.android.core.util.DeviceInfo;

import java.util.List;

public class LastLocationFinder
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	Context context = null;
	LocationManager locationManager = null;
	boolean searchAllProviders = false;
	boolean disconnectAfter = false;
	GoogleApiClient client = null;

	/**
	 * Once the fused API has filled this, collectLastKnown leaves it as it is.
	 */
	Location location = null;
	boolean done = false;

	@SuppressWarnings("unused")
	public LastLocationFinder(Context context, LocationManager locationManager,
			boolean searchAllProviders, boolean disconnect) {
		this.context = context;
		this.locationManager = locationManager;
		this.searchAllProviders = searchAllProviders;
		this.disconnectAfter = disconnect;

		if (DeviceInfo.isPlayServicesAvailable(context)) {
			try {
				client = new GoogleApiClient.Builder(context)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();
				client.connect();
			} catch (Throwable t) {
				Log.w("SyreroCore",
						"ignoring when new GoogleApiClient " + t.getMessage());
			}
		}

		// A null client here means Play services are unavailable or building threw, so the result
		// is ready before the constructor returns.
		if (client == null) {
			collectLastKnown();
		}
	}

	private void collectLastKnown() {
		final LocationManager locationManager = this.locationManager;
		if (location == null) {
			try {
				location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (NullPointerException ignore) {
			}

			try {
				Location lastKnownGSM = locationManager.getLastKnownLocation(
						LocationManager.NETWORK_PROVIDER);
				// The network fix wins when GPS had none or it is strictly newer; e.g. GPS time
				// 1000 against network time 2000 picks network.
				if (location == null || (lastKnownGSM != null
						&& lastKnownGSM.getTime() > location.getTime()))
					location = lastKnownGSM;
			} catch (NullPointerException ignore) {
			}

			// Other providers are tried only when GPS and network both gave nothing; the first
			// non-null fix wins, in getAllProviders order.
			if (location == null && searchAllProviders) {
				List<String> providers = locationManager.getAllProviders();
				if (null != providers) {
					Location lastKnownOther = null;
					for (String provider : providers) {
						if (!provider.equals(LocationManager.GPS_PROVIDER)
								&& !provider.equals(
										LocationManager.NETWORK_PROVIDER)) {
							try {
								lastKnownOther = locationManager
										.getLastKnownLocation(provider);
								if (lastKnownOther != null) {
									location = lastKnownOther;
									break;
								}
							} catch (NullPointerException ignore) {
							}
						}
					}
				}
			}
		}

		// Runs on every path, an empty result included, so waiters are released early.
		synchronized (this) {
			done = true;
			this.notifyAll();
		}

	}

	public Location awaitLocation() {
		Location result;
		synchronized (this) {
			try {
				// A single wait; a timeout or interrupt still returns the current location,
				// possibly null.
				if (!done)
					this.wait(5000);
			} catch (InterruptedException ex) {
				// IGNORE
			}
			result = location;
		}

		return result;
	}

	@SuppressWarnings("unused")
	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			location = LocationServices.FusedLocationApi.getLastLocation(client);
		} catch (IllegalStateException ex) {
			// A dead Play services process falls through to the platform providers; any other
			// illegal state propagates.
			if (!(ex.getCause() instanceof DeadObjectException))
				throw ex;
		}
		collectLastKnown();
		if (disconnectAfter) {
			try {
				client.disconnect();
			} catch (Throwable t) {
				Log.w("SyreroCore", t);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		collectLastKnown();
	}

	/**
	 * Leaves done unset, so waiters rely on the 5 s timeout.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onConnectionSuspended(int cause) {
	}

}
