/*
 * Reference-counted singleton around a GoogleApiClient for the Wearable API that sends messages to
 * the connected nodes. getInstance either creates the client or adds a reference, and close
 * releases one, disconnecting when the count reaches zero. ConnectionListener2 updates the
 * connecting and connected flags under the monitor of connected, which waitForConnection waits on.
 * getNodes waits for the connection, blocks on the node lookup and caches the node ids. Every send
 * method resolves the nodes first and then sends its message path, with an optional UTF-8 payload,
 * to each node.
 */
package de.syrero.rain.wear;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WearLoader2 {

	/**
	 * Thrown when the client does not become connected or when no node is connected.
	 */
	public static class NoConnectionAvailableException2 extends Exception {

        private static final long serialVersionUID = 1L;

        public NoConnectionAvailableException2() {
            super();
        }

        public NoConnectionAvailableException2(final String detailMessage) {
            super(detailMessage);
        }

	};

    /**
     * Each callback changes both flags under the connected monitor and then notifies it, so a
     * thread in waitForConnection re-checks the flags at once instead of waiting out its second.
     */
    private class ConnectionListener2 implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(final Bundle connectionHint) {
            synchronized (connected) {
                connecting.set(false);
                connected.set(true);
                connected.notify();
            }
        }

        @Override
        public void onConnectionFailed(final ConnectionResult result) {
            synchronized (connected) {
                connecting.set(false);
                connected.set(false);
                connected.notify();
            }
        }

        @Override
        public void onConnectionSuspended(final int cause) {
            synchronized (connected) {
                connecting.set(true);
                connected.set(false);
                connected.notify();
            }
        }
    }

	/**
	 * Message paths sent to the nodes; the receiving side has to match these strings exactly.
	 */
	private static final String MESSAGE_BUY_WEAR = "buyWear";
	private static final String MESSAGE_CLOSE_NOTIS = "closeNotis";
	private static final String MESSAGE_LOAD_IMAGE = "loadImage";
	private static final String MESSAGE_LOAD_IMAGE_START = "loadImageStart";
	private static final String MESSAGE_LOAD_IMAGE_STOP = "loadImageStop";
	private static final String MESSAGE_STOP_IMAGE_LOADING = "stopImageLoading";

	public static final String MESSAGE_COPYRIGHTS = "copyrights";
	public static final String MESSAGE_GET_PREFERENCES = "getPreferences";
	public static final String MESSAGE_GET_PREFERENCE_BOOLEAN = "getPreference_boolean";
	public static final String MESSAGE_GET_PREFERENCE_LONG = "getPreference_long";
	public static final String MESSAGE_GET_PREFERENCE_INT = "getPreference_int";
	public static final String MESSAGE_GET_PREFERENCE_FLOAT = "getPreference_float";

	/**
	 * These equal getClass().getName() of the boxed types, which is what getPreferences sends. For
	 * example, a Float default is sent as "java.lang.Float".
	 */
	public static final String CLASS_GET_PREFERENCES_BOOLEAN = "java.lang.Boolean";
	public static final String CLASS_GET_PREFERENCES_FLOAT = "java.lang.Float";
	public static final String CLASS_GET_PREFERENCES_INT = "java.lang.Integer";
	public static final String CLASS_GET_PREFERENCES_LONG = "java.lang.Long";

	private static WearLoader2 INSTANCE = null;

	/**
	 * Synchronized on the class so that two callers cannot both build a client. A missing or fully
	 * released instance is replaced with a new one whose constructor sets the count to 1;
	 * otherwise the count is incremented. For example, with two getInstance calls the count is 2,
	 * one close leaves the client connected at 1, and the second close disconnects it.
	 */
	public static synchronized WearLoader2 getInstance(final Context context) {
		if (INSTANCE == null || INSTANCE.closed()) {
			INSTANCE = new WearLoader2(context);
		} else {
			INSTANCE.acquire();
		}
		return INSTANCE;
	}

	private Context context;
	private GoogleApiClient client;

	/**
	 * True from construction until the connection succeeds or fails, true again after a
	 * suspension, and false after close.
	 */
	private AtomicBoolean connecting = new AtomicBoolean(false);

	/**
	 * Serves both as the connection state and as the monitor that guards both flags.
	 */
	private AtomicBoolean connected = new AtomicBoolean(false);

	/**
	 * Number of open references; the instance counts as closed once this drops to zero or below.
	 */
	private AtomicInteger acquired = new AtomicInteger(0);

	/**
	 * Cached node ids. The list is also the lock that serializes getNodes.
	 */
	ArrayList<String> nodes = new ArrayList<String>(1);

	boolean nodesReceived = false;

	/**
	 * connecting is set before connect so that an early waitForConnection waits instead of
	 * throwing right away.
	 */
	private WearLoader2(final Context context) {
		this.context = context;
		acquire();
		final ConnectionListener2 listener = new ConnectionListener2();
		connecting.set(true);
		client = new GoogleApiClient.Builder(context)
			.addApi(Wearable.API)
			.addConnectionCallbacks(listener)
			.addOnConnectionFailedListener(listener)
			.build();
		client.connect();
	}

	/**
	 * Throws if the incremented count is still not positive, which happens only when close was
	 * called more often than the instance was acquired.
	 */
	private void acquire() {
		final int count = acquired.incrementAndGet();
		if (count <= 0) {
			throw new IllegalStateException("aquired.incrementAndGet() <= 0");
		}
	}

	private boolean closed() {
		return acquired.get() <= 0;
	}

	/**
	 * Resolves the nodes before serializing, so a missing connection throws before any bytes are
	 * built. If UTF-8 is rejected, the platform default charset is used. A NullPointerException
	 * from one send is logged and the loop continues with the remaining nodes.
	 */
	private void getPreference(final JSONArray array, final String messageString) throws NoConnectionAvailableException2 {
		final Collection<String> nodes = getNodes();
		final String json = array.toString();
		byte data[];
		try {
			data = json.getBytes(WearConstants.UTF8);
		} catch (final UnsupportedEncodingException e2) {
			data = json.getBytes();
		}
		for (final String node : nodes) {
			try {
				Wearable.MessageApi.sendMessage(client, node, messageString, data);
			} catch (final NullPointerException e) {
				Log.w(WearConstants.TAG, "NullPointer " + node + " " + (client != null));
			}
		}
	}

	/**
	 * Loops while the client is not connected but still connecting, waking at least once per
	 * second. Close or a failure clears connecting, which ends the loop. An interrupt also ends
	 * the wait. In every case the final check throws unless the client is connected.
	 */
	private void waitForConnection() throws NoConnectionAvailableException2 {
		synchronized (connected) {
			try {
				while (!connected.get() && connecting.get()) {
					connected.wait(1000);
				}
			} catch (final InterruptedException ignore) {
				Log.w(WearConstants.TAG, "waiting for connected interrupted");
			}
			if (!connected.get()) {
				throw new NoConnectionAvailableException2();
			}
		}
	}

	/**
	 * Sends the buy request to every node with no payload.
	 */
	public void buyWear() throws NoConnectionAvailableException2 {
		for (final String node : getNodes()) {
			Wearable.MessageApi.sendMessage(client, node, MESSAGE_BUY_WEAR, null);
		}
	}

	/**
	 * When the count reaches zero, the flags are cleared and waiters are woken, so they throw
	 * instead of blocking. The client is then disconnected, with any error logged, and dropped. A
	 * count below zero still disconnects and then throws IllegalStateException.
	 */
	public void close() {
		final int count;
		synchronized (WearLoader2.class) {
			count = acquired.decrementAndGet();
		}
		if (count <= 0) {
			synchronized (connected) {
				connecting.set(false);
				connected.set(false);
				connected.notify();
			}
			if (client != null) {
				try {
					client.disconnect();
				} catch (final Throwable e) {
					Log.w(WearConstants.TAG, e);
				}
				client = null;
			}
			if (count < 0) {
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * A null locationId sends the message with no payload.
	 */
	public void closeNotis(final String locationId) throws NoConnectionAvailableException2 {
		final Collection<String> nodes = getNodes();
		byte data[];
		if (locationId != null) {
			try {
				data = locationId.getBytes(WearConstants.UTF8);
			} catch (final UnsupportedEncodingException e2) {
				data = locationId.getBytes();
			}
		} else {
			data = null;
		}
		for (final String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node, MESSAGE_CLOSE_NOTIS, data);
		}
	}

	/**
	 * Blocks until the client is connected and returns it; throws if the connection fails or the
	 * instance is closed.
	 */
	public GoogleApiClient getClient() throws NoConnectionAvailableException2 {
		waitForConnection();
		return client;
	}

	/**
	 * Only sends the request; any reply is not handled in this class.
	 */
	public void getCopyrights() throws NoConnectionAvailableException2 {
		for (final String node : getNodes()) {
			Wearable.MessageApi.sendMessage(client, node, MESSAGE_COPYRIGHTS, null);
		}
	}

	/**
	 * After the first successful lookup, the cached list is reused without contacting the API. The
	 * lookup blocks on await(), waits for the connection first, and collects the ids through a set
	 * to drop duplicates. addAll never appends to stale entries, since the lookup runs only while
	 * the list is empty. The shared list itself is returned, not a copy.
	 */
	public Collection<String> getNodes() throws NoConnectionAvailableException2 {
		synchronized (nodes) {
			// an empty result is only retried off the main thread, as the lookup blocks
			if (nodesReceived && nodes.size() == 0 && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				nodesReceived = false;
			}
			if (!nodesReceived) {
				waitForConnection();
				final Set<String> connectedIds = new HashSet<String>();
				for (final Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
					connectedIds.add(node.getId());
				}
				nodes.addAll(connectedIds);
				nodesReceived = true;
			}
			if (nodes.size() == 0) {
				throw new NoConnectionAvailableException2("no nodes available");
			}
		}
		return nodes;
	}

	/**
	 * The payload is a two-element JSON array of key and default. For example, ("iap_wear", false)
	 * becomes ["iap_wear",false]. A JSONException is logged and nothing is sent.
	 */
	public void getPreference(final String key, final boolean value) throws NoConnectionAvailableException2 {
		try {
			final JSONArray array = new JSONArray();
			array.put(0, key);
			array.put(1, value);
			getPreference(array, MESSAGE_GET_PREFERENCE_BOOLEAN);
		} catch (final JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	/**
	 * The float is widened to double by JSONArray.put. That call throws JSONException for NaN or
	 * infinity, so such a default is only logged and never sent.
	 */
	public void getPreference(final String key, final float value) throws NoConnectionAvailableException2 {
		try {
			final JSONArray array = new JSONArray();
			array.put(0, key);
			array.put(1, value);
			getPreference(array, MESSAGE_GET_PREFERENCE_FLOAT);
		} catch (final JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	/**
	 * Same [key, default] layout as the boolean form, sent on the int message path.
	 */
	public void getPreference(final String key, final int value) throws NoConnectionAvailableException2 {
		try {
			final JSONArray array = new JSONArray();
			array.put(0, key);
			array.put(1, value);
			getPreference(array, MESSAGE_GET_PREFERENCE_INT);
		} catch (final JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	/**
	 * Same [key, default] layout, sent on the long message path.
	 */
	public void getPreference(final String key, final long value) throws NoConnectionAvailableException2 {
		try {
			final JSONArray array = new JSONArray();
			array.put(0, key);
			array.put(1, value);
			getPreference(array, MESSAGE_GET_PREFERENCE_LONG);
		} catch (final JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	/**
	 * values must be at least as long as keys and hold no nulls, because each default's class name
	 * is read. For example, keys {"transparency"} with values {35} become
	 * ["transparency","java.lang.Integer",35].
	 */
	public void getPreferences(final String keys[], final Object values[]) throws NoConnectionAvailableException2 {
		try {
			final JSONArray array = new JSONArray();
			// each preference is sent as key, class name of the default, default value
			for (int i = 0; i < keys.length; i++) {
				array.put(3 * i, keys[i]);
				array.put(3 * i + 1, values[i].getClass().getName());
				array.put(3 * i + 2, values[i]);
			}
			getPreference(array, MESSAGE_GET_PREFERENCES);
		} catch (final JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the flag under the same monitor the listener writes it under.
	 */
	public boolean isConnected() {
		synchronized (connected) {
			return connected.get();
		}
	}

	/**
	 * Resolves the nodes before building the payload, so a missing connection throws first. The
	 * payload is [url, realZoom, index, fresh, hd], as the phone's WearService reads it. A
	 * NullPointerException from one send is logged and the loop goes on to the next node.
	 */
	public void loadImage(final String url, final int realZoom, final int index, final boolean fresh, final boolean hd) throws NoConnectionAvailableException2 {
		final Collection<String> nodes = getNodes();
		try {
			final JSONArray array = new JSONArray();
			array.put(0, url);
			array.put(1, realZoom);
			array.put(2, index);
			array.put(3, fresh);
			array.put(4, hd);
			final String json = array.toString();
			byte data[];
			try {
				data = json.getBytes(WearConstants.UTF8);
			} catch (final UnsupportedEncodingException e2) {
				data = json.getBytes();
			}
			for (final String node : nodes) {
				try {
					Wearable.MessageApi.sendMessage(client, node, MESSAGE_LOAD_IMAGE, data);
				} catch (final NullPointerException e) {
					Log.w(WearConstants.TAG, "NullPointer " + node + " " + (client != null));
				}
			}
		} catch (final JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	/**
	 * Unlike loadImageStop, this catches a NullPointerException for each node and logs it.
	 */
	public void loadImageStart() throws NoConnectionAvailableException2 {
		for (final String node : getNodes()) {
			try {
				Wearable.MessageApi.sendMessage(client, node, MESSAGE_LOAD_IMAGE_START, null);
			} catch (final NullPointerException e) {
				Log.w(WearConstants.TAG, "NullPointer " + node + " " + (client != null));
			}
		}
	}

	public void loadImageStop() throws NoConnectionAvailableException2 {
		for (final String node : getNodes()) {
			Wearable.MessageApi.sendMessage(client, node, MESSAGE_LOAD_IMAGE_STOP, null);
		}
	}

	/**
	 * The payload is the url of the image request to drop. It must not be null here, unlike the
	 * locationId in closeNotis, because its bytes are always taken.
	 */
	public void stopImageLoading(final String url) throws NoConnectionAvailableException2 {
		final Collection<String> nodes = getNodes();
		byte data[];
		try {
			data = url.getBytes(WearConstants.UTF8);
		} catch (final UnsupportedEncodingException e2) {
			data = url.getBytes();
		}
		for (final String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node, MESSAGE_STOP_IMAGE_LOADING, data);
		}
	}
}
