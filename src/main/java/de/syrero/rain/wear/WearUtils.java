package de.syrero.rain.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import de.syrero.rain.wear.task.SynchronizedDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WearUtils implements WearConstants {
    /**
     * Each is created on first request by its synchronized getter and reused afterwards.
     */
    private static DateFormat httpDateFormat, timeFormat, hhmmFormat;

    /**
     * Stays 3 if the reflective lookup of SDK_INT fails for any reason.
     */
    static int sdkVersion = 3;

    static {
        try {
            sdkVersion = Build.VERSION.class.getField("SDK_INT").getInt(null);
        } catch (Throwable e) {
            // ignore
        }
    }


    /**
     * The one shared list; callers lock on it, and setCopyrights replaces its contents without
     * swapping the reference.
     */
    private static ArrayList<Copyright> copyrights = new ArrayList<>();

    public static SharedPreferences getPreferences(final Context c) {
        return c.getSharedPreferences("MRain", Context.MODE_PRIVATE);
    }

    public static synchronized DateFormat getHttpDateFormat() {
        if (httpDateFormat == null) {
            httpDateFormat = new SynchronizedDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH), UTC);
        }

        return httpDateFormat;
    }

    /**
     * Returns every byte up to end of stream, an empty array for an empty stream, or null after an
     * IOException; the stream is closed in every case.
     */
    public static byte[] readFully(InputStream in) {
        try {
            byte[] bytes = new byte[0];

            byte[] data = new byte[512];

            while (true) {
                int r = in.read(data);

                if (r < 0) {
                    break;
                }

                // The buffer grows by exactly r bytes per read, so a 1300-byte stream needs reads
                // of 512, 512 and 276 bytes.
                byte[] newArray = new byte[bytes.length + r];

                System.arraycopy(bytes, 0, newArray, 0, bytes.length);
                System.arraycopy(data, 0, newArray, bytes.length, r);

                bytes = newArray;
            }

            return bytes;
        } catch (IOException e) {
            Log.w("RainAlarm", "failed reading from stream " + in.toString(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
        }
        return null;
    }

    public static int getSdkVersion() {
        return sdkVersion;
    }

    public static synchronized DateFormat getTimeFormat(final Context c) {
        if (timeFormat == null) {
            timeFormat = new SynchronizedDateFormat(android.text.format.DateFormat.getTimeFormat(c));
        }

        return timeFormat;
    }

    public static synchronized DateFormat getHhmmFormat() {
        if (hhmmFormat == null) {
            hhmmFormat = new SynchronizedDateFormat(new SimpleDateFormat("HHmm", Locale.ENGLISH), UTC);
        }

        return hhmmFormat;
    }

    /**
     * Each element is preceded by sep, so ["a","b"] with ", " yields ", a, b".
     */
    public static String join(Context context, List<String> list, String sep) {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            b.append(sep).append(list.get(i));
        }

        return b.toString();
    }

    /**
     * Returns the shared list itself, not a copy, so iterating it needs the same lock.
     */
    public static ArrayList<Copyright> getCopyrights() {
        synchronized (copyrights) {
            return copyrights;
        }
    }

    public static void setCopyrights(ArrayList<Copyright> copyrights) {
        synchronized (WearUtils.copyrights) {
            WearUtils.copyrights.clear();
            WearUtils.copyrights.addAll(copyrights);
        }
    }

    /**
     * lat1/lat2 act as the box's upper and lower latitude and lon1/lon2 as its west and east
     * longitude; e.g. a region spanning 45..55 N and 5..15 E matches the box 48..50 N, 10..12 E.
     */
    private static ArrayList<String> findCopyrightsInBounds(final Context context, final float lon1, final float lon2, final float lat1, final float lat2) {
        ArrayList<String> copyrights = new ArrayList<>(1);

        synchronized (WearUtils.copyrights) {
            ArrayList<Copyright> _copyrights = WearUtils.getCopyrights();

            String lastCopyright = null;
            for (Copyright c : _copyrights) {
                // The two lon1 > lon2 clauses handle a box that wraps across the date line by
                // testing only one longitude edge; a text equal to the previously added one is
                // skipped, so only consecutive duplicates are dropped.
                if (((c.south < lat1 && c.north > lat2 && c.east > lon1 && c.west < lon2) ||
                        (lon1 > lon2 && c.north > lat2 && c.east > lon1 && c.south < lat1) ||
                        (lon1 > lon2 && c.south < lat1 && c.north > lat2 && c.west < lon2)) &&
                        (copyrights.size() == 0 || !lastCopyright.equals(c.text))
                        ) {
                    copyrights.add(c.text);
                    lastCopyright = c.text;
                }
            }

            return copyrights;
        }
    }

    public static ArrayList<String> findCopyrightsAt(final Context context, final double lon1, final double lon2, final double lat1, final double lat2) {
        return findCopyrightsInBounds(context, (float) lon1, (float) lon2, (float) lat1, (float) lat2);
    }

    public static class Copyright {
        /**
         * Bounds are latitudes and longitudes as floats; text is the notice shown for that region.
         */
        public Copyright(float north, float south, float west, float east, String text) {
            this.north = north;
            this.south = south;
            this.west = west;
            this.east = east;
            this.text = text;
        }

        public float north, south, west, east;
        public String text;
    }
}
