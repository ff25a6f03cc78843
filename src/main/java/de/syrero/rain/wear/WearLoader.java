package de.syrero.rain.wear;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import de.syrero.android.core.provider.Attributions;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.TileCache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WearLoader {
    /**
     * Thrown when the client did not connect or no watch node is reachable; callers in this
     * package log it and carry on.
     */
    public static class NoConnectionAvailableException extends Exception {
        public NoConnectionAvailableException() {
            super();
        }

        public NoConnectionAvailableException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Current shared instance; replaced, not reused, once its reference count has dropped to zero.
     */
    private static WearLoader instance;
    /**
     * connecting means a result from the client is still pending, and connected means the client
     * is usable. Both are changed under the connected monitor, which also carries the wait and
     * notify signals.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Cached ids of connected watch nodes, also used as the monitor for loading them; nodesLoaded
     * marks the cache as filled.
     */
    ArrayList<String> nodeIds = new ArrayList<String>(1);
    boolean nodesLoaded = false;

    /**
     * Turns client callbacks into flag changes and wakes one thread waiting in awaitConnected;
     * other waiters notice within their one-second wait slice.
     */
    private class ConnectionHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle connectionHint) {
            synchronized (connected) {
                connecting.set(false);
                connected.set(true);

                connected.notify();
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            synchronized (connected) {
                connecting.set(false);
                connected.set(false);

                connected.notify();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            synchronized (connected) {
                // A suspended connection is treated as pending again, so connecting stays true and
                // waiters keep waiting instead of failing.
                connecting.set(true);
                connected.set(false);

                connected.notify();
            }
        }
    }

    private Context context;
    private GoogleApiClient client;

    private WearLoader(Context context) {
        this.context = context;

        // Counts the creating caller before the client exists, so the new instance starts at one
        // reference.
        retain();

        ConnectionHandler handler = new ConnectionHandler();

        // Set before connect so awaitConnected blocks until a callback reports success or failure
        // instead of failing at once.
        connecting.set(true);

        client = new GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(handler).addOnConnectionFailedListener(handler).build();

        client.connect();
    }

    public synchronized static WearLoader getInstance(Context context) {
        // An instance whose count already fell to zero is being torn down, so tryRetain refuses
        // and a new one is created with a fresh client.
        if (instance == null || !instance.tryRetain()) {
            instance = new WearLoader(context);
        }

        return instance;
    }

    private void sendJson(JSONArray json, String path) throws NoConnectionAvailableException {
        // Throws NoConnectionAvailableException before any encoding if no node is known.
        Collection<String> nodeIds = getNodeIds();

        byte[] jsonBytes;
        String string = json.toString();

        try {
            // UTF-8 is a charset every Java platform must support, so the default-charset fallback
            // only satisfies the checked exception.
            jsonBytes = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            jsonBytes = string.getBytes();
        }

        for (String nodeId : nodeIds) {
            try {
                Wearable.MessageApi.sendMessage(client, nodeId, path, jsonBytes);
            } catch (NullPointerException ex) {
                Log.w("RainAlarm", "NullPointer " + nodeId + " " + (client != null));
            }
        }
    }

    private void retain() {
        int acquired = refCount.incrementAndGet();

        // Incrementing a count left negative by extra releases, for example -1 to 0, throws
        // instead of reviving the instance.
        if (acquired <= 0) {
            throw new IllegalStateException("aquired.incrementAndGet() <= 0");
        }
    }

    private void awaitConnected() throws NoConnectionAvailableException {
        synchronized (connected) {
            try {
                // Waits in one-second slices while a connection attempt is pending; an interrupt
                // ends the wait and falls through to the check below.
                while (!connected.get() && connecting.get()) {
                    connected.wait(1000L);
                }
            } catch (InterruptedException ex) {
                Log.w("RainAlarm", "waiting for connected interrupted");
            }

            // A failed connection, a release or an interrupt before connecting all end here as
            // NoConnectionAvailableException.
            if (!connected.get()) {
                throw new NoConnectionAvailableException();
            }
        }
    }

    private boolean tryRetain() {
        int count;

        // Compare-and-set loop that increments only from a positive count, so a concurrent release
        // to zero cannot be undone; count 2 becomes 3, while count 0 returns false.
        do {
            count = refCount.get();

            if (count <= 0) {
                return false;
            }
        } while (!refCount.compareAndSet(count, count + 1));

        return true;
    }

    public Collection<String> getNodeIds() throws NoConnectionAvailableException {
        synchronized (nodeIds) {
            /* an empty node list is only reloaded off the main thread */
            if (nodesLoaded && nodeIds.size() == 0 && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                nodesLoaded = false;
            }

            if (!nodesLoaded) {
                awaitConnected();

                // The set drops duplicate ids before they are added to the cached list.
                HashSet<String> nodeIds = new HashSet<String>();

                // await() blocks until the node list arrives, which is why an empty list is not
                // reloaded on the main thread.
                for (Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
                    Log.w("RainAlarm", "got connected " + node.getDisplayName() + " " + node.getId());

                    nodeIds.add(node.getId());
                }

                // The list is only ever extended; a reload happens only when it is empty, so it
                // never gathers stale ids.
                this.nodeIds.addAll(nodeIds);

                nodesLoaded = true;
            }

            if (this.nodeIds.size() == 0) {
                throw new NoConnectionAvailableException("no nodes available");
            }

            // Returns the cached list itself, not a copy.
            return this.nodeIds;
        }
    }

    public void notifyOutOfMemory(String node) throws NoConnectionAvailableException {
        awaitConnected();

        // Goes only to the requesting node, with no payload.
        Wearable.MessageApi.sendMessage(client, node, "loadOutOfMemory", null);
    }

    public void sendFloatPreference(String key, float value) throws NoConnectionAvailableException {
        try {
            JSONArray json = new JSONArray();

            // The payload is a two-element JSON array, key then value, such as ["someKey", 3] for
            // an int preference.
            json.put(0, key);
            json.put(1, value);

            sendJson(json, "getPreference_float");
        } catch (JSONException ex) {
            Log.w("RainAlarm", "problem generating loadImage JSON " + ex.getMessage(), ex);
        }
    }

    public void sendIntPreference(String key, int value) throws NoConnectionAvailableException {
        try {
            JSONArray json = new JSONArray();

            json.put(0, key);
            json.put(1, value);

            sendJson(json, "getPreference_int");
        } catch (JSONException ex) {
            Log.w("RainAlarm", "problem generating loadImage JSON " + ex.getMessage(), ex);
        }
    }

    public void sendLongPreference(String key, long value) throws NoConnectionAvailableException {
        try {
            JSONArray json = new JSONArray();

            json.put(0, key);
            json.put(1, value);

            sendJson(json, "getPreference_long");
        } catch (JSONException ex) {
            Log.w("RainAlarm", "problem generating loadImage JSON " + ex.getMessage(), ex);
        }
    }

    public void sendImage(String url, TileCache.ByteEntry entry, String node) throws NoConnectionAvailableException {
        awaitConnected();

        // The auto-appended id gives each put its own data item path under /image, so one image
        // does not overwrite another.
        PutDataMapRequest dataMap = PutDataMapRequest.createWithAutoAppendedId("/image");

        // Only images from this host (the watch's base-map tiles) are marked urgent, so the data
        // layer sends them at once.
        if (url.startsWith("http://osm.radarmaps.example")) {
            dataMap.setUrgent();
        }

        // The asset key is the url itself; the optional last-modified asset uses the same url
        // behind a prefix.
        dataMap.getDataMap().putAsset(url, Asset.createFromBytes(entry.data));

        if (entry.time != null) {
            String lastModified = RainUtil.getDateFormat().format(entry.time.getTime());

            byte[] lastModifiedBytes;

            try {
                lastModifiedBytes = lastModified.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                lastModifiedBytes = lastModified.getBytes();
            }

            dataMap.getDataMap().putAsset("lastModified_" + url, Asset.createFromBytes(lastModifiedBytes));
        }

        // The send time is stored twice: as a formatted UTF-8 string asset and as raw
        // milliseconds.
        long timestamp = System.currentTimeMillis();
        String timeStr = RainUtil.getDateFormat().format(timestamp);
        byte[] bytes;

        try {
            bytes = timeStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = timeStr.getBytes();
        }

        dataMap.getDataMap().putAsset("timestamp_", Asset.createFromBytes(bytes));
        dataMap.getDataMap().putLong("timestamp2_", timestamp);

        PutDataRequest request = dataMap.asPutDataRequest();

        // If the put throws a null pointer, the node gets a failure message for this url instead
        // of "loaded".
        try {
            Wearable.DataApi.putDataItem(client, request);
        } catch (NullPointerException ex) {
            sendFailure(node, url);

            return;
        }

        byte[] urlBytes;

        try {
            urlBytes = url.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            urlBytes = url.getBytes();
        }

        // Sent only after the data item was handed to the data layer, carrying the url as its
        // payload.
        Wearable.MessageApi.sendMessage(client, node, "loaded", urlBytes);
    }

    public void sendFailure(String node, String url) throws NoConnectionAvailableException {
        awaitConnected();

        byte[] urlBytes;

        try {
            urlBytes = url.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            urlBytes = url.getBytes();
        }

        Wearable.MessageApi.sendMessage(client, node, "loadFailure", urlBytes);
    }


    public void sendBooleanPreference(String key, boolean value) throws NoConnectionAvailableException {
        try {
            JSONArray json = new JSONArray();

            json.put(0, key);
            json.put(1, value);

            sendJson(json, "getPreference_boolean");
        } catch (JSONException ex) {
            Log.w("RainAlarm", "problem generating loadImage JSON " + ex.getMessage(), ex);
        }
    }

    public void sendCopyrights(ArrayList<Attributions.Copyright> copyrights) throws NoConnectionAvailableException {
        awaitConnected();

        client.isConnected();
        isConnected();

        PutDataMapRequest dataMap = PutDataMapRequest.create("/copyrights");

        try {
            JSONArray json = new JSONArray();

            // Each entry becomes [top, left, bottom, right, text].
            for (Attributions.Copyright c : copyrights) {
                JSONArray cjson = new JSONArray();

                cjson.put(c.top);
                cjson.put(c.left);
                cjson.put(c.bottom);
                cjson.put(c.right);
                cjson.put(c.copyright);

                json.put(cjson);
            }

            json.put(System.currentTimeMillis());

            String string = json.toString();

            dataMap.getDataMap().putString("copyrights", string);

            PutDataRequest request = dataMap.asPutDataRequest();

            Wearable.DataApi.putDataItem(client, request);
        } catch (JSONException ex) {
            Log.w("RainAlarm", "problem generating copyrights JSON " + ex.getMessage(), ex);
        }
    }

    public void sendPreferences(String[] keysArray, String[] typeArray, Object[] valueArray) throws NoConnectionAvailableException {
        try {
            JSONArray json = new JSONArray();

            for (int i = 0; i < keysArray.length; ++i) {
                // Flat triples: entry i fills indices 3i to 3i+2, so two preferences give [key0,
                // type0, value0, key1, type1, value1]; typeArray and valueArray must be at least
                // as long as keysArray.
                int base = i * 3;

                json.put(base, keysArray[i]);
                json.put(base + 1, typeArray[i]);
                json.put(base + 2, valueArray[i]);
            }

            sendJson(json, "getPreferences");
        } catch (JSONException ex) {
            Log.w("RainAlarm", "problem generating loadImage JSON " + ex.getMessage(), ex);
        }
    }

    public void sendStart(String locationId) throws NoConnectionAvailableException {
        Collection<String> nodeIds = getNodeIds();

        // A null location id sends "start" with no payload.
        byte[] locationIdBytes = null;

        if (locationId != null) {
            try {
                locationIdBytes = locationId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                locationIdBytes = locationId.getBytes();
            }
        }

        for (String nodeId : nodeIds) {
            try {
                Wearable.MessageApi.sendMessage(client, nodeId, "start", locationIdBytes);
            } catch (NullPointerException ex) {
                Log.w("RainAlarm", "NullPointer " + nodeId + " " + (client != null));
            }
        }
    }

    public boolean isConnected() {
        synchronized (connected) {
            return connected.get();
        }
    }

    public void release() {
        // The last release tears the connection down; later getInstance calls see the count at
        // zero and build a new instance.
        int acquired = refCount.decrementAndGet();

        if (acquired <= 0) {
            // Clearing both flags and notifying lets a thread waiting in awaitConnected fail at
            // once with NoConnectionAvailableException.
            synchronized (connected) {
                connecting.set(false);
                connected.set(false);

                connected.notify();
            }

            if (client != null) {
                try {
                    client.disconnect();
                } catch (Throwable ex) {
                    Log.w("RainAlarm", ex);
                }

                client = null;
            }

            // A negative count means more releases than retains; the cleanup above has already run
            // before this throws.
            if (acquired < 0) {
                throw new IllegalStateException();
            }
        }
    }
}
