/*
 * Background task that clears one location's rain notification. It reads the alarm ids stored in
 * AlarmPrefs and calls NotificationManager.cancel with AlarmService's notification id once per
 * stored id. doInBackground only delegates to cancelAlarms.
 */
package de.syrero.rain.core.util;

import android.app.NotificationManager;
import android.content.Context;

import de.syrero.android.core.util.BackgroundTask;
import de.syrero.rain.core.AlarmService;

public class CancelAlarmsTask extends BackgroundTask {
	Context ctxt;
	String locationId;

	public CancelAlarmsTask(Context ctxt, String locationId) {
		super();
		this.ctxt = ctxt;
		this.locationId = locationId;
	}

	public Void cancelAlarms(Void... params) {
		NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

		AlarmPrefs alarmPrefs = new AlarmPrefs(ctxt, locationId);
		// When no alarm ids are stored, the loop does not run and nothing is cancelled.
		int[] alarmIds = alarmPrefs.getAlarmIds();

		for (@SuppressWarnings("unused") int alarmId : alarmIds) {
			nm.cancel(AlarmService.getNotificationId(locationId));
		}

		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return cancelAlarms();
	}
}
