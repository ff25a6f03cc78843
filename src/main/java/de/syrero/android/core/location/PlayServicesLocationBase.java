/*
 * Wraps a Play services location client and lets a thread wait until it connects or fails. The
 * constructor builds the client when Play services are available and connects it if asked;
 * connectClient starts a deferred connection. Callbacks set connected or failed under syncLock and
 * wake threads waiting in awaitResult, which waits at most 5 s.
 */
package de.syrero.android.core.location;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import de.syrero.android.core.util.DeviceInfo;

public class PlayServicesLocationBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    protected Context context = null;
    public GoogleApiClient client = null;

    protected boolean connected = false;
    protected boolean failed = false;
    /**
     * Monitor for connected and failed and for their notifications.
     */
    protected Object syncLock = new Object();
    /**
     * awaitResult returns this as it stands, which is null until assigned.
     */
    protected PendingResult<Status> pendingResult;

    public PlayServicesLocationBase(Context context, boolean connect) {
        this.context = context;

        if (DeviceInfo.isPlayServicesAvailable(context)) {
            try {
                client = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                if (connect)
                    client.connect();
            } catch (Throwable t) {
                Log.w("SyreroCore",
                        "ignoring when new GoogleApiClient " + t.getMessage());
                // A build failure counts as failed, so awaitResult returns immediately.
                synchronized (syncLock) {
                    failed = true;
                    syncLock.notifyAll();
                }
            }
        }
    }

    /**
     * Without a client it marks failed at once, so waiters do not sit out the timeout.
     */
    protected void connectClient() {
        if (client != null) {
            client.connect();
        } else {
            synchronized (syncLock) {
                failed = true;
                syncLock.notifyAll();
            }
        }
    }

    public PendingResult<Status> awaitResult() throws InterruptedException {
        synchronized (syncLock) {
            // Returns at once if either flag is set, otherwise waits once for up to 5 s; a timeout
            // does not throw.
            if (!connected && !failed) {
                syncLock.wait(5000);
            }

            return pendingResult;
        }
    }

    public void disconnectClient() {
        if (client != null) {
            try {
                client.disconnect();
            } catch (Throwable t) {
                Log.w("SyreroCore", t);
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onConnected(Bundle connectionHint) {
        synchronized (syncLock) {
            connected = true;
            syncLock.notifyAll();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        synchronized (syncLock) {
            failed = true;
            syncLock.notifyAll();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension is treated like a failure for waiters.
        synchronized (syncLock) {
            failed = true;
            syncLock.notifyAll();
        }
    }

}
