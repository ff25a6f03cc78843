/*
 * Receives messages from paired wearables and acts on each one according to its path.
 * Image-loading commands become intents to LoadImageService that carry the sender's node id.
 * Preference queries are answered from the shared preferences, the license check or the current
 * location, and the replies are sent back through the WearLoader. Other paths send attributions,
 * cancel alarms or open the main activity for a purchase. prefs and loader are set in onCreate and
 * cleared after onDestroy, and the preference handlers hold lock while they read them.
 */
package de.syrero.rain.wear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import de.syrero.android.core.provider.Attributions;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.util.CancelAlarmsTask;
import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class WearService extends WearableListenerService {
    /**
     * Guards prefs and loader between the lifecycle methods and the preference handlers, so the
     * release after onDestroy waits for any handler still holding the lock.
     */
    Object lock = new Object();

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The release is posted to a Handler on the current thread's looper and runs after the
        // current message; because it takes lock, it cannot happen in the middle of a preference
        // reply.
        Handler h = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    prefs = null;
                    loader.release();
                }
            }

        };
        h.postDelayed(r, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set under lock, which pairs with the locked release posted by onDestroy.
        synchronized (lock) {
            prefs = LocationHelper.getPreferences(this, null);
            loader = WearLoader.getInstance(this);
        }
    }

    SharedPreferences prefs = null;

    WearLoader loader = null;

    @Override
    public void onPeerDisconnected(Node peer) {
        // A peer that disconnects is treated like a loadImageStop message from that node.
        Intent i = new Intent("stop", null, this, LoadImageService.class);
        i.putExtra("node", peer.getId());
        startService(i);
    }

    @Override
    public void onPeerConnected(Node peer) {
        // nothing to do
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Each branch compares the whole path exactly; an unknown path is only logged.
        String path = messageEvent.getPath();
        if (path.equals("loadImageStart")) {
            Intent i = new Intent("start", null, this, LoadImageService.class);
            i.putExtra("node", messageEvent.getSourceNodeId());
            startService(i);
        } else if (path.equals("loadImageStop")) {
            Intent i = new Intent("stop", null, this, LoadImageService.class);
            i.putExtra("node", messageEvent.getSourceNodeId());
            startService(i);
        } else if (path.equals("loadImage")) {
            byte[] data = messageEvent.getData();
            String dataS;
            try {
                // Payloads are decoded as UTF-8; the platform-charset fallback runs only if that
                // encoding is unsupported.
                dataS = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                dataS = new String(data);
            }
            try {
                // The payload is expected to be a five-element array of url, zoom, index, fresh
                // flag and hd flag; e.g. ["u", 7, 0, true, false] gives image_url "u",
                // image_realZoom 7 and image_index 0. A missing or mistyped element throws
                // JSONException, which is logged, and no intent is sent.
                JSONArray json = new JSONArray(dataS);

                Intent i = new Intent("loadImage", null, this,
                        LoadImageService.class);
                i.putExtra("node", messageEvent.getSourceNodeId());
                i.putExtra("image_url", json.getString(0));
                i.putExtra("image_realZoom", json.getInt(1));
                i.putExtra("image_index", json.getInt(2));
                i.putExtra("image_fresh", json.getBoolean(3));
                i.putExtra("image_hd", json.getBoolean(4));

                startService(i);
            } catch (JSONException e) {
                Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + dataS);
            }
        } else if (path.equals("stopImageLoading")) {
            byte[] data = messageEvent.getData();
            String dataS;
            try {
                dataS = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                dataS = new String(data);
            }

            Intent i = new Intent("stopImageLoading", null, this,
                    LoadImageService.class);
            i.putExtra("node", messageEvent.getSourceNodeId());
            // The whole payload is the url, with no JSON around it.
            i.putExtra("image_url", dataS);

            startService(i);
        } else if (path.equals("getPreference_boolean")
                || path.equals("getPreference_int")
                || path.equals("getPreference_long")
                || path.equals("getPreference_float")) {
            // The payload is [key, default], and the reply carries the stored value or the
            // default; e.g. ["k", 3] on getPreference_int with nothing stored under k answers 3.
            synchronized (lock) {
                byte[] data = messageEvent.getData();
                String dataS;
                try {
                    dataS = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    dataS = new String(data);
                }
                try {
                    JSONArray args = new JSONArray(dataS);
                    String arg0 = args.getString(0);
                    try {
                        if (path.equals("getPreference_boolean")) {
                            // iap_wear is answered from the license check for the wear feature,
                            // ignoring both any stored value and the sent default.
                            if (arg0.equals("iap_wear"))
                                loader.sendBooleanPreference(arg0,
                                    LicenseManager
                                        .isFeatureValidAll(this,
                                            "wear"));
                            else {
                                boolean arg1 = args.getBoolean(1);
                                arg1 = prefs.getBoolean(arg0, arg1);
                                loader.sendBooleanPreference(arg0,
                                        arg1);
                            }
                        } else if (path.equals("getPreference_int")) {
                            int arg1 = args.getInt(1);
                            arg1 = prefs.getInt(arg0, arg1);
                            loader.sendIntPreference(arg0, arg1);
                        } else if (path.equals("getPreference_long")) {
                            long arg1 = args.getLong(1);
                            arg1 = prefs.getLong(arg0, arg1);
                            loader.sendLongPreference(arg0, arg1);
                        } else if (path.equals("getPreference_float")) {
                            // JSON numbers are read as double and narrowed to float before the
                            // lookup.
                            float arg1 = (float) args.getDouble(1);
                            arg1 = prefs.getFloat(arg0, arg1);
                            loader.sendFloatPreference(arg0, arg1);
                        }
                    } catch (ClassCastException e) {
                        Log.w("RainAlarm", "key " + arg0, e);
                        throw e;
                    }
                } catch (JSONException e) {
                    Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + dataS);
                } catch (WearLoader.NoConnectionAvailableException e) {
                    Log.w("RainAlarm", "no wear connection available", e);
                }
            }
        } else if (path.equals("getPreferences")) {
            synchronized (lock) {
                byte[] data = messageEvent.getData();
                String dataS;
                try {
                    dataS = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    dataS = new String(data);
                }
                // Declared outside the try so that the ClassCastException log can name the key
                // being processed.
                String arg0 = null;
                try {
                    JSONArray args = new JSONArray(dataS);

                    // triples of key, type name and default value
                    String[] argNames = new String[args.length() / 3];
                    String[] argTypes = new String[args.length() / 3];
                    Object[] argDefaults = new Object[args.length() / 3];
                    // The array length must be a multiple of three; e.g. ["a",
                    // "java.lang.Integer", 5, "b", "java.lang.Boolean", true] gives two entries,
                    // the stored int for a or 5, and the stored boolean for b or true.
                    for (int i = 0; i < args.length(); i = i + 3) {
                        arg0 = args.getString(i);
                        String arg1 = args.getString(i + 1);

                        argNames[i / 3] = arg0;
                        argTypes[i / 3] = arg1;
                        // A type name that matches none of the four branches leaves that entry's
                        // value null, while its name and type are still sent.
                        if (arg1.equals("java.lang.Boolean")) {
                            if (arg0.equals("iap_wear"))
                                argDefaults[i / 3] = Boolean.valueOf(LicenseManager
                                    .isFeatureValidAll(this,
                                        "wear"));
                            else {
                                boolean arg2 = args.getBoolean(i + 2);
                                arg2 = prefs.getBoolean(arg0, arg2);
                                argDefaults[i / 3] = Boolean.valueOf(arg2);
                            }
                        } else if (arg1.equals("java.lang.Integer")) {
                            int arg2 = args.getInt(i + 2);
                            arg2 = prefs.getInt(arg0, arg2);
                            argDefaults[i / 3] = Integer.valueOf(arg2);
                        } else if (arg1.equals("java.lang.Long")) {
                            long arg2 = args.getLong(i + 2);
                            arg2 = prefs.getLong(arg0, arg2);
                            argDefaults[i / 3] = Long.valueOf(arg2);
                        } else if (arg1.equals("java.lang.Float")) {
                            float arg2 = (float) args.getDouble(i + 2);
                            // The actual coordinates come from the current location in place of
                            // the stored value and the sent default, taking element 1 for latitude
                            // and element 0 for longitude.
                            if (arg0.equals("latitude_actual"))
                                arg2 = (float) LocationUtil.queryCurrentLocation(
                                    this, null)[1];
                            else if (arg0
                                    .equals("longitude_actual"))
                                arg2 = (float) LocationUtil.queryCurrentLocation(
                                    this, null)[0];
                            else
                                arg2 = prefs.getFloat(arg0, arg2);

                            // fix wrong values
                            if (arg0.equals("latitude_actual")) {
                                // Out-of-range coordinates fall back to the country location; e.g.
                                // a latitude of 90 exceeds 85 and is replaced, while 84 is kept.
                                if (arg2 < -85f || arg2 > 85f)
                                    arg2 = (float) LocationHelper
                                            .getCountryLocation(this)[1];
                            } else if (arg0
                                    .equals("longitude_actual")) {
                                if (arg2 < -180f || arg2 > 180f)
                                    arg2 = (float) LocationHelper
                                            .getCountryLocation(this)[0];
                            }

                            argDefaults[i / 3] = Float.valueOf(arg2);
                        }
                    }
                    // Sent once for the whole batch after every entry is filled, so an exception
                    // earlier in the loop sends nothing.
                    loader.sendPreferences(argNames, argTypes, argDefaults);
                } catch (ClassCastException e) {
                    Log.w("RainAlarm", "key " + arg0, e);
                    throw e;
                } catch (JSONException e) {
                    Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + dataS);
                } catch (WearLoader.NoConnectionAvailableException e) {
                    Log.w("RainAlarm", "no wear connection available", e);
                }
            }
        } else if (path.equals("copyrights")) {
            // Providers are loaded on every request, and this branch does not take lock.
            ArrayList<Attributions.Copyright> copyrights = Attributions.loadProviders(
                this, false, AppResources.ArrayIds.providers);
            try {
                loader.sendCopyrights(copyrights);
            } catch (WearLoader.NoConnectionAvailableException e) {
                Log.w("RainAlarm", "no wear connection available", e);
            }
        } else if (path.equals("closeNotis")) {
            byte[] data = messageEvent.getData();
            String dataS = null;
            // A message without data passes null to CancelAlarmsTask.
            if (data != null) {
                try {
                    dataS = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    dataS = new String(data);
                }
            }

            // cancelAlarms is called directly with an empty argument array, so it runs on the
            // current thread.
            new CancelAlarmsTask(this, dataS).cancelAlarms(new Void[0]);
        } else if (path.equals("buyWear")) {
            Intent i = new Intent("null", null, this, RainUtil.getMainActivityClass(this));
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; the
            // buyWear extra marks this launch for the main activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("buyWear", true);
            startActivity(i);
        } else {
            Log.w("RainAlarm", "onMessageReceived path not supported " + path);
        }
    }
}
