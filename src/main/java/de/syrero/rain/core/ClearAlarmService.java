/*
 * Cancels the notification named by the intent's notificationId and starts AlarmService for that
 * location with stop set to true. A null intent, or one without a notificationId, does nothing.
 */
package de.syrero.rain.core;

import android.app.NotificationManager;
import android.content.Intent;

import de.syrero.android.core.WakeLockService;

public class ClearAlarmService extends WakeLockService {

    public ClearAlarmService() {
        super(ClearAlarmService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent i) {

        if (i == null) {
            return;
        }

        int notificationId = i.getIntExtra("notificationId", -1);
        String locationId = i.getStringExtra("locationId");

        if (notificationId == -1) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        // The action is "alarm_" + locationId, which becomes "alarm_null" when no locationId is in
        // the intent.
        Intent intent = new Intent("alarm_" + locationId, null, this, AlarmService.class);
        intent.putExtra("locationId", locationId);
        intent.putExtra("stop", true);
        startService(intent);
    }
}
