package de.syrero.android.core.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;

/**
 * Process-wide wrapper around Firebase Analytics. Failures are sent to Crashlytics and never
 * thrown to callers.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;
    FirebaseAnalytics firebaseAnalytics;

    private AnalyticsTracker(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The first context passed creates the singleton, and later contexts are ignored.
     */
    public static AnalyticsTracker getInstance(Context context) {

        synchronized (AnalyticsTracker.class) {
            if (instance == null) {
                instance = new AnalyticsTracker(context);
            }

            return instance;
        }
    }

    /**
     * Log a custom event for use with Google Analytics for Firebase.
     *
     * @param name   The name of the event to log. Must be between 1 to 40
     *               characters.
     * @param params The optional params with the event.
     */
    public void logEvent(
            @NonNull @Size(min = 1, max = 40) String name, Bundle params) {
        try {
            firebaseAnalytics.logEvent(name, params);

            // Only "dialog" events are also written to the Crashlytics log.
            if (name != null && name.equals("dialog")) {
                Crashlytics.log(name + ": " + params);
            }
        }
        catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Set the value of a custom user property.
     *
     * @param name  The name of the user property to associate with the value.
     *              Must be between 1 to 24 characters.
     * @param value The value of the user property. The maximum supported length is
     *              36 characters.
     */
    public void setUserProperty(
            @NonNull @Size(min=1, max=24) String name,
            @Nullable @Size(max=36) String value) {

        try {
            firebaseAnalytics.setUserProperty(name, value);
        }
        catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Analytics collection follows the enabled flag, but performance collection is forced off on
     * API level 19 and below.
     */
    public void setCollectionEnabled(boolean enabled) {

        try {
            firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
        catch (Throwable t) {
            Crashlytics.logException(t);
        }

        int sdk = DeviceInfo.getSdkVersion();

        // performance collection stays off on API level 19 and below
        if (sdk <= 19) {
            enabled = false;
        }

        try {
            FirebasePerformance fperf = FirebasePerformance.getInstance();
            fperf.setPerformanceCollectionEnabled(enabled);
        }
        catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }
}
