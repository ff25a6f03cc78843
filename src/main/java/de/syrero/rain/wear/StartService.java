/*
 * Tells connected watch nodes to start, once per service start. Each onStart records its start id
 * and starts AlarmService with a per-location stop request. It then runs a StartThread that sends
 * a "start" message with the location id through the shared WearLoader. When a thread ends, it
 * removes itself from the thread map and stops its own start id; the lock object guards both the
 * map and the start id list. While the screen is off a partial wake lock is held, and onDestroy
 * interrupts threads still running.
 */
package de.syrero.rain.wear;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import de.syrero.android.core.util.FlaggedInt;
import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.RainConstants;

import java.util.ArrayList;
import java.util.List;

public class StartService extends Service implements RainConstants {
    private Object lock = new Object();

    private PowerManager.WakeLock wakeLock;

    /**
     * Running send threads keyed by start id, so each can remove its own entry and onDestroy can
     * interrupt the rest.
     */
    private SparseArray<StartThread> threads = new SparseArray<StartThread>();

    private List<FlaggedInt> startIds = new ArrayList<FlaggedInt>(1);

    /* start ids are stopped in the order they arrived; later ones are only flagged until the earlier ones are done */
    boolean stopStartId(int startId) {
        boolean ret = false;

        synchronized (lock) {
            int i = startIds.indexOf(new FlaggedInt(startId));

            if (i == 0) {
                startIds.remove(i);

                try {
                    // Only the most recent start id actually stops the service; older ids return
                    // false.
                    ret = stopSelfResult(startId);
                } catch (NullPointerException ex) {
                    Log.w("RainAlarm", "stopSelfResult null");
                }

                while (startIds.size() > 0) {
                    FlaggedInt pollStartId = startIds.get(0);

                    // Ids whose threads finished while an earlier one was still running are
                    // stopped here, in arrival order.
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

        PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));

        if (!powerManager.isScreenOn()) {
            // Taken only when the screen is off, and made non-reference-counted so the single
            // release in onDestroy frees it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, StartService.class.getName());

            try {
                wakeLock.acquire();
                wakeLock.setReferenceCounted(false);
            } catch (SecurityException ex) {
                Log.w("RainAlarm", ex);

                wakeLock = null;
            } catch (NullPointerException ex) {
                Log.w("RainAlarm", ex);

                wakeLock = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // A null wake lock means none was taken or acquiring it failed.
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (SecurityException ex) {
            }
        }

        synchronized (lock) {
            int size = threads.size();

            for (int i = 0; i < size; ++i) {
                Thread thread = threads.valueAt(i);

                // A thread waiting for the watch connection stops waiting when interrupted; its
                // finally block still removes it and stops its start id.
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, final int startId) {
        synchronized (lock) {
            startIds.add(new FlaggedInt(startId));

            String locationId = null;

            if (intent != null) {
                // Without the extra, locationId stays null and the stop intent's action becomes
                // "alarm_null".
                locationId = intent.getStringExtra("locationId");

                Intent stopIntent = new Intent("alarm_" + locationId, null, this, AlarmService.class);
                stopIntent.putExtra("locationId", locationId);
                stopIntent.putExtra("stop", true);

                // Sent before the thread starts, so AlarmService gets the stop request ahead of
                // the watch's start message.
                startService(stopIntent);
            }

            // A null intent still starts a thread, which sends "start" with no location id.
            StartThread thread = new StartThread(startId, locationId);
            threads.put(startId, thread);

            thread.start();
        }
    }

    private class StartThread extends Thread {
        int startId;
        String locationId;

        public StartThread(int startId, String locationId) {
            this.startId = startId;
            this.locationId = locationId;
        }

        @Override
        public void run() {
            // The finally block stops the start id even if getting the loader or sending throws an
            // unchecked exception.
            try {
                WearLoader loader = WearLoader.getInstance(StartService.this);

                try {
                    // Sends to every cached watch node; with no connection or no node the
                    // exception is only logged.
                    loader.sendStart(locationId);
                } catch (WearLoader.NoConnectionAvailableException ex) {
                    Log.w("RainAlarm", "no wear connection available", ex);
                }

                // Returns the reference taken by getInstance so the connection can close once no
                // other holder remains.
                loader.release();
            } finally {
                synchronized (lock) {
                    threads.remove(startId);

                    stopStartId(startId);
                }
            }
        }
    }
}
