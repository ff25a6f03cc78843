/*
 * Serves image requests for connected watch nodes, keeping one ImageLoader per node id and sending
 * its results back through the shared WearLoader. Each onStart records its start id and then acts
 * on the intent action. A load or stop-load request goes to the node's existing loader, and its id
 * is stopped at once. A start request creates a loader or joins an active one, and any other
 * action cancels and drops the node's loader. The lock object guards the start id list and the
 * loader map for onStart, the finish callback and onDestroy.
 */
package de.syrero.rain.wear;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.FlaggedInt;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.TileCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadImageService extends Service implements RainConstants {
    /**
     * Monitor for startIds and imageLoaders; Java monitors are reentrant, so stopStartId can take
     * it again while onStart or the finish callback already holds it.
     */
    private Object lock = new Object();
    SharedPreferences preferences;

    WearLoader loader;

    /**
     * One loader per watch node id; a node whose loader finished or was stopped is removed, so the
     * next start request builds a fresh one.
     */
    private HashMap<String, ImageLoader> imageLoaders = new HashMap<String, ImageLoader>();

    private PowerManager.WakeLock wakeLock;

    /**
     * Start ids in arrival order, each flagged once its work is done while an earlier id is still
     * pending.
     */
    private List<FlaggedInt> startIds = new ArrayList<FlaggedInt>(1);

    /* start ids are stopped in the order they arrived; later ones are only flagged until the earlier ones are done */
    boolean stopStartId(int startId) {
        // True only when this id was first in line and stopSelfResult reported that it stopped the
        // service.
        boolean ret = false;

        synchronized (lock) {
            int i = startIds.indexOf(new FlaggedInt(startId));

            // Worked example: pending ids 3, 4 and 5, with 4 already flagged; stopping 3 removes
            // and stops 3, then the loop removes and stops 4 and halts at the unflagged 5.
            if (i == 0) {
                startIds.remove(i);

                try {
                    // stopSelfResult stops the service only when this id is the most recent one it
                    // received, so earlier ids return false and leave it running.
                    ret = stopSelfResult(startId);
                } catch (NullPointerException ex) {
                    Log.w("RainAlarm", "stopSelfResult null");
                }

                // Drain the ids that finished while waiting behind this one, stopping at the first
                // that is still in progress.
                while (startIds.size() > 0) {
                    FlaggedInt pollStartId = startIds.get(0);

                    if (pollStartId.isFlag()) {
                        startIds.remove(0);

                        try {
                            stopSelfResult(pollStartId.getValue());
                        } catch (NullPointerException ex) {
                            Log.w("RainAlarm", "stopSelfResult null");
                        }
                    } else {
                        break;
                    }
                }
            } else {
                // Not first in line: mark it done so it is stopped once the ids ahead of it are.
                FlaggedInt myStartId = startIds.get(i);
                myStartId.setFlag();
            }
        }

        return ret;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        loader = WearLoader.getInstance(this);
        preferences = LocationHelper.getPreferences(this, null);

        PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));

        // A partial wake lock is taken only when the screen is off, keeping the CPU running while
        // images load.
        if (!powerManager.isScreenOn()) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LoadImageService.class.getName());

            try {
                wakeLock.acquire();
                // Not reference-counted, so the single release in onDestroy frees it.
                wakeLock.setReferenceCounted(false);
            } catch (SecurityException ex) {
                Log.w("RainAlarm", ex);

                // A null wake lock tells onDestroy there is nothing to release.
                wakeLock = null;
            } catch (NullPointerException ex) {
                Log.w("RainAlarm", ex);

                wakeLock = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            synchronized (lock) {
                // Loaders still running are cancelled so they stop sending to the watch once the
                // service is gone.
                for (ImageLoader imageLoader : imageLoaders.values()) {
                    if (imageLoader != null && imageLoader.isActive()) {
                        imageLoader.cancel();
                    }
                }
            }

            // Drops the reference on the shared WearLoader taken in onCreate; the connection
            // closes when the last reference goes.
            loader.release();
        } finally {
            // In finally so the wake lock is released even if cancelling or releasing the loader
            // throws.
            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (SecurityException ex) {
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, final int startId) {
        synchronized (lock) {
            // Recorded before any early return, so the stopStartId call on every path finds its
            // id.
            startIds.add(new FlaggedInt(startId));

            if (intent != null) {
                final String node = intent.getStringExtra("node");

                if (node == null) {
                    // Without a node there is no loader to address, so the request is finished at
                    // once.
                    stopStartId(startId);

                    return;
                }

                ImageLoader imageLoader = imageLoaders.get(node);

                String action = intent.getAction();
                // An intent with a node but no action matches neither load nor stop; a null action
                // is handled further down.
                boolean start = "loadImage".equals(action);

                if (start) {
                    if (imageLoader != null) {
                        // Missing extras fall back to -1 for zoom and index and to false for the
                        // fresh and hd flags.
                        imageLoader.enqueue(intent.getStringExtra("image_url"), intent.getIntExtra("image_realZoom", -1), intent.getIntExtra("image_index", -1),
                                intent.getBooleanExtra("image_fresh", false), intent.getBooleanExtra("image_hd", false));
                    } else {
                        Log.w("RainAlarm", "start rain null " + intent.getStringExtra("image_url"));
                    }

                    // The request now belongs to the loader, so this start id is done even though
                    // the image loads later.
                    stopStartId(startId);

                    return;
                }

                if ("stopImageLoading".equals(action)) {
                    if (imageLoader != null) {
                        imageLoader.removeRequest(intent.getStringExtra("image_url"));
                    } else {
                        Log.w("RainAlarm", "stop rain null " + intent.getStringExtra("image_url"));
                    }

                    stopStartId(startId);

                    return;
                }

                // From here on only a "start" action keeps the node's loader alive; any other
                // action, including null, shuts it down below.
                if (action != null && action.equals("start")) {
                    start = true;
                } else {
                    start = false;
                }

                // A further start while the node's loader runs joins it: this id is stopped only
                // when that loader finishes.
                if (start && imageLoader != null && imageLoader.isActive()) {
                    imageLoader.addStartId(startId);

                    return;
                }

                // Non-start actions cancel the running loader and forget it, so a later start
                // creates a new one.
                if (!start) {
                    if (imageLoader != null && imageLoader.isActive()) {
                        imageLoader.cancel();
                    }

                    stopStartId(startId);

                    imageLoaders.remove(node);

                    return;
                }

                // Each callback forwards to the watch through the shared WearLoader; a missing
                // connection is only logged and does not stop the loader.
                ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

                    @Override
                    public void onOutOfMemory(String node) {
                        try {
                            loader.notifyOutOfMemory(node);
                        } catch (WearLoader.NoConnectionAvailableException ex) {
                            Log.w("RainAlarm", "no wear connection available", ex);
                        }
                    }

                    @Override
                    public void onError(String node, String url) {
                        try {
                            loader.sendFailure(node, url);
                        } catch (WearLoader.NoConnectionAvailableException ex) {
                            Log.w("RainAlarm", "no wear connection available", ex);
                        }
                    }

                    @Override
                    public void onLoaded(String node, String url, TileCache.ByteEntry entry) {
                        try {
                            loader.sendImage(url, entry, node);
                        } catch (WearLoader.NoConnectionAvailableException ex) {
                            Log.w("RainAlarm", "no wear connection available", ex);
                        }
                    }
                };

                ImageLoader.FinishListener finishListener = new ImageLoader.FinishListener() {

                    @Override
                    public void onFinished(String node, ArrayList<Integer> lastStartIds) {
                        // Takes the service lock so the map and the start id list aren't changed
                        // while onStart runs.
                        synchronized (lock) {
                            // Removing the finished loader means the next start request for this
                            // node builds a new one.
                            imageLoaders.remove(node);

                            for (int startId : lastStartIds) {
                                stopStartId(startId);
                            }
                        }
                    }
                };

                // Reached only for a "start" action with no active loader; put replaces any
                // inactive loader still mapped to the node.
                imageLoader = new ImageLoader(this, node, listener, finishListener);
                imageLoader.addStartId(startId);

                imageLoaders.put(node, imageLoader);
            } else {
                // A null intent carries no node or action, so its start id is simply stopped.
                stopStartId(startId);
            }
        }
    }
}
