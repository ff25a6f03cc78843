/*
 * Base class for registering a Firebase push token together with the device location on a server.
 * Subclasses supply the preference keys, the parameter string, the network call and the update
 * rule. The current token lives under the primary key and the previous one under the secondary
 * key, both in the global (null-id) preferences. Parameters and the last sent coordinates are
 * stored per id. sendIfChanged decides whether a new send is needed. registerAndStore performs the
 * send through sendLocation and saves the token only when the server answers 200 and messages have
 * been seen arriving.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.location.LocationUpdater;

import java.io.IOException;

public abstract class PushRegistration {

    protected final Context context;

    protected PushRegistration(final Context context) {
        this.context = context;
    }

    /**
     * Moves the current primary value into the secondary key before writing the new token.
     * Placeholder values are read back as null, and writing null with putString removes the key,
     * so no placeholder becomes the secondary value.
     */
    private void saveRegistrationId(final String registrationId) {
        final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        final String old = readStoredValue(getPrimaryKey());

        SharedPreferences.Editor prefsEdit = prefs.edit();

        prefsEdit.putString(getSecondaryKey(), old);
        prefsEdit.putString(getPrimaryKey(), registrationId);

        prefsEdit.apply();

        if (registrationId != null) {
            AnalyticsTracker.getInstance(context).setUserProperty("gcm", "" + true);
        }
    }

    private String readStoredValue(String key) {
        final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        // Null, empty, "MESSENGER" and "BLACKLISTED" all count as no stored value.
        String v = prefs.getString(key, null);

        if (v == null || v.length() == 0 || //
                v.equals("MESSENGER") || //
                v.equals("BLACKLISTED"))
            v = null;

        return v;
    }

    /**
     * Returns false only when a first send is on record, no message has ever been received and the
     * first send was 30 minutes or more ago. For example, with "gcm_firstSent" 45 minutes old and
     * no "gcm_firstReceived", the result is false.
     */
    private boolean canReceiveMessages() {
        final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        final long firstSent = prefs.getLong("gcm_firstSent", -1);

        if (prefs.contains("gcm_firstReceived") || firstSent == -1) {
            return true;
        }

        if (System.currentTimeMillis() - firstSent < 30 * 60 * 1000) {
            return true;
        }

        return false;
    }

    public abstract int sendLocation(String id, double longitude, double latitude, StringBuilder log) throws HttpIOException;

    /**
     * Returns 1 when a send is needed, -1 when the location is unchanged, or whatever shouldUpdate
     * decides. It checks in this order: parameter changes, a forced server send, an equal
     * location, and finally both locations valid.
     */
    public int sendIfChanged(final String id, final int requestType, final boolean forceServer, final StringBuilder log) {
        final LocationUpdater u = LocationHelper.getInstance(context);

        // A non-positive interval falls back to the updater's default before it reaches
        // shouldUpdate.
        int intervalCurrent = u.getInterval(context);
        if (intervalCurrent <= 0) {
            intervalCurrent = u.getIntervalDefault(context);
        }

        final String token = getStoredRegistrationId();
        final String oldParams = getStoredParameters(id);
        // The stored token and the preferred registration ID go into the parameter string. Any
        // change in either, or in the subclass's other parameters, forces a send.
        String newParams = buildParameters(id, token, getRegistrationId(), requestType).toString();
        if (!oldParams.equals(newParams)) {
            log.append("params different - new ").append(newParams).append(" old ").append(oldParams);
            return 1;
        }

        double[] loc;

        if (requestType == 0) {
            // Request type 0 uses the same 360/360 pair as the stored default. With no stored
            // coordinates it therefore compares as the same location and yields -1, unless a
            // server send is forced.
            loc = new double[]{360.0, 360.0};
        } else {
            loc = LocationHelper.queryCurrentLocation(context, id);
        }

        final double[] oldLoc = new double[2];
        SharedPreferences pref = LocationHelper.getPreferences(context, id);

        // If parsing fails, the failed entry and any entry after it stay 0.0, and the error is
        // reported to Crashlytics.
        try {
            oldLoc[0] = Double.parseDouble(pref.getString("gcm_longitude", "360"));
            oldLoc[1] = Double.parseDouble(pref.getString("gcm_latitude", "360"));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        boolean useServer = forceServer;

        if (forceServer) {
            // The send and receive timestamps are kept in the global preferences, so a per-id
            // lookup switches there.
            if (id != null) {
                pref = LocationHelper.getPreferences(context, null);
            }

            long lastSentCheck = pref.getLong("gcm_lastSent", -1);
            long lastReceived = pref.getLong("gcm_lastReceived", -1);

            long max = (lastReceived > lastSentCheck) ? lastReceived : lastSentCheck;
            long now = System.currentTimeMillis();

            // The max > 0 test ignores the -1 defaults. For example, a last send 2 hours ago with
            // nothing received gives max as that send time, so the forced send is dropped.
            // shouldUpdate still receives the caller's original forceServer value.
            if (max > 0 && now - max < 60 * 60 * 24 * 1000) {
                log.append("forceServer disabled, ");
                useServer = false;
            }
        }

        // Stays 1 when either location fails validation, so invalid data leads to a send.
        int result = 1;

        if (useServer) {
            log.append("forceServer");
        } else if (loc[0] == oldLoc[0] && loc[1] == oldLoc[1]) {
            log.append("same location");
            result = -1;
        } else if (LocationHelper.isValidLocation(loc) && LocationHelper.isValidLocation(oldLoc)) {
            result = shouldUpdate(forceServer, intervalCurrent, loc, oldLoc, log);
        } else {
            log.append("location not valid new ").append(!LocationHelper.isValidLocation(loc)) //
                    .append(" old ").append(!LocationHelper.isValidLocation(oldLoc));
        }

        return result;
    }

    /**
     * An invalid location returns 200 without contacting the server or saving the token. A non-200
     * code throws with that code, and a registration that never received messages throws with -5.
     * In both cases the stored token stays as it was.
     */
    public int registerAndStore(String token, final String id, double longitude, double latitude, final StringBuilder log) throws HttpIOException {
        if (!LocationHelper.isValidLocation( //
                new double[]{longitude, latitude})) {
            return 200;
        }

        int code = sendLocation(id, longitude, latitude, log);

        if (code != 200) {
            throw new HttpIOException("not ok " + code, null, code);
        } else if (!canReceiveMessages()) {
            throw new HttpIOException("Not able to receive messages", null, -5);
        }

        saveRegistrationId(token);

        return code;
    }

    public abstract int shouldUpdate(boolean force, int intervalCurrent, double[] loc, double[] oldLoc, StringBuilder message);

    public abstract String getPrimaryKey();

    /**
     * Returns an empty string when nothing is stored, so callers can compare with equals without a
     * null check.
     */
    public String getStoredParameters(String id) {
        final SharedPreferences pref = LocationHelper.getPreferences(context, id);
        String params = pref.getString("gcm_parameters", "");
        if (params == null) {
            params = "";
        }
        return params;
    }

    public abstract StringBuilder buildParameters(String id, String oldGcmId, String newGcmId, int requestType);

    /**
     * Writes the parameters and removes the stored coordinates. The next sendIfChanged or
     * isSameLocation then compares against the 360/360 default.
     */
    protected void storeParameters(String id, String parameters) {
        SharedPreferences pref = LocationHelper.getPreferences(context, id);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("gcm_parameters", parameters);
        edit.remove("gcm_latitude");
        edit.remove("gcm_longitude");

        edit.apply();

        SharedPreferences pref2 = pref;
        SharedPreferences.Editor edit2 = edit;

        if (id != null) {
            pref2 = LocationHelper.getPreferences(context, null);
            edit2 = pref2.edit();
        }
        edit2.apply();
    }

    protected void storeParametersAndLocation(final String id, final String params, //
                                              double longitude, double latitude) {
        SharedPreferences pref = LocationHelper.getPreferences(context, id);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("gcm_parameters", params);
        // Double.toString output parses back to the identical double, so the exact == comparisons
        // in sendIfChanged and isSameLocation can match later.
        edit.putString("gcm_latitude", Double.toString(latitude));
        edit.putString("gcm_longitude", Double.toString(longitude));

        edit.apply();

        SharedPreferences pref2 = pref;
        SharedPreferences.Editor edit2 = edit;

        if (id != null) {
            pref2 = LocationHelper.getPreferences(context, null);
            edit2 = pref2.edit();
        }

        long now = System.currentTimeMillis();

        // "gcm_firstSent" is written once and never moved forward, because canReceiveMessages
        // measures its 30-minute window from the first send. "gcm_lastSent" is refreshed on every
        // call.
        if (!pref2.contains("gcm_firstSent")) {
            edit2.putLong("gcm_firstSent", now);
        }
        edit2.putLong("gcm_lastSent", now);
        edit2.apply();
    }

    /**
     * Compares exactly against the stored pair. Missing coordinates default to 360, and a parse
     * failure keeps 360 for the entry that failed.
     */
    public boolean isSameLocation(final String id, final double longitude, final double latitude) {
        final SharedPreferences pref = LocationHelper.getPreferences(context, id);
        double longitudeOld = 360.0;
        double latitudeOld = 360.0;

        try {
            longitudeOld = Double.parseDouble(pref.getString("gcm_longitude", "360"));
            latitudeOld = Double.parseDouble(pref.getString("gcm_latitude", "360"));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return (longitude == longitudeOld) && (latitude == latitudeOld);
    }

    public abstract boolean performRegistration(final String id, final StringBuilder log);

    public abstract String getSecondaryKey();

    /**
     * Makes at most two attempts and treats placeholder tokens as missing. Returns null if both
     * attempts fail. Returns the passed-in token unchanged only when the thread is already
     * interrupted before the first attempt.
     */
    protected String fetchToken(String token) throws IOException {
        try {
            int count = 1;

            while (count <= 2 && !Thread.currentThread().isInterrupted()) {
                token = FirebaseInstanceId.getInstance().getToken();

                if (token == null || token.length() == 0 || //
                        token.equals("MESSENGER") || //
                        token.equals("BLACKLISTED")) {
                    token = null;
                } else {
                    break;
                }

                count++;
            }
        } catch (SecurityException e) {
            // Both exceptions are converted to IOException so callers handle a single failure
            // type.
            throw new IOException("Push notifications not allowed", e);
        } catch (IllegalStateException e) {
            throw new IOException("Push notifications not allowed", e);
        }

        return token;
    }

    public boolean register(final String id, final StringBuilder log) {
        return performRegistration(id, log);
    }

    public String getRegistrationId() {
        // Prefers the previous token in the secondary key and falls back to the current one.
        String token = readStoredValue(getSecondaryKey());

        if (token == null) {
            token = readStoredValue(getPrimaryKey());
        }

        return token;
    }

    public String fetchRegistrationId() throws IOException {
        // The stored token is returned only if fetching is skipped because the thread is
        // interrupted.
        return fetchToken(getStoredRegistrationId());
    }

    public void clearRegistration() {
        // Removes both tokens from the global preferences. Per-id parameters and coordinates are
        // kept.
        final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(getPrimaryKey());
        edit.remove(getSecondaryKey());

        edit.apply();
    }

    public String getStoredRegistrationId() {
        final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        // Applies the same placeholder filtering as readStoredValue, to the primary key.
        String v = prefs.getString(getPrimaryKey(), null);

        if (v == null || v.length() == 0 || //
                v.equals("MESSENGER") || //
                v.equals("BLACKLISTED"))
            v = null;

        return v;
    }
}
