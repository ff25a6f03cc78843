// Stand-in for the Play licence client's checker. The licence server can't be reached, so every
// check is refused: the callback gets dontAllow with the not-licensed code, from another thread.
package de.syrero.android.util;

import android.content.Context;

public class LicenseChecker {

	/** Server answer: the user has no licence for the app. */
	private static final int NOT_LICENSED = 561;

	public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		}).start();
	}

	public void onDestroy() {
	}
}
