/*
 * Decides whether a paid feature is unlocked and whether the user is still in a free grace period.
 * Feature state comes from "iap_" preference flags, with "iap_full" unlocking every feature. For
 * one package name, device IDs in MY_DEVICES are always treated as unlocked. The grace result is
 * also sent to analytics as the "gracePeriod" user property.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.syrero.android.core.CoreConstants;
import de.syrero.android.core.location.LocationHelper;

import java.util.Arrays;

public class FeatureLicense implements CoreConstants {

    /**
     * One day in milliseconds. Multiplied by the "grace" preference to give the grace length.
     */
    static final long GRACE_PERIOD = 24 * 60 * 60 * 1000;

    private static final String UNWETTER = "com.example.unwetter.gm";

    private static final String[] MY_DEVICES = new String[]{ //
            "7765bdd1-233e-3060-a0cf-321cb4c0d9f9" //
    };

    static {
        // Arrays.binarySearch below gives correct results only on a sorted array, so the list is
        // sorted once at class load.
        Arrays.sort(MY_DEVICES);
    }

    public static boolean isFeatureValid(final Context context, final String feature) {
        if (context.getPackageName() != null && context.getPackageName().equals(UNWETTER)) {
            final String deviceId = DeviceInfo.getDeviceUuid(context);
            // A null device ID skips the list check and falls through to the preference flags.
            if (deviceId != null && Arrays.binarySearch(MY_DEVICES, deviceId) >= 0) {
                return true;
            }
        }

        final SharedPreferences pref = LocationHelper.getPreferences(context, null);

        return pref.getBoolean("iap_" + feature, false) ||//
                pref.getBoolean("iap_full", false);
    }

    public static boolean isGracePeriod(final Context context) {
        final long now = System.currentTimeMillis();

        final SharedPreferences pref = LocationHelper.getPreferences(context, null);
        final int grace = pref.getInt("grace", 5);

        // A negative "grace" value means the grace period never ends.
        final boolean always = grace < 0;
        final boolean gracePeriod = //
                always ? //
                        true //
                        : ((now - pref.getLong("firstTime", 0)) <= GRACE_PERIOD //
                        * grace);

        final boolean paid = FeatureLicense.isFeatureValid(context, "full");
        // A paid full license always ends the grace period, whatever the dates say.
        final boolean grace2 = !paid && gracePeriod;

        AnalyticsTracker.getInstance(context).setUserProperty("gracePeriod", "" + grace2);

        return grace2;
    }
}
