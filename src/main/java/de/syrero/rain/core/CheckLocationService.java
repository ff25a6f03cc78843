/*
 * Chooses a location-tracking mode from device state and settings, then reconfigures
 * LocationService and either a repeating alarm or a single exit geofence around the last known
 * location, recording the outcome in shared preferences. onHandleIntent derives a state from 0 to
 * 4 and stops unless that state changed or "force" is set. It then stops the service, restarts it
 * or schedules an alarm as the state requires, and registers or removes the geofence, blocking on
 * each result. GeofenceRegistration connects when constructed and sizes the radius from the
 * interval, accuracy and speed. On failure it sets location_force_old and restarts the service.
 */
package de.syrero.rain.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crash.FirebaseCrash;

import de.syrero.android.core.BaseIntentService;
import de.syrero.rain.core.util.AlarmCompat;
import de.syrero.rain.core.util.AnalyticsTracker;
import de.syrero.rain.core.util.ApiClientHelper;
import de.syrero.rain.core.util.LocationHelper;

public class CheckLocationService extends BaseIntentService implements GeofenceHandler {

	public CheckLocationService() {
		super("CheckLocationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Only the "force" extra forces a run; a null intent counts as not forced.
		boolean force = intent != null
				&& intent.getBooleanExtra("force", false);
		int newLocationService = -1;

		SharedPreferences prefs = LocationHelper.getPreferences(this, null);
		// The previous state, 0 if never saved, lets a repeat run with the same result be skipped.
		int currentLocationService = prefs.getInt("locationServiceState", 0);

		// With location disabled the state is 0, whatever the settings below say.
		if (!LocationHelper.isLocationEnabled(this)) {
			newLocationService = 0;
		}

		// 0: off, 1: updates only, 2: alarms with updates, 3: foreground, 4: alarms and foreground
		if (newLocationService == -1) {
			boolean hasAlarms = AlarmCompat.canScheduleAlarm(this);
			boolean widgetsActive = prefs.getBoolean("foreground", true);
			boolean useAlarm = prefs.getBoolean("alarm", true);
			boolean locationsActive = LocationHelper.getActiveProviders(this, null).length > 0;

			boolean updatesEnabled = useAlarm || locationsActive;

			// Example: alarms can be scheduled, "foreground" is false and "alarm" is true, giving
			// 2. "foreground" true wins over the update settings. If no branch matches, the state
			// stays -1.
			if (hasAlarms && widgetsActive) {
				newLocationService = 4;
			} else if (widgetsActive) {
				newLocationService = 3;
			} else if (hasAlarms && updatesEnabled) {
				newLocationService = 2;
			} else if (updatesEnabled) {
				newLocationService = 1;
			}
		}

		boolean useGeofence = LocationHelper.isGeofenceEnabled(this);

		// Returns without saving anything when no state was chosen, or when the state is unchanged
		// and not forced.
		if (newLocationService == -1 || (!force && newLocationService == currentLocationService)) {
		    return;
        }

		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// This matches the repeating alarm's PendingIntent (same action, component and request
		// code 0), so cancel removes an earlier alarm even though the extras differ.
		PendingIntent locationIntent = PendingIntent.getService(this, 0,
				new Intent("location", null, this, LocationService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.cancel(locationIntent);

		Intent locIntent = new Intent("location", null, this,
                LocationService.class);
		// Every state begins from a service sent start=false; only states 3 and 4 start it again
		// below.
		locIntent.putExtra("start", false);
		startService(locIntent);

		// In geofence mode a missing or negative stored interval becomes 30; without geofencing a
		// missing value stays -1.
		int locationInterval = prefs.getInt("locationInterval",
                useGeofence ? 30 : -1);

		if (useGeofence && locationInterval < 0) {
		    locationInterval = 30;
        }

		boolean startLocationService = false;

		switch (newLocationService) {
			case 0:
				locationInterval = -1;
				startLocationService = false;
				break;
			case 1:
				startLocationService = false;
				break;
			case 2:
				if (locationInterval == -1)
					locationInterval = 30;
				// Integer halving: an unset interval becomes 30 and then 15, and a stored 45 gives
				// 22.
				locationInterval /= 2;
				startLocationService = false;
				break;
			case 3:
				// Restarts the service in the foreground, since it was stopped above.
				startLocationService = true;
				if (locationInterval == -1)
					locationInterval = 30;
				locationInterval /= 2;
				break;
			case 4:
				startLocationService = true;
				// State 4 ignores the stored interval.
				locationInterval = 5;
				break;
		}

		if (startLocationService) {
			Intent locIntent1 = new Intent("location", null, this,
                    LocationService.class);
			locIntent1.putExtra("start", true);
			startService(locIntent1);
		}

		// -1 (state 0, or state 1 with no stored interval and no geofencing) skips to geofence
		// removal.
		if (locationInterval > 0) {
			double[] location = LocationHelper.getLastLocation(this, null);
			if (!useGeofence) {
				Intent locIntent2 = new Intent("location", null, this,
                        LocationService.class);
				locIntent2.putExtra("start", true);
				locIntent2.putExtra("repeating", locationInterval);
				locationIntent = PendingIntent.getService(this, 0, locIntent2,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// The first wake comes after half the interval and later ones every interval
				// minutes: with 15, that is 450 s, then inexactly every 15 minutes.
				alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System
						.currentTimeMillis()
						+ 30 * 1000 * locationInterval, 60 * 1000
						* locationInterval, locationIntent);
			} else if (LocationHelper.isValidLocation(location)) {
				// Registers only with a valid last location. await blocks this worker thread; an
				// interruption leaves status null, which counts as failure, and release runs in
				// every case.
				GeofenceRegistration registration = new GeofenceRegistration(
                        this, location, locationInterval);
                Status status = null;
				try {
                    PendingResult<Status> pendingResult = registration.submit();
                    if (pendingResult != null) {
                        status = pendingResult.await();
                    }
                } catch (InterruptedException ignore) {
                }
				finally {
				    registration.release();
                }

                String cause = null;
				boolean failed = true;

				if (status != null) {
                    int code = status.getStatusCode();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("geofenceStatus", code);
                    editor.putString(
                            "geofenceStatusString",
                            status.getStatusMessage()
                                    + " - "
                                    + GeofenceStatusCodes
                                    .getStatusCodeString(code));
                    editor.apply();

                    // Codes 0 and -1 count as success. Any other code, or a null status, calls
                    // reportFailure, which switches to the fallback location mode.
                    if (code == 0 || code == -1) {
                        failed = false;
                    } else {
                        cause = "status " + status.getStatusCode() + " - " + status.getStatusMessage();
                    }
                } else {
                    cause = "status2 null";
                }

				if (failed) {
					registration.reportFailure(cause);
				}
			}

			// Without geofencing, a geofence is still added with the alarm interval. Its failures
			// are silenced by the override, and success clears location_force_old.
			if (!useGeofence && LocationHelper.isValidLocation(location)) {
                Status status = null;
				GeofenceRegistration registration = new GeofenceRegistration(
						this, location, locationInterval) {
					@Override
					void reportFailure(String detail) {
						// failures of this registration are not reported
					}
				};
                try {
                    PendingResult<Status> pendingResult = registration.submit();
                    if (pendingResult != null) {
                        status = pendingResult.await();
                    }
                } catch (InterruptedException ignore) {
                }
				finally {
                    registration.release();
                }

                if (status != null && (status.getStatusCode() == 0
                        || status.getStatusCode() == -1)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("location_force_old", false);
                    editor.apply();
                }
			}
		} else {
			// The broadcast PendingIntent has the same action and request code as the one used for
			// adding, so it matches geofences added by GeofenceRegistration.
			ApiClientHelper geofenceRemove = new ApiClientHelper(this, true) {
				@Override
				public void onConnected(Bundle connectionHint) {
					Intent intent = new Intent(
							"de.syrero.rain.core.ACTION_RECEIVE_GEOFENCE");
					PendingIntent pendingIntent = PendingIntent
							.getBroadcast(client.getContext(),
									0, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);

					synchronized (lock) {
						pendingResult = LocationServices.GeofencingApi
								.removeGeofences(client, pendingIntent);
					}
				}
			};
            Status status = null;
            try {
                PendingResult<Status> pendingResult = geofenceRemove.submit();
                if (pendingResult != null) {
                    status = pendingResult.await();
                }
            } catch (InterruptedException ignore) {
            }
			finally {
			    geofenceRemove.release();
            }

			// Only a non-null status is stored; after an interrupted wait the earlier values
			// remain.
			if (status != null) {
				int code = status.getStatusCode();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("geofenceRemoveStatus", code);
				editor.putString(
						"geofenceRemoveStatusString",
						status.getStatusMessage()
								+ " - "
								+ GeofenceStatusCodes
										.getStatusCodeString(code));
				editor.apply();
			}
		}

        // Saved only after all work, and saved even when geofence registration failed.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("locationServiceState", newLocationService);
        editor.apply();
	}

    /**
     * Each caller here submits it, awaits the result and releases it in finally.
     */
    protected static class GeofenceRegistration extends ApiClientHelper {
        double[] location;
        int interval;

        /**
         * connect() is called right away, so location and interval are set first. A non-positive
         * interval is reported and replaced with 30.
         */
        public GeofenceRegistration(Context context, double[] location, int interval) {
            super(context, false);
            this.location = location;

            if (interval <= 0) {
                FirebaseCrash.report(new IllegalStateException("interval <= 0 - " + interval));
                interval = 30;
            }
            this.interval = interval;

            connect();
        }

        /**
         * The fallback path: it sets the flag, restarts the location service with true and logs
         * the cause. Subclasses may override it to stay silent.
         */
        void reportFailure(String cause) {
            SharedPreferences.Editor editor = LocationHelper.getPreferences(context, null)
                    .edit();
            editor.putBoolean("location_force_old", true);
            editor.apply();
            LocationHelper.startLocationService(context, true);

            Bundle bundle = new Bundle();
            bundle.putString("cause", cause);
            AnalyticsTracker.getInstance(context).logEvent("geofence_fail", bundle);
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            SharedPreferences prefs = LocationHelper.getPreferences(
                    context, null);
            float accuracy = prefs.getFloat("location_accuracy_actual",
                    Float.MAX_VALUE);
            float speed = prefs.getFloat("location_speed_actual", 0);
            long xytime = prefs.getLong("xytime_actual", -1);
            long xytimeBefore = prefs.getLong("xytime_actual_before", -1);
            // -1 when either timestamp is missing or non-positive.
            long timeDiff = xytime > 0 && xytimeBefore > 0 ? xytime
                    - xytimeBefore : -1;

            // Example: interval 10 gives 500, and interval 30 or more gives 1500, before accuracy
            // is added.
            float radius = (1500f * interval) / 30;
            if (radius >= 1500) {
                radius = 1500;
            }

            // The MAX_VALUE default marks an unknown accuracy, which is not added.
            if (accuracy < Float.MAX_VALUE && accuracy > 0) {
                radius += accuracy;
            }

            // Example: radius 500, speed 1 and timeDiff 600 give dis 600; 540 > 500, so the radius
            // becomes 660. An unknown timeDiff uses interval * 60.
            if (speed > 0) {
                if (timeDiff <= 0) {
                    timeDiff = interval * 60;
                }
                double dis = timeDiff * speed;
                if (0.9 * dis > radius) {
                    radius = (float) (1.1 * dis);
                }
            }

            // The final range is 500 to 25000; values under 100 are reported before being raised.
            if (radius > 25000) {
                radius = 25000;
            } else if (radius < 500) {
                if (radius < 100) {
                    FirebaseCrash.report(new IllegalStateException("radius < 100 - radius " + radius
                            + " interval " + interval + " accuracy " + accuracy + " speed "
                            + speed + " timeDiff " + timeDiff));
                }
                radius = 500;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("geofenceRadius", radius);
            editor.putInt("geofenceInterval", interval);
            editor.apply();

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // An exit initial trigger fires at once if the device is already outside the circle.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
            // The location array stores longitude at index 0 and latitude at index 1, hence the
            // swapped indices. The package name as request id means each add replaces the previous
            // geofence.
            Geofence geofence = new Geofence.Builder().setRequestId(context
                    .getPackageName()).setCircularRegion(location[1],
                    location[0], radius).setExpirationDuration(
                    Geofence.NEVER_EXPIRE).setTransitionTypes(
                    Geofence.GEOFENCE_TRANSITION_EXIT).setLoiteringDelay(
                    5 * 60 * 1000).setNotificationResponsiveness(
                            60 * 1000 * interval).build();
            builder.addGeofence(geofence);
            GeofencingRequest request = builder.build();

            try {
                Intent intent = new Intent(
                        "de.syrero.rain.core.ACTION_RECEIVE_GEOFENCE");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // A NullPointerException or SecurityException here becomes a reported failure;
                // super.onConnected runs in all cases.
                pendingResult = LocationServices.GeofencingApi.addGeofences(
                        client, request, pendingIntent);
            } catch (NullPointerException e) {
                reportFailure(e.getMessage());
            } catch (SecurityException e) {
                reportFailure(e.getMessage());
            } finally {
                super.onConnected(connectionHint);
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Connection failures and suspensions count as registration failures.
            reportFailure("onConnectionFailed");
            super.onConnectionFailed(result);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            reportFailure("onConnectionSuspended");
            super.onConnectionSuspended(cause);
        }
    }
}
