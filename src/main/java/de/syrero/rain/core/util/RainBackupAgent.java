/*
 * Backs up the app's SharedPreferences files through a single SharedPreferencesBackupHelper
 * registered under "prefs". onCreate decides which files to include. When the global preferences
 * contain "privacyPolicy", it lists the real locations and their alarm files; otherwise it lists a
 * fixed grid of location and alarm file names. After a restore, device-specific keys in the two
 * ignore lists are deleted from the global and per-location preferences. Backup failures are
 * reported and swallowed.
 */
package de.syrero.rain.core.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.ParcelFileDescriptor;

import com.crashlytics.android.Crashlytics;

import de.syrero.rain.core.RainConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RainBackupAgent extends BackupAgentHelper implements RainConstants {

    /**
     * Bounds for the fixed grid of file names used only when "privacyPolicy" is absent.
     */
    static final int MAX_LOCATIONS = 64;
    static final int MAX_ALARMS = 8;
    static final String PREFS_BACKUP_KEY = "prefs";
    /**
     * Keys removed from the global preferences right after a restore.
     */
    static final String GLOBAL_IGNORE[] = new String[]{"privacyPolicy", "externalStorage", "regId", "regId_previous",
            "gcm_firstReceived", "gcm_firstSent", "gcm_lastReceived", "gcm_lastSent", "gcm_lastSending", "locationServiceState",
            "geofenceInterval", "geofenceIntervalMin", "geofencePriority", "geofenceRadius", "geofenceStatus", "geofenceStatusString",
            "geofenceRemoveStatus", "geofenceRemoveStatusString", "xytime_actual_before", "errorHttp", "errorHttpImage",
            "gcm_error_last", "gcm_error_lastMore", "location_force_old", "location_force_old2", "clientMessage", "lastClientMessage",
            "restored", "locationPermissionInitially", "schedulingWhen", "schedulingLast", "grace", "interstitialHours", "providers"};
    /**
     * Keys removed from each restored location's preferences.
     */
    static final String LOCATION_IGNORE[] = new String[]{"regIdMode", "widgets", "gcm_parameters", "gcm_latitude", "gcm_longitude",
            "serverMessage", "lastServerMessage", "strengthBefore", "stateBefore", "proximityBeforeNew", "areaBeforeNew",
            "timeBefore", "time_lastAlarm", "alarmsEnabledTime", "alarmsDisabledTime", "lastAlarm"};

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) {
        try {
            // Any failure is reported to Crashlytics instead of propagating out of the backup
            // call.
            super.onBackup(oldState, data, newState);
        } catch (Throwable ex) {
            // fail silently
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onCreate() {
        List<String> entries = new ArrayList<String>();

        SharedPreferences prefs = LocationUtil.getPreferences(this, null);

        if (prefs.contains("privacyPolicy")) {
            Set<String> locationIds = prefs.getStringSet("locations", Collections.<String>emptySet());
            // An empty location set is deleted, so the key is absent rather than stored empty.
            if (locationIds.isEmpty()) {
                Editor editor = prefs.edit();
                editor.remove("locations");
                editor.apply();
            }

            // apply updates the in-memory preferences immediately, so this read already sees the
            // edit above.
            for (String locationId : LocationUtil.getLocationIds(this)) {
                SharedPreferences locationPrefs = LocationUtil.getPreferences(this, locationId);

                if (locationPrefs.getStringSet("widgets", Collections.<String>emptySet()).isEmpty()) {
                    Editor editor = locationPrefs.edit();
                    editor.remove("widgets");
                    editor.apply();
                }

                if (locationPrefs.getStringSet("alarms", Collections.<String>emptySet()).isEmpty()) {
                    Editor editor = locationPrefs.edit();
                    editor.remove("alarms");
                    editor.apply();
                }

                entries.add(LocationUtil.getPreferencesName(this, locationId));

                AlarmPrefs alarmPrefs = new AlarmPrefs(this, locationId);
                // Each existing alarm has its own preference file, which is added next to the
                // location's file.
                int[] ids = alarmPrefs.getAlarmIds();
                for (int id : ids) {
                    entries.add(alarmPrefs.getPrefsName(id));
                }
            }
        } else {
            // Index 0 passes null, the id used elsewhere for the global preferences, and 1..63
            // become decimal strings. With eight alarm files each, that is 64 × 9 = 576 names.
            String[] locationIds = new String[MAX_LOCATIONS];
            locationIds[0] = null;
            for (int i = 1; i < locationIds.length; i++) {
                locationIds[i] = Integer.toString(i);
            }

            for (String locationId : locationIds) {
                String prefsName = LocationUtil.getPreferencesName(this, locationId);
                entries.add(prefsName);
                for (int i = 0; i < MAX_ALARMS; i++) {
                    entries.add(prefsName + "_alarm" + (i + 1));
                }
            }
        }

        // Only these file names are backed up or restored.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, entries.toArray(new String[entries.size()]));
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        // The restore runs first, so the ignore lists below delete the keys that just came back
        // from the backup.
        super.onRestore(data, appVersionCode, newState);

        SharedPreferences prefs = LocationUtil.getPreferences(this, null);

        Editor editor = prefs.edit();
        for (String key : GLOBAL_IGNORE) {
            editor.remove(key);
        }
        editor.apply();

        // The location ids are read after the restore, so they reflect the restored location set.
        for (String locationId : LocationUtil.getLocationIds(this)) {
            SharedPreferences locationPrefs = LocationUtil.getPreferences(this, locationId);
            editor = locationPrefs.edit();
            for (String key : LOCATION_IGNORE) {
                editor.remove(key);
            }
            editor.apply();
        }
    }
}
