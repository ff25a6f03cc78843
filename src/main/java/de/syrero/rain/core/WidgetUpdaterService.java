/*
 * Picks CachedRainUpdater or LiveRainUpdater for one location, depending on how old the time and
 * state stored in that location's preferences are, and runs its refresh.
 */
package de.syrero.rain.core;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.WidgetHelper;

public class WidgetUpdaterService extends IntentService implements RainConstants {

    public WidgetUpdaterService() {
        super("WidgetUpdaterService");
		// If the process dies while an intent is being handled, the system delivers that intent
		// again.
		setIntentRedelivery(true);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		long t = System.currentTimeMillis();

		String locationId = null;

		// A null intent leaves locationId null.
		if (intent == null) {
			locationId = null;
		}
		else {
			locationId = intent.getStringExtra("locationId");
		}

		SharedPreferences prefs = LocationHelper.getPreferences(this, locationId);

		boolean lazy = intent != null && intent.getBooleanExtra("lazy", false);

		long time = prefs.getLong("time", 0);
		int state = prefs.getInt("state", 0);
		// The cache is used when the stored state is not -1 and under 5 minutes old, or for a lazy
		// request on a location with widgets when it is under 61 minutes (3,660,000 ms) old; e.g.
		// a lazy call 30 minutes after a -1 state still uses the cache.
		if ((state != -1 && System.currentTimeMillis() - time < 300000) || (lazy && WidgetHelper.hasWidgets(this, locationId) && System.currentTimeMillis() - time < 60 * 60 * 1000 + 60 * 1000)) {
			new CachedRainUpdater(this, locationId).refresh();
		}
		else {
			new LiveRainUpdater(this, locationId).refresh();
		}
	}

}
