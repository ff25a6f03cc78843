/*
 * Static helpers that read device and app state: preferences, raw resources, alarms, connectivity,
 * battery, location, Play services, packages and CPU count. The methods do not call each other,
 * except that setAlarmWhileIdle checks the SDK level that sdkVersion captures once. Two lazily
 * filled caches, cpuCount and telephonyManager, are shared across threads, and each is guarded by
 * its own lock object. Both are filled on first use and reused afterwards.
 */
package de.syrero.android.core.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.syrero.android.core.CoreConstants;
import de.syrero.geo.StringCodec;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceInfo implements CoreConstants {
    /**
     * Read once when the class loads; getSdkVersion returns this cached value.
     */
    static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Zero means not yet computed; getCpuCount fills it under cpuLock.
     */
    static int cpuCount;
    /**
     * Cached system service, filled by getTelephonyManager under telephonyLock.
     */
    private static TelephonyManager telephonyManager;
    private static final Object telephonyLock = new Object();
    static Object cpuLock = new Object();
    public static int getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Maps the string preference "volumeStream2" to an AudioManager stream: "0" is notification,
     * "1" is ring and "2" is music. A missing key reads as "0", and any other value, such as "3",
     * also falls back to the notification stream.
     */
    public static int getVolumeStream(SharedPreferences preferences) {
        int volumeStream = AudioManager.STREAM_NOTIFICATION;
        final String vs = preferences.getString("volumeStream2", "0");

        if (vs.equals("0")) {
            volumeStream = AudioManager.STREAM_NOTIFICATION;
        } else if (vs.equals("1")) {
            volumeStream = AudioManager.STREAM_RING;
        } else if (vs.equals("2")) {
            volumeStream = AudioManager.STREAM_MUSIC;
        }

        return volumeStream;
    }

    public static String readRawText(final Context context, final int rawId) {
        InputStream inputStream = context.getResources().openRawResource(rawId);

        try {
            byte[] buf = new byte[0];
            byte[] temp = new byte[16384];
            int read;
            int old;

            // Each pass allocates an array of old plus read bytes and copies both parts into it,
            // so buf grows to hold the whole resource. The loop ends when read returns -1 at end
            // of stream; reads of 16384 and then 100 bytes give a 16484-byte array.
            while ((read = inputStream.read(temp)) >= 0) {
                old = buf.length;
                byte[] ba = new byte[old + read];
                System.arraycopy(buf, 0, ba, 0, old);
                System.arraycopy(temp, 0, ba, old, read);
                buf = ba;
            }

            // Decodes the collected bytes as UTF-8. On an IOException the method logs and returns
            // null, and the stream is closed in either case.
            return new String(buf, "UTF-8");
        } catch (IOException e) {
            Log.w("AppCore", "loadRawTextFile " + rawId, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Prints the full stack trace of e, including causes, into the StringWriter and returns that
     * writer's underlying buffer.
     */
    public static StringBuffer getStackTrace(final Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);

        return stringWriter.getBuffer();
    }

    /**
     * On API 23 and above it calls setAndAllowWhileIdle through reflection. If the SDK is older,
     * or the lookup or call throws anything, it falls back to plain set with the same type, time
     * and intent.
     */
    public static void setAlarmWhileIdle(AlarmManager alarmManager,
            int rtcWakeup, long when, PendingIntent pi) {

        boolean done = false;

        if (getSdkVersion() >= 23) {
            try {
                Method setAndAllowWhileIdle = AlarmManager.class.getMethod("setAndAllowWhileIdle",
                        new Class[]{int.class, long.class, PendingIntent.class});

                setAndAllowWhileIdle.invoke(alarmManager,
                        new Object[]{rtcWakeup, when, pi});

                done = true;
            } catch (Throwable e) {
                // ignore
            }
        }

        if (!done) {
            alarmManager.set(rtcWakeup, when, pi);
        }
    }

    public static void setAlarm(final AlarmManager alarmManager,
            final int rtcWakeup, final long when, final PendingIntent pi) {

        alarmManager
                .set(rtcWakeup, when, pi);
    }

    /**
     * Concatenates the ANDROID_ID setting with Build.SERIAL and hashes the result into a
     * name-based UUID, so the same two inputs always give the same UUID string. A null ANDROID_ID
     * becomes the text "null" in the concatenation.
     */
    public static String getDeviceUuid(final Context context) {
        final String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + Build.SERIAL;

        try {
            // nameUUIDFromBytes hashes with MD5, and getBytes uses the platform default charset.
            return UUID.nameUUIDFromBytes(id.getBytes()).toString();
        } catch (AssertionError e) {
            // MD5 hashing may be unavailable
            return "noMD5";
        }
    }

    public static boolean isDebuggable(final Context context) {
        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);

            // Tests the application flag bit 0x2; the method returns false when the package
            // cannot be read.
            return (packageInfo.applicationInfo.flags & 0x2) == 0x2;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (RuntimeException e) {
        }

        return false;
    }

    /**
     * Resolves the default activity for MAIN with the HOME and DEFAULT categories. It returns that
     * activity's taskAffinity when set and otherwise its packageName. It returns null when nothing
     * resolves or any exception is thrown.
     */
    public static String getHomeActivityPackage(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            return resolveInfo != null && resolveInfo.activityInfo != null
                    && resolveInfo.activityInfo.taskAffinity != null ? resolveInfo.activityInfo.taskAffinity
                    : resolveInfo != null
                            && resolveInfo.activityInfo != null ? resolveInfo.activityInfo.packageName
                                    : null;
        } catch (Exception e) {
            Log.w("AppCore", "", e);
        }

        return null;
    }

    /**
     * Treats the device as on a mobile network unless the active network is Wi-Fi, WiMAX or
     * Ethernet. With no connectivity service or no active network it also returns true.
     */
    public static boolean isOnMobileNetwork(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return true;
        }

        final NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();

        if (networkInfo == null) {
            return true;
        }

        return networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                && networkInfo.getType() != ConnectivityManager.TYPE_WIMAX
                && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET;
    }

    // comma characters of several scripts, sorted for binary search
    private static final char[] punctuation = (new char[]{',', '\u02bb', '\u060c',
            '\u2e32', '\u2e34', '\u2e41', '\u3001', '\ufe10', '\ufe11', '\ufe50', '\ufe51', '\uff0c', '\uff64',
            '\u00b7', '\u055d', '\u07f8', '\u1363', '\u1802', '\u1808', '\ua4fe', '\ua4fe', '\ua6f5'});
    static {
        // The literal list is not in ascending order, since later entries are smaller than earlier
        // ones, so it must be sorted here before isPunctuation can binary-search it.
        Arrays.sort(punctuation);
    }

    public static boolean isPunctuation(char c) {
        return Arrays.binarySearch(punctuation, c) >= 0;
    }

    /**
     * Play services count as available both when ready and when only a version update is required.
     * Any other status, or any throwable such as a missing library class, yields false.
     */
    public static boolean isPlayServicesAvailable(final Context context) {
        boolean available = false;

        try {
            int versionCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(context);

            available = versionCode == ConnectionResult.SUCCESS
                    || versionCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;

        } catch (Throwable t) {
            // ignore missing play services
            Log.w("AppCore",
                    "ignoring " + t.getMessage());
        }

        return available;
    }

    public static String getErrorReport(final Throwable e) {
        // Prefixes the stack trace with the current date and time in the default locale's format
        // plus a space, then passes the combined text through StringCodec.encode.
        final DateFormat format = DateFormat.getDateTimeInstance();
        final String timestamp = format.format(new Date()) + " ";

        return StringCodec.encode(timestamp + getStackTrace(e).toString());
    }

    public static boolean isPluggedIn(final Context context) {
        boolean charging = false;

        try {
            // A null receiver makes registerReceiver return the current sticky battery intent
            // without registering anything. EXTRA_PLUGGED is 0 on battery and non-zero for any
            // plug type. A missing intent or an IllegalArgumentException leaves the result false.
            final Intent batteryIntent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryIntent != null) {
                final int plugged = batteryIntent
                        .getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                charging = plugged != 0;
            }
        } catch (IllegalArgumentException e) {
            // ignore
        }

        return charging;
    }

    /**
     * Uses the given LocationManager, or looks one up when it is null. It returns true if a GPS
     * provider exists and otherwise checks for a network provider. Any exception during a check,
     * including a missing manager, counts as no provider.
     */
    public static boolean isLocationAvailable(Context context,
            LocationManager locationManager) {

        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        boolean hasLocations = false;
        try {
            hasLocations = locationManager
                    .getProvider(LocationManager.GPS_PROVIDER) != null;
        } catch (Exception e) {
        }
        if (!hasLocations) {
            try {
                hasLocations = locationManager
                        .getProvider(LocationManager.NETWORK_PROVIDER) != null;
            } catch (Exception e) {
            }
        }

        return hasLocations;
    }

    @TargetApi(25)
    public static void stubForApi25(Context context, Class receiver, int count) {

    }

    public static boolean hasSystemFeature2(Context context, String feature) {
        final PackageManager packageManager = context.getPackageManager();

        return packageManager.hasSystemFeature(feature);
    }

    /**
     * Counts entries in /sys/devices/system/cpu whose whole name is "cpu" plus exactly one digit,
     * so "cpu0" to "cpu9" match and "cpu10" or "cpufreq" do not. The count is cached under
     * cpuLock. If the directory cannot be listed, files is null and files.length throws, so the
     * count becomes 1; a NoSuchMethodError also gives 1. An empty listing leaves the cache at 0,
     * so the next call scans again.
     */
    public static int getCpuCount() {
        synchronized (cpuLock) {
            if (cpuCount == 0) {
                try {
                    class CpuFileFilter implements FileFilter {
                        @Override
                        public boolean accept(File pathname) {
                            if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                                return true;
                            }
                            return false;
                        }

                    }

                    File dir = new File("/sys/devices/system/cpu/");
                    File[] files = dir.listFiles(new CpuFileFilter());

                    cpuCount = files.length;
                } catch (Exception e) {
                    // default to 1 if the directory can't be read
                    cpuCount = 1;
                }
                catch (NoSuchMethodError e) {
                    // default to 1 if the files can't be filtered
                    cpuCount = 1;
                }
                return cpuCount;
            } else {
                return cpuCount;
            }
        }
    }

    /**
     * The first context to call fixes the cached service, and later calls return it whatever
     * context they pass. A null result from getSystemService is not kept, so the lookup repeats.
     */
    public static TelephonyManager getTelephonyManager(
            final Context context) {

        synchronized (telephonyLock) {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
        }

        return telephonyManager;
    }
}
