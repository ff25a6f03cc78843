package de.syrero.rain.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import de.syrero.rain.wear.util.SynchronizedDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WearUtil implements WearConstants {

    public static class MyProvider {

        public float top;
        public float left;
        public float bottom;
        public float right;
        public String copyright;

        public MyProvider(final float top, final float left, final float bottom, final float right, final String copyright) {
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.copyright = copyright;
        }
    }

    private static final String PREFERENCES = "MRain";
    static int sdk;

    static {
        // The default of 3 remains if reading Build.VERSION.SDK_INT by reflection fails.
        sdk = 3;

        try {
            final Field f = Build.VERSION.class.getField("SDK_INT");
            sdk = f.getInt(null);
        } catch (final Throwable e) {
            // keeps the default
        }
    }

    public static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static DateFormat PRETTY_TIME_FORMAT;

    /**
     * @param context
     * @return The localized time format, wrapped for synchronized use.
     */
    public static synchronized DateFormat getPrettyTimeFormat(final Context context) {
        // Built once from the first caller's context; later callers receive the same instance
        // regardless of their context.
        if (PRETTY_TIME_FORMAT == null) {
            PRETTY_TIME_FORMAT = new SynchronizedDateFormat(android.text.format.DateFormat.getTimeFormat(context));
        }

        return PRETTY_TIME_FORMAT;
    }

    private static ArrayList<MyProvider> providers = new ArrayList<MyProvider>();

    public static ArrayList<String> getProviderCopyrights(final Context context, final double left, final double top, final double right,
            final double bottom) {
        return getProviderCopyrights(context, (float) left, (float) top, (float) right, (float) bottom);
    }

    /**
     * A provider matches when its box overlaps the requested one on both axes, with top the larger
     * and bottom the smaller value. When left > right the horizontal test is split, so a provider
     * matches if it reaches past left or starts before right; e.g. with left 170 and right -170, a
     * provider spanning 175 to 179 matches through the second clause.
     */
    private static ArrayList<String> getProviderCopyrights(final Context context, final float left, final float top, final float right,
                                                                final float bottom) {
        final ArrayList<String> copyrights = new ArrayList<String>(1);

        // Locking the shared list keeps setProviders from changing it during the loop; the local
        // name shadows the field but refers to the same list.
        synchronized (providers) {
            final ArrayList<MyProvider> providers = getProviders();

            String lastCopyright = null;

            for (final MyProvider p : providers) {
                if ((p.left < right && p.top > bottom && p.right > left && p.bottom < top)
                        || (left > right && p.top > bottom && p.right > left && p.bottom < top)
                        || (left > right && p.left < right && p.top > bottom && p.bottom < top)) {
                    // Only consecutive duplicates are dropped: texts A, A, B, A give [A, B, A].
                    // The size check keeps lastCopyright from being dereferenced while still null.
                    if (copyrights.size() == 0 || !lastCopyright.equals(p.copyright)) {
                        copyrights.add(p.copyright);
                        lastCopyright = p.copyright;
                    }
                }
            }

            return copyrights;
        }
    }

    /**
     * p1 holds [left, top] and p2 holds [right, bottom].
     */
    public static ArrayList<String> getProviderCopyrights(final Context context, final double[] p1, final double[] p2) {
        return getProviderCopyrights(context, p1[0], p1[1], p2[0], p2[1]);
    }

    /**
     * Returns the shared list itself, not a copy; callers iterating it should hold its lock as
     * getProviderCopyrights does.
     */
    public static ArrayList<MyProvider> getProviders() {
        synchronized (providers) {
            return providers;
        }
    }

    public static int getSdk() {
        return sdk;
    }

    private static DateFormat FORMAT;
    private static DateFormat TIME_FORMAT;

    /**
     * @return The server date format in UTC, wrapped for synchronized use.
     */
    public static synchronized DateFormat getServerDateFormat() {
        // The synchronized method ensures only one instance is created and then shared by every
        // caller.
        if (FORMAT == null) {
            FORMAT = new SynchronizedDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH), UTC);
        }

        return FORMAT;
    }

    /**
     * @return The server time format in UTC, wrapped for synchronized use.
     */
    public static synchronized DateFormat getServerTimeFormat() {
        if (TIME_FORMAT == null) {
            TIME_FORMAT = new SynchronizedDateFormat(new SimpleDateFormat("HHmm", Locale.ENGLISH), UTC);
        }

        return TIME_FORMAT;
    }

    /**
     * Each source is preceded by the separator, including the first: ["A", "B"] with ", " gives ",
     * A, B".
     */
    public static String getSource(Context context, List<String> sources, String separator) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < sources.size(); i++) {
            sb.append(separator).append(sources.get(i));
        }

        return sb.toString();
    }

    /**
     * @param context
     * @param feature
     * @return Whether the package manager reports the given feature.
     */
    public static boolean hasSystemFeature(final Context context, final String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * Reads the whole resource and decodes it as UTF-8; returns null if reading fails, and the
     * stream is closed in every case.
     */
    public static String loadRawTextFile(final Context context, final int resId) {
        final InputStream inputStream = context.getResources().openRawResource(resId);

        try {
            byte[] data = new byte[0];
            final byte[] buffer = new byte[16384];
            int l;

            // read returns -1 at the end; each chunk is appended by copying everything read so far
            // into a new array sized exactly to the new total.
            while ((l = inputStream.read(buffer)) >= 0) {
                final byte[] data2 = new byte[data.length + l];
                System.arraycopy(data, 0, data2, 0, data.length);
                System.arraycopy(buffer, 0, data2, data.length, l);
                data = data2;
            }

            return new String(data, "UTF-8");
        } catch (final IOException e) {
            Log.w("RainAlarm", "loadRawTextFile " + resId, e);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (final IOException e) {

                }
        }

        return null;
    }

    /**
     * Loads a stream and closes it, returning a byte array. Returns null if
     * reading fails.
     *
     * @param inputStream the stream to load.
     * @return byte array of the stream's content.
     */
    public static byte[] loadStream(final InputStream inputStream) {
        try {
            byte[] data = new byte[0];
            final byte[] buffer = new byte[512];
            int l;

            // Same growth scheme as loadRawTextFile, with a 512-byte read buffer.
            while ((l = inputStream.read(buffer)) >= 0) {
                final byte[] data2 = new byte[data.length + l];
                System.arraycopy(data, 0, data2, 0, data.length);
                System.arraycopy(buffer, 0, data2, data.length, l);
                data = data2;
            }

            return data;
        } catch (final IOException e) {
            Log.w("RainAlarm", "failed reading from stream " + inputStream.toString(), e);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (final IOException e) {

                }
        }

        return null;
    }

    /**
     * Clears and refills the shared list in place under its lock, so the instance returned by
     * getProviders stays the same and readers holding the lock never see a half-filled list.
     */
    public static void setProviders(ArrayList<MyProvider> providers) {
        synchronized (WearUtil.providers) {
            WearUtil.providers.clear();
            WearUtil.providers.addAll(providers);
        }
    }
}
