/*
 * On a location provider change, clears the geofence failure flag and forces LocationHelper to
 * re-run the location service check.
 */
package de.syrero.android.core.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LocationProviderChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        // A provider change clears the geofence failure flag.
        if(prefs.getBoolean("location_force_old", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("location_force_old", false);
            editor.apply();
        }
        // Forcing makes updates re-register even when the computed state is unchanged.
        LocationHelper.checkLocationService(context, true, "LocationProviderChangedReceiver");
    }
}
