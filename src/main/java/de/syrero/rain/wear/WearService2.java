package de.syrero.rain.wear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import de.syrero.rain.wear.util.RemotePreferences.Callback;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WearService2 extends WearableListenerService {

    /**
     * Prefixes of DataMap keys in an image item: assets under timestamp keys are closed unread, an
     * asset under a lastModified key is parsed as a date, and an asset under any other key is
     * taken as the image for the channel named by that key.
     */
    public static final String KEY_TIMESTAMP = "timestamp_";
    public static final String KEY_TIMESTAMP2 = "timestamp2_";
    public static final String KEY_LASTMODIFIED_PREFIX = "lastModified_";

    /**
     * Message paths matched in onMessageReceived; the preference request paths there are matched
     * as literal strings instead.
     */
    private static final String MESSAGE_LOADED = "loaded";
    private static final String MESSAGE_LOAD_FAILURE = "loadFailure";
    private static final String MESSAGE_LOAD_OUTOFMEMORY = "loadOutOfMemory";
    private static final String MESSAGE_START = "start";
    private static final String MESSAGE_CONTEXTUAL_NOTIFICATION = "contextualNotification";

    /**
     * Shared by all service instances; every access locks the list itself, and handlers are
     * invoked while that lock is held.
     */
    private static ArrayList<LoadHandler> loadHandlers = new ArrayList<LoadHandler>();
    /**
     * Pending preference callbacks per key. A reply for a key removes the whole list, so each
     * registration fires at most once and has to be made again for the next request.
     */
    private static HashMap<String, List<Callback>> callbacks = new HashMap<String, List<Callback>>();
	private static AtomicBoolean copyrightsSync = new AtomicBoolean(false);

    public static boolean waitForCopyrights() {
        synchronized (copyrightsSync) {
            while (!copyrightsSync.get()) {
                try {
                    copyrightsSync.wait(5000L);
                } catch (final InterruptedException e) {
                    Log.w("RainAlarm", "interrupted");
                    Thread.currentThread().interrupt();
                    return copyrightsSync.get();
                }
            }

            return copyrightsSync.get();
        }
    }

    public static void registerLoadHandler(final LoadHandler handler) {
        synchronized (loadHandlers) {
            loadHandlers.add(handler);
        }
    }

    public static void unregisterLoadHandler(final LoadHandler handler) {
        synchronized (loadHandlers) {
            loadHandlers.remove(handler);
        }
    }

    /**
     * Duplicates are kept, so a callback registered twice for one key is called twice when the
     * reply arrives.
     */
    public static void registerPreferenceCallback(final String key, final Callback callback) {
        synchronized (callbacks) {
            List<Callback> list = callbacks.get(key);

            if (list == null) {
                list = new ArrayList<Callback>(1);
                callbacks.put(key, list);
            }

            list.add(callback);
        }
    }

    /**
     * Removes one occurrence and drops the key once its list is empty, so a later reply for that
     * key is logged as having no callbacks.
     */
    public static void unregisterPreferenceCallback(final String key, final Callback callback) {
        synchronized (callbacks) {
            List<Callback> list = callbacks.get(key);

            if (list != null) {
                list.remove(callback);

                if (list.isEmpty())
                    callbacks.remove(key);
            }
        }
    }

	/**
	 * Reference-counted holder for a bitmap: construction counts as the first acquire, and the
	 * bitmap is recycled and cleared once recycle has been called as often as acquire. Example:
	 * constructed (count 1), acquire (2), recycle (1) keeps the bitmap, a second recycle (0) frees
	 * it.
	 */
	public static class CachedBitmap {
		
		public Bitmap bitmap;
		public Calendar lastModified;
		public int sampleSize;
		AtomicInteger acquired = new AtomicInteger(0);
				
		public CachedBitmap(final Bitmap bitmap, final Calendar lastModified, final int sampleSize) {
			this.bitmap = bitmap;
			this.lastModified = lastModified;
			this.sampleSize = sampleSize;
			
			acquire();
		}
		
	    public synchronized void acquire() {
	        // The count only reaches zero or below here if recycle was called more often than
	        // acquire beforehand.
	        if (acquired.incrementAndGet() <= 0)
                throw new IllegalStateException("aquired.incrementAndGet() <= 0");
	    }

	    public synchronized void recycle() {
	        // Calls after the count reaches zero keep decrementing but find bitmap already null.
	        if (acquired.decrementAndGet() <= 0) {
    	        if (bitmap != null) {
	    	        bitmap.recycle();
	    	        bitmap = null;
	    	    }
	        }
	    }
	}
	
	/**
	 * In success, channelId and stream are null when the item held no asset outside the
	 * lastModified and timestamp keys, and lastModified is null when it held no lastModified
	 * asset.
	 */
	public static interface LoadHandler {
		
		public void success(final String channelId, final InputStream stream, final Calendar lastModified);
		public void successConfirmation(final String channelId);
		public void failure(String channelId);
		public void outOfMemory();
	}
	
	public static interface PreferencesHandler {
		
		public void get(Object preferences);
	}

	/**
	 * Created in onCreate and cleared after onDestroy; the message handlers read and write them
	 * only while holding global_sync.
	 */
	SharedPreferences global;
	SharedPreferences.Editor globalEditor;
	
	Object global_sync = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		
		synchronized(global_sync) {
			global = WearUtil.getPreferences(this);
			globalEditor = global.edit();
		}
	}

	@Override
	public void onDataChanged(final DataEventBuffer dataEvents) {
		// The loader is closed in the finally block on every path, including the early return when
		// an asset stream cannot be opened.
		final WearLoader2 loader = WearLoader2.getInstance(this);
		
		try {
			GoogleApiClient apiClient = null;
			
			for (final DataEvent dataEvent: dataEvents) {
				final DataItem item = dataEvent.getDataItem();
				if (dataEvent.getType() == DataEvent.TYPE_CHANGED && item.getUri().getPath().startsWith("/image")) {
					final DataMap map = DataMapItem.fromDataItem(item).getDataMap();
					
					Calendar lastModified = null;
					InputStream imageStream = null;
					String channelId = null;
					
					// Every asset is opened before its key is examined; which of the three kinds
					// it is depends only on the key prefix.
					for (final String key: map.keySet()) {
						final Object o = map.get(key);
						if (o instanceof Long) {
						} if (o instanceof Asset) {
							final Asset asset = (Asset)o;
							
							// The client is fetched once per callback and reused for later assets;
							// if no connection is available it stays null.
							if (apiClient == null) {
								try {
									apiClient = loader.getClient();
								} catch (final WearLoader2.NoConnectionAvailableException2 e) {
									Log.w("RainAlarm", e);
								}
							}

							InputStream assetInputStream = null;
							
							try {
								// await blocks the calling thread until the asset's descriptor is
								// available; WearableListenerService delivers these callbacks off
								// the main thread.
								assetInputStream = Wearable.DataApi.getFdForAsset(
										apiClient, asset).await().getInputStream();
							} catch (final NullPointerException exception) {
								Log.w("RainAlarm", "problem getting asset stream", exception);
								// Returning here abandons the remaining events in the buffer as
								// well, not only this item.
								return;
							}
							
							if (key.startsWith(KEY_LASTMODIFIED_PREFIX)) {
								// loadStream reads the asset fully and closes it.
								final byte[] data = WearUtil.loadStream(assetInputStream);

								String lastModifiedString;
								
								try {
									lastModifiedString = new String(data, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									lastModifiedString = new String(data);
								}

								Date lastModifiedDate;
								
								try {
									// Expects English day and month names, then day, year, time
									// and zone; text that does not parse falls back to the current
									// time.
									lastModifiedDate = WearUtil.getServerDateFormat().parse(lastModifiedString);
								} catch (final ParseException e) {
									lastModifiedDate = new Date();
									Log.w("RainAlarm", "error parsing lastModified " + lastModifiedString + " - " + e.getMessage());
								}

								// Stored as a UTC calendar so handlers receive a fixed zone
								// whatever the device setting.
								lastModified = Calendar.getInstance(WearConstants.UTC);
								lastModified.setTime(lastModifiedDate);
							} else if (key.startsWith(KEY_TIMESTAMP) || key.startsWith(KEY_TIMESTAMP2)) {
								if (assetInputStream != null)
									try {
										assetInputStream.close();
									} catch (IOException exception) {
										// Ignore.	
									}
							} else {
								// If several assets fall into this case, the one iterated last
								// becomes the channel id and image stream.
								channelId = key;
								imageStream = assetInputStream;
							}
						}
					}
					
					// All handlers receive the same stream object for this item.
					synchronized (loadHandlers) {
						for (final LoadHandler handler: loadHandlers)
							handler.success(channelId, imageStream, lastModified);
					}
				} else if (dataEvent.getType() == DataEvent.TYPE_CHANGED && item.getUri().getPath().equals("/copyrights")) {
				    final DataMap map = DataMapItem.fromDataItem(item).getDataMap();
				    final String copyrights = map.getString("copyrights");
				    
				    try {
                        final JSONArray array = new JSONArray(copyrights);

                        final ArrayList<WearUtil.MyProvider> providers = new ArrayList<WearUtil.MyProvider>(array.length() - 1);
                        
				        double top, bottom, right, left;
				        JSONArray provider;
				        
        				// The last element is not a provider entry.
        				for (int i = 0; i < array.length() - 1; i++) {
        				    provider = array.getJSONArray(i);
        				    
        				    top = provider.getDouble(0);
        				    left = provider.getDouble(1);
        				    bottom = provider.getDouble(2);
        				    right = provider.getDouble(3);
        				    
        				    providers.add(new WearUtil.MyProvider((float)top, (float)left, (float)bottom, (float)right, provider.getString(4)));
        				}

                        // The list is replaced before waiters are released, so they see the new
                        // providers.
                        WearUtil.setProviders(providers);
        				
    					// The flag is set under the same monitor the waiters hold while checking
    					// it, so a waiter cannot miss the change between its check and its wait.
    					synchronized (copyrightsSync) {
    						copyrightsSync.set(true);
    						copyrightsSync.notifyAll();
    					}
                    } catch (final JSONException e) {
                        // On a parse failure the flag is left as it was, so waiters keep blocking.
                        Log.w("RainAlarm", "problem parsing copyrights JSON " + e.getMessage() + " - " + copyrights);
                    }
				}
			}
		} finally {
			loader.close();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A Handler created here is bound to this thread's Looper, so the clearing runs after the
		// current message finishes instead of immediately.
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				synchronized(global_sync) {
					global = null;
					globalEditor = null;
				}
			}
		}, 0);
	}
	
	@Override
	public void onMessageReceived(final MessageEvent messageEvent) {
		final String path = messageEvent.getPath();
		
		// Payloads of text messages are decoded as UTF-8, with the platform charset as a fallback.
		if (path.equals(MESSAGE_LOAD_FAILURE)) {
			final byte[] data = messageEvent.getData();
			
			String channelId;
			
			try {
				channelId = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				channelId = new String(data);
			}
			
			synchronized (loadHandlers) {
				for (final LoadHandler handler: loadHandlers)
					handler.failure(channelId);
			}
		} else if (path.equals(MESSAGE_LOADED)) {
			final byte[] data = messageEvent.getData();
			
			String channelId;
			
			try {
				channelId = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				channelId = new String(data);
			}
			
			synchronized (loadHandlers) {
				for (final LoadHandler handler: loadHandlers)
					handler.successConfirmation(channelId);
			}
		} else if (path.equals(MESSAGE_LOAD_OUTOFMEMORY)) {
			synchronized (loadHandlers) {
				for (final LoadHandler handler: loadHandlers)
					handler.outOfMemory();
			}
		} else if (path.equals("getPreference_boolean") || path.equals("getPreference_int") || path.equals("getPreference_long") || path.equals("getPreference_float")) {
			// The payload is a JSON array [key, value] whose value is read with the type named by
			// the path; for example ["k", true] on getPreference_boolean stores true under "k".
			// The value is stored and applied before callbacks run, so a callback reading the
			// preferences sees it.
			synchronized(global_sync) {
				final byte[] data = messageEvent.getData();
				
				String json;
				
				try {
					json = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					json = new String(data);
				}
				
				try {
					final JSONArray array = new JSONArray(json);
					
					final String key = array.getString(0);

					List<Callback> list;
					
					synchronized (callbacks) {
						// Callbacks are taken out under the lock and invoked outside it; if none
						// are registered, the value is not stored either.
						list = callbacks.remove(key);
					}
					
					if (list == null) {
						Log.w("RainAlarm", "no callbacks available for received preferences");
					} else {
						if (path.equals("getPreference_boolean")) {
							final boolean value = array.getBoolean(1);
							globalEditor.putBoolean(key, value);
							globalEditor.apply();

							for (final Callback callback: list)
								callback.get(key, value);
						} else if (path.equals("getPreference_int")) {
							final int value = array.getInt(1);
							globalEditor.putInt(key, value);
							globalEditor.apply();

							for (final Callback callback: list)
								callback.get(key, value);
						} else if (path.equals("getPreference_long")) {
							final long value = array.getLong(1);
							globalEditor.putLong(key, value);
							globalEditor.apply();

							for (final Callback callback: list)
								callback.get(key, value);
						} else if (path.equals("getPreference_float")) {
							// Floats arrive as JSON numbers, read as doubles and narrowed.
							final float value = (float)array.getDouble(1);
							globalEditor.putFloat(key, value);
							globalEditor.apply();

							for (final Callback callback: list)
								callback.get(key, value);
						}
					}
				} catch (JSONException e) {
					Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + json);
				}
			}
		} else if (path.equals("getPreferences")) {
			// The payload is a flat JSON array of triples (key, type class name, value), e.g.
			// ["a","java.lang.Boolean",true,"b","java.lang.Integer",3] gives two entries; a type
			// other than the four handled leaves the value null and nothing is stored for it.
			synchronized(global_sync) {
				final byte[] data = messageEvent.getData();
				
				String json;
				
				try {
					json = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					json = new String(data);
				}
				
				try {
					final JSONArray array = new JSONArray(json);

					final String [] keys = new String[array.length() / 3];
					final String [] types = new String[array.length() / 3];
					final Object [] values = new Object[array.length() / 3];
					
					for (int i = 0; i < array.length(); i += 3) {
						final String key = array.getString(i);
						final String type = array.getString(i+1);
						
						keys[i / 3] = key;
						types[i / 3] = type;
						
						if (type.equals(Boolean.class.getName())) {
							values[i / 3] = array.getBoolean(i+2);
						} else if (type.equals(Integer.class.getName())) {
							values[i / 3] = array.getInt(i+2);
						} else if (type.equals(Long.class.getName())) {
							values[i / 3] = array.getLong(i+2);
						} else if (type.equals(Float.class.getName())) {
							values[i / 3] = (float)array.getDouble(i+2);
						}
					}
					
					List<Callback> list;
					
					// Keys without callbacks are neither stored nor reported; all stored values
					// are applied together after the loop.
					for (int i = 0; i < keys.length; i++) {
						synchronized (callbacks) {
							list = callbacks.remove(keys[i]);
						}
						
						if (list == null) {
							Log.w("RainAlarm", "no callbacks available for received preferences");
						} else {
							if (types[i].equals(Boolean.class.getName())) {
								final boolean value = (Boolean)values[i];
								globalEditor.putBoolean(keys[i], value);

								for (final Callback callback: list)
									callback.get(keys[i], value);
							} else if (types[i].equals(Integer.class.getName())) {
								final int value = (Integer)values[i];
								globalEditor.putInt(keys[i], value);

								for (final Callback callback: list)
									callback.get(keys[i], value);
							} else if (types[i].equals(Float.class.getName())) {
								final float value = (Float)values[i];
								globalEditor.putFloat(keys[i], value);

								for (final Callback callback: list)
									callback.get(keys[i], value);
							} else if (types[i].equals(Long.class.getName())) {
								final long value = (Long)values[i];
								globalEditor.putLong(keys[i], value);

								for (final Callback callback: list)
									callback.get(keys[i], value);
							}
						}
					}
					
					globalEditor.apply();
				} catch (JSONException e) {
					Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + json);
				}
			}
		} else if (path.equals(MESSAGE_START)) {
			final byte[] data = messageEvent.getData();

			String locationId = null;
			
			if (data != null) {
				try {
					locationId = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					locationId = new String(data);
				}
			}
			
			// The payload, if present, is a location id; NEW_TASK is needed because an activity is
			// started from a service rather than from another activity.
			final Intent intent = new Intent(this, Main2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("locationId", locationId);
			intent.putExtra("notification", true);
			startActivity(intent);
		}
	}

	@Override
	public void onPeerConnected(Node peer) {
	}

	@Override
	public void onPeerDisconnected(Node peer) {
	}
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);

		intent.getAction();
		
		final StringBuilder s = new StringBuilder();
		
		final Bundle e = intent.getExtras();
		if (e != null) {
			for (final String k : e.keySet())
				s.append(k).append(" ").append(e.get(k).getClass().getName()).append(" ").append(e.get(k));
		}
	}
}
