/*
 * Handles fused location update intents: it pulls the last location from the result and passes
 * longitude, latitude, time, accuracy and speed to LocationHelper.automaticLocationChanged with an
 * origin label. The origin is "GeofenceReceiver.exit" unless one of two recovery flags was set, in
 * which case it is "GeofenceReceiver.boot" and the flags are cleared. If reading the intent
 * throws, one unmarshalling error per episode triggers a forced location service check.
 */
package de.syrero.android.core.location;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import de.syrero.android.core.CoreConstants;

import java.util.Date;

public class GeofenceReceiver extends IntentService implements CoreConstants {
    public GeofenceReceiver() {
        super(GeofenceReceiver.class.getName());
        // A pending intent is delivered again if the process dies mid-handling.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = LocationHelper.getPreferences(this, null);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            String message = prefs.getString("xbackgroundx", "") + "\n" + new Date() + " GeofenceReceiver: result " + LocationResult.hasResult(intent) + " " + LocationAvailability.hasLocationAvailability(intent);
            if (LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                if (locationResult != null && locationResult.getLastLocation() != null) {
                    message += " good location";
                    String origin = "GeofenceReceiver.exit";
                    // This flag is set by GeofenceClient.reportFailure. A delivered location shows
                    // registration works, so it is cleared.
                    if (prefs.getBoolean("location_force_old", false)) {
                        editor.putBoolean("location_force_old", false);
                        origin = "GeofenceReceiver.boot";
                    }
                    if (prefs.getBoolean("location_force_old2", false)) {
                        Crashlytics.logException(new IllegalStateException("getResult success"));
                        editor.putBoolean("location_force_old2", false);
                        origin = "GeofenceReceiver.boot";
                    }
                    editor.apply();
                    Location location = locationResult.getLastLocation();
                    // The array is longitude first, then latitude.
                    LocationHelper.automaticLocationChanged(this, new double[]{location.getLongitude(), location.getLatitude()}, location.getTime(), location.getAccuracy(), location.getSpeed(), origin);
                } else {
                    message += " no location";
                }
            }
        } catch (Throwable t) {
            // The flag limits logging and the forced recheck to once, until a good location clears
            // it.
            if(!prefs.getBoolean("location_force_old2", false)) {
                Crashlytics.logException(new IllegalStateException("getResult 0", t));
                // The error is matched by a substring of the exception message.
                if (t instanceof RuntimeException && t.getMessage() != null && t.getMessage().indexOf("Unmarshalling unknown type code") >= 0) {
                    editor.putBoolean("location_force_old2", true);
                    editor.apply();
                    LocationHelper.checkLocationService(this, true, "GeofenceReceiver.boot");
                }
            }
        }
    }
}
