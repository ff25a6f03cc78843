/*
 * Base for intent services that keep the CPU awake with a partial wake lock while queued work
 * runs. The lock is taken in onCreate only when the screen is off, and it is released in
 * onDestroy. Redelivery is enabled so that an intent whose handling was cut short is delivered
 * again.
 */
package de.syrero.android.core;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class WakeLockService extends IntentService implements CoreConstants {

	private String wakeLockTag = null;
	private PowerManager.WakeLock wakeLock;

	public WakeLockService(final String tag) {
		super(tag);
		wakeLockTag = tag;
		setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final PowerManager pMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);

		if (!pMgr.isScreenOn()) {
			wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			try {
				wakeLock.acquire();
				// Not reference counted, so the single release in onDestroy frees the lock.
				wakeLock.setReferenceCounted(false);
			} catch (SecurityException e) {
				Log.w("SyreroCore", e);
				// Nulled so that onDestroy skips the release when acquiring was refused.
				wakeLock = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (SecurityException e) {
			}
		}
		super.onDestroy();
	}

}
