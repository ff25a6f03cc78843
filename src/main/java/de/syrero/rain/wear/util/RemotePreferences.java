/*
 * Reads preferences whose values come from a wear peer. Each getter registers the caller's
 * callback under the key with WearService2, starts a WearLoader2 request on a pool thread, and at
 * once reports the locally cached value to the callback. getAll registers and requests many keys
 * but reports no cached values, and removeAll unregisters the callback from each key. The loader
 * is obtained in the constructor and released by close.
 */
package de.syrero.rain.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearService2;

public class RemotePreferences {

	/**
	 * All methods are empty, so a subclass overrides only the overloads for the types it reads.
	 */
	public static abstract class Callback {
		public void get(String key, boolean value) {

		}

		public void get(String key, float value) {

		}

		public void get(String key, int value) {

		}

		public void get(String key, long value) {

		}
	}

	private SharedPreferences cache;

	private WearLoader2 wearLoader;

	public RemotePreferences(Context context, SharedPreferences cache) {
		this.cache = cache;
		wearLoader = WearLoader2.getInstance(context);
	}

	public void close() {
		wearLoader.close();
	}

	public void getAll(String[] keys, Object[] values, Callback callback) {
		for (int i = 0; i < keys.length; i++) {
			WearService2.registerPreferenceCallback(keys[i], callback);
		}

		new GetRemotelyAll().executeParallel(keys, values);
	}

	public void getBoolean(String key, boolean defValue, Callback callback) {
		WearService2.registerPreferenceCallback(key, callback);

		// The default is boxed to a Boolean here, and GetRemotely picks the loader overload from
		// that boxed type.
		new GetRemotely().executeParallel(key, defValue);

		boolean val = cache.getBoolean(key, defValue);
		// The callback runs on the caller's thread before this method returns, while the remote
		// request may still be running.
		callback.get(key, val);
	}

	public void getFloat(String key, float defValue, Callback callback) {
		WearService2.registerPreferenceCallback(key, callback);

		new GetRemotely().executeParallel(key, defValue);

		float val = cache.getFloat(key, defValue);
		callback.get(key, val);
	}

	public void getInt(String key, int defValue, Callback callback) {
		WearService2.registerPreferenceCallback(key, callback);

		new GetRemotely().executeParallel(key, defValue);

		int val = cache.getInt(key, defValue);
		callback.get(key, val);
	}

	public void getLong(String key, long defValue, Callback callback) {
		WearService2.registerPreferenceCallback(key, callback);

		new GetRemotely().executeParallel(key, defValue);

		long val = cache.getLong(key, defValue);
		callback.get(key, val);
	}

	public void removeAll(String[] keys, Callback callback) {
		for (int i = 0; i < keys.length; i++) {
			WearService2.unregisterPreferenceCallback(keys[i], callback);
		}
	}

	private class GetRemotely extends ParallelAsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// params holds the key first and then the boxed default, in the order the getters pass
			// them.
			final String key = (String) params[0];

			try {
				if (params[1] instanceof Integer) {
					wearLoader.getPreference(key, ((Integer) params[1]).intValue());
				} else if (params[1] instanceof Long) {
					wearLoader.getPreference(key, ((Long) params[1]).longValue());
				} else if (params[1] instanceof Float) {
					wearLoader.getPreference(key, ((Float) params[1]).floatValue());
				} else if (params[1] instanceof Boolean) {
					wearLoader.getPreference(key, ((Boolean) params[1]).booleanValue());
				} else {
					// A default of any other type, for example a Double, ends the task with an
					// IllegalStateException naming its class.
					throw new IllegalStateException(params[1].getClass().getName());
				}
			} catch (WearLoader2.NoConnectionAvailableException2 e) {
				Log.w("RainAlarm", "no wear connection available", e);
			}
			return null;
		}

	}

	private class GetRemotelyAll extends ParallelAsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// The first argument is the key array and the second holds the matching default
			// values, as getAll passes them.
			final String[] keys = (String[]) params[0];
			try {
				wearLoader.getPreferences(keys, (Object[]) params[1]);
			} catch (WearLoader2.NoConnectionAvailableException2 e) {
				Log.w("RainAlarm", "no wear connection available", e);
			}
			return null;
		}

	}
}
