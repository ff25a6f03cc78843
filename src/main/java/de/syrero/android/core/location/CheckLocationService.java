/*
 * Works out which of five location-tracking states applies from the automatic-location setting,
 * charging, UI visibility, alarms and widgets, and re-registers background location updates
 * whenever that state changes or a refresh is forced. It first cancels the LocationService alarm
 * and sends that service a stop intent. It then schedules a repeating alarm, registers fused
 * location updates delivered to GeofenceReceiver through GeofenceClient, or removes those updates
 * when the interval is disabled. Each Play Services result is awaited on the worker thread, and a
 * TimeoutThread interrupts the wait after five seconds. Outcomes go to shared preferences, and the
 * new state is saved last so the next run has a value to compare against.
 */
package de.syrero.android.core.location;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.syrero.android.core.CoreConstants;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class CheckLocationService extends IntentService implements
        CoreConstants {
    public CheckLocationService() {
        super("CheckLocationService");
        // With redelivery on, a pending intent is delivered again if the process dies before
        // onHandleIntent returns.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent yields force false and origin null.
        boolean force = false;
        if ((intent != null) && (intent.getBooleanExtra("force", false))) {
            force = true;
        }
        String origin = null;
        if (intent != null) {
            origin = intent.getStringExtra("origin");
        }
        SharedPreferences prefs = LocationHelper.getPreferences(this, null);
        // The default is 0, so on a first run whose computed state is also 0, nothing happens
        // unless force is set.
        int lastState = prefs.getInt("locationServiceState", 0);
        // 0: off, 1: alarms or widgets, 2: alarms or widgets while plugged in,
        // 3: ui showing, 4: ui showing while plugged in, -1: not yet determined.
        int state;

        // When automatic location is off, state 0 is chosen at once and the device checks below
        // are skipped.
        if (!LocationHelper.isAutomaticLocation(this)) {
            state = 0;
        } else {
            state = -1;
        }

        LocationUpdater lu = LocationHelper.getInstance(this);

        if (state == -1) {
            boolean isPluggedIn = DeviceInfo.isPluggedIn(this);
            // The default is true, so a missing preference counts as the UI showing.
            boolean uiIsShowing = prefs.getBoolean("foreground", true);
            boolean hasAlarm = lu.isAlarm(this, null);
            int[] ids = LocationHelper.getWidgetIds(this, null);
            boolean hasWidgets = ids.length > 0;
            boolean keepUpdated = hasAlarm || hasWidgets;
            // UI visibility outranks alarms and widgets, and being plugged in raises each case one
            // level. For example, unplugged with the UI hidden and one widget gives 1, and the
            // same device plugged in gives 2.
            if (isPluggedIn && uiIsShowing) {
                state = 4;
            } else if (uiIsShowing) {
                state = 3;
            } else if (isPluggedIn && keepUpdated) {
                state = 2;
            } else if (keepUpdated) {
                state = 1;
            } else {
                state = 0;
            }
        }

        // The returned location is not used here.
        if(state != 0) {
            LocationHelper.getLastLocation(this, null);
        }

        Intent i;

        boolean geofence = LocationHelper.useGeofence(this);

        // After the block above, state is never -1, so work happens only on a state change or a
        // forced run.
        if ((state != -1) && (force || (state != lastState))) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The action, component and request code 0 match the alarm set below, and
            // PendingIntent matching ignores extras, so this cancel removes that alarm.
            PendingIntent pi = PendingIntent.getService(this, 0, new Intent("location", null, this, LocationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pi);

            i = new Intent("location", null, this, LocationService.class);
            i.putExtra("start", false);
            startService(i);

            // The interval is in minutes, as the millisecond conversions at the alarm and the
            // LocationRequest show.
            int interval = lu.getInterval(this);
            double intervalMin = interval;
            int priority;
            float radius = 500f;

            switch(state) {
                case 0:
                    // An interval of -1 routes state 0 to the removal branch below.
                    interval = -1;
                    intervalMin = -1;
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    radius = 500f;
                    break;
                case 1:
                    // Integer division gives 15 becomes 7. If interval is -1, this gives 0, but
                    // interval stays -1, so the removal branch runs.
                    intervalMin = interval / 2;

                    radius = 1000f;
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
                case 2:
                    if (interval == -1) {
                        interval = lu.getIntervalDefault(this) * 2;
                    } else {
                        interval = interval * 2;
                    }
                    // The net effect is two thirds of the interval: 30 doubles to 60, divides to
                    // 20, and intervalMin becomes 15. Radius keeps the 500 m default.
                    interval = interval / 3;
                    intervalMin = interval * 3 / 4;
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
                case 3:
                    if (interval == -1) {
                        interval = lu.getIntervalDefault(this);
                    }
                    // This overwrites the value just looked up, so state 3 always uses 5 minutes
                    // with a 30-second fastest interval and a 5 m radius.
                    interval = 5;
                    intervalMin = 0.5;
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    radius = 5f;
                    break;
                case 4:
                    intervalMin = 0.5;
                    // 1 minute with a 30-second fastest interval and a 5 m radius, for the UI
                    // showing while charging.
                    interval = 1;
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    radius = 5f;
                    break;
                default:
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
            }

            SharedPreferences.Editor editor;

            if (interval > 0) {
                /*
                 * Normal case with valid update intervals.
                 */

                if (!geofence) {
                    i = new Intent("location", null, this, LocationService.class);
                    i.putExtra("start", true);
                    i.putExtra("repeating", interval);
                    pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The first trigger comes after half the interval (interval * 30000 ms), then
                    // repeats every full interval. For interval 30, the first fires after 15
                    // minutes, then every 30.
                    am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval * 30000, 60000 * interval, pi);
                } else if(origin == null || !origin.equals("GeofenceReceiver.exit")) {
                    // Request geofence updates unless this was triggered by a geofence exit.
                    GeofenceClient gfc = new GeofenceClient(this, interval, intervalMin, priority, radius);
                    Status status = null;
                    AtomicBoolean done = new AtomicBoolean(false);
                    try {
                        // If result is null, status stays null and the attempt is reported as the
                        // failure "status2 null".
                        PendingResult<Status> result = gfc.awaitResult();
                        if(result != null) {
                            // The timeout thread interrupts this thread if the wait has not
                            // finished within five seconds, which ends up in the catch block with
                            // status still null.
                            TimeoutThread timeoutThread = new TimeoutThread(Thread.currentThread(), done);
                            timeoutThread.start();
                            status = result.await();
                            // Setting done under the lock shared with TimeoutThread stops it from
                            // interrupting after the wait has returned.
                            synchronized (done) {
                                done.set(true);
                            }
                            // Clears an interrupt that arrived just before done was set, so it
                            // does not leak into later blocking calls on this worker thread.
                            Thread.interrupted();
                        }
                    } catch (InterruptedException ignored) {
                        done.set(true);
                    } finally {
                        // The client is disconnected on every path, including timeout.
                        gfc.disconnectClient();
                    }
                    boolean success = false;
                    String cause = "";
                    if (status != null) {
                        int s = status.getStatusCode();
                        editor = prefs.edit();
                        editor.putInt("geofenceStatus", s);
                        // The stored code is read back in the removal branch to decide whether
                        // updates need removing.
                        editor.putString("geofenceStatusString", status.getStatusMessage() + " - " + CommonStatusCodes.getStatusCodeString(s));
                        editor.apply();
                        success = s == CommonStatusCodes.SUCCESS || s == CommonStatusCodes.SUCCESS_CACHE;
                        if(!success) {
                            cause = "status " + s + " - " + status.getStatusMessage();
                        }
                    } else {
                        cause = "status2 null";
                    }
                    if(!success) {
                        // reportFailure sets location_force_old, forces another check and logs an
                        // analytics event.
                        gfc.reportFailure(cause);
                    }
                }

                // Without geofencing, fused updates are registered as well as the alarm, with
                // reportFailure silenced so a failure does not trigger a recheck.
                if(!geofence) {
                    GeofenceClient gfc = new GeofenceClient(this, interval, intervalMin, priority, radius) {
                        @Override
                        void reportFailure(String cause) {
                            // Do nothing.
                        }
                    };
                    Status status = null;
                    AtomicBoolean done = new AtomicBoolean(false);
                    try {
                        PendingResult<Status> result = gfc.awaitResult();
                        if(result != null) {
                            TimeoutThread timeoutThread = new TimeoutThread(Thread.currentThread(), done);
                            timeoutThread.start();
                            status = result.await();
                            synchronized (done) {
                                done.set(true);
                            }
                            Thread.interrupted();
                        }
                    } catch (InterruptedException ignored) {
                        done.set(true);
                    } finally {
                        gfc.disconnectClient();
                    }
                    // A successful registration clears the failure flag that reportFailure sets.
                    if(status != null && (status.getStatusCode() == CommonStatusCodes.SUCCESS || status.getStatusCode() == CommonStatusCodes.SUCCESS_CACHE)) {
                        editor = prefs.edit();
                        editor.putBoolean("location_force_old", false);
                        editor.apply();
                    }
                }
            } else {
                /*
                 * The automatic location update interval is disabled.
                 */
                int s1 = prefs.getInt("geofenceStatus", CommonStatusCodes.SUCCESS_CACHE);
                if (s1 == CommonStatusCodes.SUCCESS || s1 == CommonStatusCodes.SUCCESS_CACHE) {
                    PlayServicesLocationBase plb = new PlayServicesLocationBase(this, true) {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // The intent and request code 0 match the PendingIntent used in
                            // GeofenceClient.onConnected, so removal targets the same
                            // registration.
                            Intent intent = new Intent(context, GeofenceReceiver.class);
                            PendingIntent pi1 = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            synchronized (syncLock) {
                                pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(client, pi1);
                            }
                        }
                    };
                    // Same bounded wait as above: five seconds, then interrupt.
                    AtomicBoolean done = new AtomicBoolean(false);
                    Status status = null;
                    try {
                        PendingResult<Status> result = plb.awaitResult();
                        if(result != null) {
                            TimeoutThread timeoutThread = new TimeoutThread(Thread.currentThread(), done);
                            timeoutThread.start();
                            status = result.await();
                            synchronized (done) {
                                done.set(true);
                            }
                            Thread.interrupted();
                        }
                    } catch (InterruptedException ignored) {
                        done.set(true);
                    } finally {
                        plb.disconnectClient();
                    }
                    if(status != null) {
                        int s = status.getStatusCode();
                        editor = prefs.edit();
                        editor.putInt("geofenceRemoveStatus", s);
                        editor.putString("geofenceRemoveStatusString", status.getStatusMessage() + " - " + CommonStatusCodes.getStatusCodeString(s));
                        editor.apply();
                        if(s == CommonStatusCodes.SUCCESS || s == CommonStatusCodes.SUCCESS_CACHE) {
                            // The editor can be reused after apply. On success the stored
                            // registration details are dropped, so later runs fall back to the
                            // SUCCESS_CACHE default.
                            editor.remove("geofenceStatus");
                            editor.remove("geofenceStatusString");
                            editor.remove("geofenceRadius");
                            editor.remove("geofenceInterval");
                            editor.remove("geofenceIntervalMin");
                            editor.remove("geofencePriority");
                            editor.apply();
                        }
                    }
                }
            }

            editor = prefs.edit();
            // Saved whether or not registration succeeded. Failures get a retry through the forced
            // check in reportFailure instead.
            editor.putInt("locationServiceState", state);
            editor.apply();
        }
    }

    /**
     * Connects a Play Services client on construction and, once connected, requests fused location
     * updates aimed at GeofenceReceiver with the given interval, fastest interval, priority and
     * smallest displacement.
     */
    protected static class GeofenceClient extends PlayServicesLocationBase {
        int interval;
        double intervalMin;
        int priority;
        float radius;

        public GeofenceClient(Context context, int interval, double intervalMin, int priority, float radius) {
            super(context, false);
            // Invalid arguments are logged and replaced rather than rejected: interval becomes 30.
            // intervalMin falls back to the already corrected interval, and radius becomes 1000.
            if (interval <= 0) {
                Crashlytics.logException(new IllegalStateException("interval <= 0 - " + interval));
                interval = 30;
            }
            if (intervalMin <= 0) {
                Crashlytics.logException(new IllegalStateException("intervalMin <= 0 - " + intervalMin));
                intervalMin = interval;
            }
            if (radius <= 0) {
                Crashlytics.logException(new IllegalStateException("radius <= 0 - " + radius));
                radius = 1000f;
            }
            this.interval = interval;
            this.intervalMin = intervalMin;
            this.priority = priority;
            this.radius = radius;
            // Connecting last ensures the fields are set before onConnected reads them.
            connectClient();
        }

        /**
         * Marks the failure in preferences, forces CheckLocationService to run again with the
         * cause in its origin, and logs a "geofence_fail" event.
         */
        void reportFailure(String cause) {
            Context context = this.context;
            SharedPreferences prefs = LocationHelper.getPreferences(context, null);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("location_force_old", true);
            editor.apply();

            LocationHelper.checkLocationService(context, true, "CheckLocationService.fail=" + cause);

            Bundle bundle = new Bundle();
            bundle.putString("cause", cause);
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
            analyticsTracker.logEvent("geofence_fail", bundle);
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Context context = this.context;
            SharedPreferences prefs = LocationHelper.getPreferences(context, null);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("geofenceInterval", interval);
            // The stored copy is truncated, so 0.5 is stored as 0, while the request below keeps
            // the fraction: 0.5 * 60000 = 30000 ms.
            editor.putInt("geofenceIntervalMin", (int) intervalMin);
            editor.putInt("geofencePriority", priority);
            editor.putFloat("geofenceRadius", radius);
            editor.apply();

            LocationRequest locationRequest = new LocationRequest();
            // Minutes to milliseconds: 5 minutes gives 300000.
            locationRequest.setInterval(interval * 60000);
            locationRequest.setFastestInterval((int) (intervalMin * 60000.0));
            locationRequest.setPriority(priority);
            // The radius becomes the smallest displacement in meters between updates.
            locationRequest.setSmallestDisplacement(radius);

            // Only null pointer and security exceptions are reported as failures.
            boolean failed = false;
            String message = "";
            try {
                Intent i = new Intent(context, GeofenceReceiver.class);
                // Request code 0 with this intent is what the removal branch rebuilds to cancel
                // these updates.
                PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, pi);
            } catch (NullPointerException e) {
                failed = true;
                message = e.getMessage();
            } catch (SecurityException e) {
                failed = true;
                message = e.getMessage();
            } finally {
                if (failed) {
                    reportFailure(message);
                }
                // In the finally block, the base class is notified whether or not the request
                // threw.
                super.onConnected(connectionHint);
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Both connection failure and suspension count as registration failures before the
            // base class handles them.
            reportFailure("onConnectionFailed");
            super.onConnectionFailed(result);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            reportFailure("onConnectionSuspended");
            super.onConnectionSuspended(cause);
        }
    }

    /**
     * Sleeps five seconds, then interrupts the waiting thread unless done was set first.
     */
    private static class TimeoutThread extends Thread {
        private Thread thread;
        private AtomicBoolean done;

        public TimeoutThread(Thread thread, AtomicBoolean done) {
            this.thread = thread;
            this.done = done;
        }

        @Override
        public void run() {
            try {
                // An interrupt of this thread only shortens the sleep. The done check below still
                // decides whether to interrupt.
                sleep(5 * 1000);
            } catch (InterruptedException ignored) {
            }
            // Interrupt the waiting thread only if it has not finished yet.
            synchronized (done) {
                // Checking and setting done under the same lock the waiter uses means at most one
                // interrupt, and never one after the waiter has finished.
                if(!done.get()) {
                    try {
                        thread.interrupt();
                    } catch (Throwable t) {
                        // Ignore.
                    }
                    done.set(true);
                }
            }
        }
    }
}
