/*
 * Background task that asks the shared WearLoader2 to close the notis for one location id, logging
 * a warning when no wear connection exists.
 */
package de.syrero.rain.wear.util;

import android.content.Context;
import android.util.Log;

import de.syrero.rain.wear.WearLoader2;

public class CloseNotis extends ParallelAsyncTask<Void, Void, Void> {

	String locationId;
	Context context;

	public CloseNotis(Context context, String locationId) {
		this.context = context;
		this.locationId = locationId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		WearLoader2 wl = WearLoader2.getInstance(context);
		try {
			wl.closeNotis(locationId);
		} catch (WearLoader2.NoConnectionAvailableException2 e) {
			Log.w("RainAlarm", "no wear connection available", e);
		}
		// Reached both after success and after a missing connection.
		wl.close();
		return null;
	}

}
