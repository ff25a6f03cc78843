/*
 * Keeps the main and extra user locations and their widget assignments in per-location
 * SharedPreferences files, and updates the main location from device positions. File names come
 * from the package prefix, and the main location (null id) uses the base file, which also lists
 * the extra location ids and the automatic-location settings. Automatic fixes flow through
 * automaticLocationChanged, which stores them, notifies the app's LocationUpdater and asks
 * CheckLocationService to re-evaluate. Coordinates travel as double[2] arrays with longitude at
 * index 0 and latitude at index 1.
 */
package de.syrero.android.core.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.syrero.android.core.CoreConstants;
import de.syrero.android.core.R2;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.util.IntStringComparator;
import de.syrero.android.core.util.PermissionUtil;
import de.syrero.android.core.util.WidgetUtil;
import de.syrero.geo.Mercator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class LocationHelper implements CoreConstants {
    /**
     * Monitor for the lazy creation of INSTANCE.
     */
    private static final Object INSTANCE_SYNC = new Object();
    private static final String PREFERENCES_RAINALARM = "MRain";
    private static final String PREFERENCES_UNWETTER = "UnwetterActivity";
    /**
     * Threshold for locationEquals, in whatever unit Mercator.haversineDistance returns.
     */
    private static final double LOCATION_EQUALS_DISTANCE = 0.5d;
    private static LocationUpdater INSTANCE;

    public static void automaticLocationChanged(Context context,
            double[] location, long time, float accuracy, float speed) {
        automaticLocationChanged(context, location, time, accuracy, speed,
                "automaticLocationChanged");
    }

    /**
     * Doubles are compared exactly, so any change is stored; identical coordinates skip storing,
     * notifying and the service check. Invalid coordinates are dropped without any report.
     */
    public static void automaticLocationChanged(Context context,
            double[] location, long time, float accuracy, float speed,
            String reason) {
        final double[] current = queryCurrentLocation(context, null);
        final SharedPreferences prefs = getPreferences(context, null);
        if (current[0] != location[0] || current[1] != location[1]) {
            if (isValidLocation(location)) {
                final Editor editor = prefs.edit();
                // Index 1 is written as latitude and index 0 as longitude.
                editor.putString("latitude_actual",
                        Double.toString(location[1]));
                editor.putString("longitude_actual",
                        Double.toString(location[0]));
                editor.putFloat("location_accuracy_actual", accuracy);
                editor.putFloat("location_speed_actual", speed);
                // The previous fix time moves to xytime_actual_before, -1 when none was stored, so
                // the two latest timestamps stay available.
                long timeOld = prefs.getLong("xytime_actual", -1);
                editor.putLong("xytime_actual_before", timeOld);
                editor.putLong("xytime_actual", time);
                editor.apply();

                // Called after apply(), whose in-memory update is immediate, so the listener reads
                // the new values.
                getInstance(context).locationChanged(context, null);

                // A geofence exit skips the service check; every other reason, null included,
                // triggers it.
                if (null == reason || !reason.equals("GeofenceReceiver.exit"))
                    checkLocationService(context, reason);
            }
        }
    }

    public static void checkLocationService(Context context, String reason) {
        checkLocationService(context, false, reason);
    }

    public static void checkLocationService(Context context, boolean force,
            String reason) {
        Intent intent = null;
        try {
            intent = new Intent("checkLocationService", null, context,
                    CheckLocationService.class);
            intent.putExtra("force", force);
            intent.putExtra("origin", reason);
            context.startService(intent);
        } catch (SecurityException se) {
            // When starting the service throws SecurityException, the same intent is scheduled
            // through DeviceInfo.setAlarmWhileIdle one second later with RTC_WAKEUP.
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching pending
            // intent instead of adding another.
            PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            DeviceInfo.setAlarmWhileIdle(alarmMgr,
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000, alarmIntent);
        }
    }

    /**
     * Maps the guessed country code, ignoring case, to a fixed {longitude, latitude} pair. Codes
     * not listed get the same pair as "us"; e.g. "DE" returns {13.398889, 52.500556}.
     */
    public static double[] getCountryLocation(Context context) {
        String cc = guessCountry(context);

        if (cc.equalsIgnoreCase("us")) {
            return new double[] { -77.036667d, 38.895111d };
        } else if (cc.equalsIgnoreCase("pr")) {
            return new double[] { -66.100000d, 18.450000d };
        } else if (cc.equalsIgnoreCase("gu")) {
            return new double[] { 144.750000d, 13.479167d };
        } else if (cc.equalsIgnoreCase("ca")) {
            return new double[] { -75.666667d, 45.400000d };
        } else if (cc.equalsIgnoreCase("gb") || cc.equalsIgnoreCase("uk")) {
            return new double[] { -.127500d, 51.507222d };
        } else if (cc.equalsIgnoreCase("ie")) {
            return new double[] { -6.259722d, 53.347778d };
        } else if (cc.equalsIgnoreCase("de")) {
            return new double[] { 13.398889d, 52.500556d };
        } else if (cc.equalsIgnoreCase("nl")) {
            return new double[] { 5.550000d, 52.316667d };
        } else if (cc.equalsIgnoreCase("be")) {
            return new double[] { 4.350000d, 50.850000d };
        } else if (cc.equalsIgnoreCase("es")) {
            return new double[] { -3.700000d, 40.433333d };
        } else if (cc.equalsIgnoreCase("pt")) {
            return new double[] { -9.150000d, 38.766667d };
        } else if (cc.equalsIgnoreCase("au")) {
            return new double[] { 149.124444d, -35.308056d };
        } else if (cc.equalsIgnoreCase("no")) {
            return new double[] { 10.683333d, 59.933333d };
        } else if (cc.equalsIgnoreCase("tw")) {
            return new double[] { 121.633333d, 25.033333d };
        } else if (cc.equalsIgnoreCase("my")) {
            return new double[] { 101.693333d, 3.147500d };
        } else if (cc.equalsIgnoreCase("sg")) {
            return new double[] { 103.833333d, 1.283333d };
        } else if (cc.equalsIgnoreCase("bn")) {
            return new double[] { 114.942217d, 4.890283d };
        } else if (cc.equalsIgnoreCase("is")) {
            return new double[] { -21.933333, 64.133333d };
        } else if (cc.equalsIgnoreCase("si")) {
            return new double[] { 14.508333, 46.055556d };
        } else if (cc.equalsIgnoreCase("hr")) {
            return new double[] { 15.983333d, 45.816667d };
        } else if (cc.equalsIgnoreCase("cs")) {
            return new double[] { 20.462222d, 44.820556d };
        } else if (cc.equalsIgnoreCase("it")) {
            return new double[] { 12.500000d, 41.900000d };
        } else if (cc.equalsIgnoreCase("ar")) {
            return new double[] { -58.381667d, -34.603333d };
        } else if (cc.equalsIgnoreCase("jp")) {
            return new double[] { 139.691700d, 35.689506d };
        } else if (cc.equalsIgnoreCase("kr")) {
            return new double[] { 126.977969d, 37.566536d };
        } else if (cc.equalsIgnoreCase("bm")) {
            return new double[] { -64.783333d, 32.300000d };
        } else if (cc.equalsIgnoreCase("sv")) {
            return new double[] { -89.190000d, 13.690000d };
        } else if (cc.equalsIgnoreCase("ru")) {
            return new double[] { 37.616667d, 55.750000d };
        } else if (cc.equalsIgnoreCase("by")) {
            return new double[] { 27.566667d, 53.900000d };
        } else if (cc.equalsIgnoreCase("ua")) {
            return new double[] { 30.523333d, 50.450000d };
        } else if (cc.equalsIgnoreCase("at")) {
            return new double[] { 16.372500d, 48.208889d };
        } else if (cc.equalsIgnoreCase("mx")) {
            return new double[] { -99.133333d, 19.433333d };
        } else if (cc.equalsIgnoreCase("ph")) {
            return new double[] { 120.966667d, 14.583333d };
        } else if (cc.equalsIgnoreCase("bm")) {
            return new double[] { -64.783333d, 32.300000d };
        } else if (cc.equalsIgnoreCase("mo")) {
            return new double[] { 113.550000d, 22.166667d };
        } else if (cc.equalsIgnoreCase("hk")) {
            return new double[] { 114.157690, 22.285520d };
        } else
            return new double[] { -77.036667d, 38.895111d };
    }

    /**
     * Builds the app-specific LocationUpdater once by reflection, chosen by package prefix, and
     * returns that object afterwards. Unknown packages and load failures throw
     * IllegalStateException; newInstance needs an accessible no-argument constructor.
     */
    public static LocationUpdater getInstance(Context context) {
        synchronized (INSTANCE_SYNC) {
            if (null == INSTANCE) {
                String packageName = context.getPackageName();
                if (packageName == null)
                    throw new IllegalStateException("packageName null");

                String className;
                if (packageName.startsWith("de.syrero.rain"))
                    className = "de.syrero.rain.core.util.LocationUtil";
                else if (packageName.startsWith("de.syrero.unwetter"))
                    className = "de.syrero.unwetter.gm.util.UnwetterLocationUtil";
                else
                    throw new IllegalStateException("packageName " + packageName);

                try {
                    Class<?> imp = Class.forName(className);
                    INSTANCE = (LocationUpdater) imp.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("packageName " + packageName,
                            e);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * For the main location in automatic mode, blocks up to 5 s for a device fix. It adopts the
     * fix when it is newer than xytime_actual, differs from the stored point and passes
     * isValidLocation; otherwise the stored point comes back unchanged.
     */
    public static double[] getLastLocation(Context context, String id) {
        SharedPreferences prefs = getPreferences(context, null);
        double[] location = queryCurrentLocation(context, id);
        if (null == id && shouldBeAutomaticLocation(context)) {
            double[] current = new double[] { location[0], location[1] };
            long locationTime = prefs.getLong("xytime_actual", -1);
            LocationManager lm = (LocationManager) context.getSystemService(
                    Context.LOCATION_SERVICE);
            // Only GPS and network are searched, and the client disconnects after its one read.
            Location loc = new LastLocationFinder(context, lm, false,
                    true).awaitLocation();
            // E.g. a stored time of 1000 and a fix time of 900 keep the stored point even if the
            // positions differ.
            if (loc != null && loc.getTime() > locationTime) {
                if (current[0] != loc.getLongitude()
                        || current[1] != loc.getLatitude()) {
                    double[] ll = new double[] {
                            loc.getLongitude(),
                            loc.getLatitude() };
                    if (isValidLocation(ll)) {
                        location[0] = loc.getLongitude();
                        location[1] = loc.getLatitude();
                        // Persists and broadcasts the adopted fix; the returned array already
                        // holds the new values.
                        automaticLocationChanged(context, location,
                                loc.getTime(), loc.getAccuracy(),
                                loc.getSpeed());
                    }
                }
            }
        }
        return location;
    }

    /**
     * Searches the main location first; null is returned both for the main location and when no
     * location lists widgetId.
     */
    public static String getLocationId(Context context, int widgetId) {
        String[] locations = getLocationIds(context);
        for (String location : locations) {
            int[] ids = getWidgetIds(context, location);
            for (int id : ids) {
                if (id == widgetId) {
                    return location;
                }
            }
        }
        return null;
    }

    public static String[] getLocationIds(Context context) {
        // collection of all locations, but not the main location
        SharedPreferences prefs = getPreferences(context, null);
        ArrayList<String> set = new ArrayList<>(prefs.getStringSet("locations",
                Collections.<String>emptySet()));

        Collections.sort(set, new IntStringComparator());

        // Slot 0 stays null for the main location, and the stored ids fill slots 1..n in
        // IntStringComparator order.
        String[] array = new String[set.size() + 1];
        int i = 1;
        for (Iterator<String> it = set.iterator(); it.hasNext();) {
            array[i] = it.next();
            i++;
        }

        array[0] = null;

        return array;
    }

    /**
     * Gathers each location that lists at least one of the ids. The HashSet drops duplicates and
     * has no defined order, and a null entry stands for the main location.
     */
    public static String[] getLocationIds(Context context, int[] ids) {
        final HashSet<String> locations = new HashSet<>();
        final String[] all = getLocationIds(context);
        for (int id : ids) {
            for (String location : all) {
                int[] wids = getWidgetIds(context, location);
                for (int wid : wids) {
                    if (wid == id) {
                        locations.add(location);
                        break;
                    }
                }
            }
        }
        return locations.toArray(new String[locations.size()]);
    }

    /**
     * A null id gives the main-location resource name; a missing or blank stored name gives the
     * no-name resource.
     */
    public static String getName(Context context, String id) {
        String name;
        if (null == id) {
            name = context.getString(R2.string.config_locationMain);
        } else {
            SharedPreferences prefs = getPreferences(context, id);
            name = prefs.getString("name", null);
            if (null == name || name.trim().length() == 0) {
                name = context.getString(R2.string.config_location_noname);
            }
        }

        return name;
    }

    public static String getNewId(Context context) {
        // collection of all locations, but not the main location
        SharedPreferences prefs = getPreferences(context, null);
        Set<String> set = prefs.getStringSet("locations",
                Collections.<String>emptySet());

        if (set.isEmpty())
            return "1";

        ArrayList<String> list = new ArrayList<>(set);
        Collections.sort(list, new IntStringComparator());

        // The new id is the id sorted last plus one, e.g. a last id of "4" yields "5"; a
        // non-numeric id makes parseInt throw NumberFormatException.
        String max = list.get(list.size() - 1);
        return "" + (Integer.parseInt(max) + 1);
    }

    public static SharedPreferences getPreferences(Context context, String id) {
        String name = getPreferencesName(context, id);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Example: package "de.syrero.rain..." with id "3" gives "MRainX_3", and a null id gives
     * "MRain".
     */
    public static String getPreferencesName(Context context, String id) {
        String packageName = context.getPackageName();
        // Only the two known package prefixes are supported; getInstance uses the same rule.
        if (packageName == null)
            throw new IllegalStateException("packageName null");

        String name;
        if (packageName.startsWith("de.syrero.rain"))
            name = PREFERENCES_RAINALARM;
        else if (packageName.startsWith("de.syrero.unwetter"))
            name = PREFERENCES_UNWETTER;
        else
            throw new IllegalStateException("packageName " + packageName);

        if (null == id)
            return name;
        else
            return name + "X_" + id;
    }

    /**
     * Returns the location's widget ids sorted ascending, which moveWidget's binarySearch needs.
     * For the main location, widgets known to WidgetUtil that no extra location claims are added
     * and written back, so unassigned widgets default to main.
     */
    public static int[] getWidgetIds(Context context, String id) {
        SharedPreferences prefs = getPreferences(context, id);
        Set<String> set = prefs.getStringSet("widgets",
                Collections.<String>emptySet());
        if (null == id) {
            // Add widgets that belong to no location to the main location's
            // widgets.
            Set<String> locations = prefs.getStringSet("locations",
                    Collections.<String>emptySet());

            // Seeding with main's own widgets keeps them from being counted as missing.
            HashSet<String> other = new HashSet<>(set);
            for (String location : locations) {
                if (location != null) {
                    SharedPreferences prefs2 = getPreferences(context,
                            location);
                    Set<String> w = prefs2.getStringSet("widgets",
                            Collections.<String>emptySet());
                    other.addAll(w);
                }
            }

            int[] widgetIds = WidgetUtil.getWidgetIds(context);
            HashSet<String> missing = new HashSet<>();
            for (int widgetId : widgetIds) {
                String sid = widgetId + "";
                if (!other.contains(sid)) {
                    missing.add(sid);
                }
            }

            // Writes only when something was found, into a fresh set, because a set returned by
            // getStringSet must not be modified.
            if (missing.size() > 0) {
                set = new HashSet<>(set);
                set.addAll(missing);

                Editor editor = prefs.edit();
                editor.putStringSet("widgets", set);
                editor.apply();
            }
        }

        Iterator<String> it = set.iterator();
        int[] array = new int[set.size()];
        for (int i = 0; i < array.length; i++) {
            // Each stored entry must parse as an int, or NumberFormatException escapes.
            array[i] = Integer.parseInt(it.next());
        }

        Arrays.sort(array);

        return array;
    }

    /**
     * Uses the mobile network's country when available, else the default locale's country, which
     * may be empty and then hits getCountryLocation's default.
     */
    private static String guessCountry(Context context) {
        String country = null;
        TelephonyManager tm = DeviceInfo.getTelephonyManager(context);
        if (tm != null) {
            country = tm.getNetworkCountryIso();
        }

        if (country == null || country.length() == 0) {
            country = Locale.getDefault().getCountry();
        }

        return country;
    }

    /**
     * Requests fine location if it is missing. On the first attempt (attempt == 0) it does not ask
     * while a rationale should be shown. The request code is 1122 + attempt. Returns true only when
     * a request was issued.
     */
    public static boolean handleLocationPermission(int attempt,
            Activity activity) {
        if (!PermissionUtil.hasPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (attempt > 0 || !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity,
                        new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION },
                        1122 + attempt);
                return true;
            }
        }

        return false;
    }

    /**
     * Like shouldBeAutomaticLocation, but also needs GPS or network enabled. privacyPolicy
     * defaults to false and location_main_automatic to true, so automatic mode starts only once
     * privacyPolicy is set.
     */
    public static boolean isAutomaticLocation(Context context) {
        SharedPreferences prefs = getPreferences(context, null);
        LocationManager lm = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        return prefs.getBoolean("privacyPolicy", false) &&
                prefs.getBoolean("location_main_automatic", true) &&
                (isProviderEnabled(lm, LocationManager.GPS_PROVIDER) ||
                        isProviderEnabled(
                                lm, LocationManager.NETWORK_PROVIDER)) &&
                PermissionUtil.hasPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Any exception is logged and read as disabled, so a failing provider query yields false.
     */
    public static boolean isProviderEnabled(LocationManager lm,
            String provider) {
        try {
            return lm.isProviderEnabled(provider);
        } catch (Exception ex) {
            Log.i("SyreroCore", "ignoring isProviderEnabled " + provider, ex);
            return false;
        }
    }

    /**
     * Checks the validity of a location.
     *
     * @param l
     *            the location to check
     * @return true if the location is valid
     */
    public static boolean isValidLocation(double[] l) {
        // Accepts longitude in [-180, 180] and latitude in [-85, 85], and rejects Double.MIN_VALUE
        // and positive values up to 2.8E-300. E.g. the {360, 360} default from
        // queryCurrentLocation fails, while {0, 0} passes.
        return (l != null && l[0] <= 180 && l[1] <= 85 && l[0] >= -180
                && l[1] >= -85 && l[0] != Double.MIN_VALUE
                && l[1] != Double.MIN_VALUE
                && (l[0] <= 0 || l[0] > 2.8E-300)
                && (l[1] <= 0 || l[1] > 2.8E-300));
    }

    public static boolean locationEquals(double[] l1, double[] l2) {
        return Mercator.haversineDistance(l1, l2) <= LOCATION_EQUALS_DISTANCE;
    }

    public static boolean locationIdExists(Context context, String id) {
        // The main location always exists.
        if (null == id)
            return true;
        else {
            SharedPreferences prefs = getPreferences(context, null);
            Set<String> locations = prefs.getStringSet("locations",
                    Collections.<String>emptySet());
            return locations != null && locations.contains(id);
        }
    }

    /**
     * Moves widgetId from the first location listing it, main first, to location id. It adds the
     * widget to the target, then rewrites the source's list without it, removing the key when it
     * empties. It stops if source and target are the same.
     */
    public static void moveWidget(Context context, String id, int widgetId) {
        String[] locations = getLocationIds(context);
        int[] widgetIds = new int[0];
        String last = null;
        boolean exists;
        for (String location : locations) {
            // For the main location this can also persist unassigned widgets, as a side effect of
            // getWidgetIds.
            int[] ids = getWidgetIds(context, location);
            exists = Arrays.binarySearch(ids, widgetId) >= 0;
            if (exists) {
                last = location;
                widgetIds = ids;
                break;
            }
        }

        // Both main (null) or equal ids means the widget is already in place.
        if ((null == last && null == id) ||
                (last != null && id != null && last.equals(id))) {
            return;
        }

        SharedPreferences prefs = getPreferences(context, id);
        Editor editor = prefs.edit();
        // Copied because a set from getStringSet must not be modified.
        Set<String> set = new HashSet<>(prefs.getStringSet("widgets",
                Collections.<String>emptySet()));
        set.add(Integer.toString(widgetId));
        editor.putStringSet("widgets", set);
        editor.apply();

        prefs = getPreferences(context, last);
        editor = prefs.edit();
        set = new HashSet<>();
        for (int wid : widgetIds) {
            if (wid != widgetId)
                set.add(Integer.toString(wid));
        }
        if (set.size() == 0) {
            editor.remove("widgets");
        } else {
            editor.putStringSet("widgets", set);
        }
        editor.apply();
    }

    /**
     * For the main location in automatic mode, reads the *_actual keys that
     * automaticLocationChanged writes; otherwise reads the *_new keys of the given location's
     * file. Missing keys give 360, which isValidLocation rejects.
     */
    public static double[] queryCurrentLocation(Context context, String id) {
        SharedPreferences prefs = LocationHelper.getPreferences(context, id);
        double[] location = new double[2];
        if (null == id && shouldBeAutomaticLocation(context)) {
            try {
                location[0] = Double.parseDouble(prefs.getString(
                        "longitude_actual", "360"));
                location[1] = Double.parseDouble(prefs.getString(
                        "latitude_actual", "360"));
            } catch (ClassCastException ignoreException) {
                try {
                    location[0] = prefs.getFloat("longitude_actual", 360);
                    location[1] = prefs.getFloat("latitude_actual", 360);
                } catch (ClassCastException ignoreException2) {
                    location[0] = Double.parseDouble(prefs.getString(
                            "longitude_actual", "360"));
                    location[1] = Double.parseDouble(prefs.getString(
                            "latitude_actual", "360"));
                }
            }
        } else {
            try {
                location[0] = Double.parseDouble(prefs.getString(
                        "longitude_new", "360"));
                location[1] = Double.parseDouble(prefs.getString(
                        "latitude_new", "360"));
            } catch (ClassCastException ignoreException) {
                try {
                    location[0] = prefs.getFloat("longitude_new", 360);
                    location[1] = prefs.getFloat("latitude_new", 360);
                } catch (ClassCastException ignoreException2) {
                    location[0] = Double.parseDouble(prefs.getString(
                            "longitude_new", "360"));
                    location[1] = Double.parseDouble(prefs.getString(
                            "latitude_new", "360"));
                }
            }
        }
        return location;
    }

    /**
     * The same consent and permission check as isAutomaticLocation without needing an enabled
     * provider, so stored automatic fixes are still used when providers are off.
     */
    public static boolean shouldBeAutomaticLocation(Context context) {
        SharedPreferences prefs = getPreferences(context, null);
        return prefs.getBoolean("privacyPolicy", false) &&
                prefs.getBoolean("location_main_automatic", true) &&
                PermissionUtil.hasPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Geofencing needs automatic mode with neither force flag set.
     */
    public static boolean useGeofence(Context context) {
        SharedPreferences prefs = getPreferences(context, null);
        return isAutomaticLocation(context) &&
                !prefs.getBoolean("location_force_old", false) &&
                !prefs.getBoolean("location_force_old2", false);
    }
}
