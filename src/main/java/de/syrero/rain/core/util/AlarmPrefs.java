/*
 * Stores alarm settings in SharedPreferences, scoped to one location id. The location's own
 * preferences hold the id set under "alarms", and each alarm has its own preferences file named by
 * getPrefsName. save() writes an alarm's fields, clamping some of them, and then registers its id;
 * getAlarms() and getAlarm() read the fields back and fill in defaults for missing or invalid
 * values. AlarmData is the plain value object passed in and out, and only this class can construct
 * it.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.IntStringComparator;
import de.syrero.rain.core.AppResources.Strings;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.config.AlarmSoundDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlarmPrefs implements RainConstants {

    /**
     * Set to null in the static block at the end of the class; both a new AlarmData and any alarm
     * stored without a "sound" key start from it.
     */
    private static final String DEFAULT_SOUND;

    private static final String DEFAULT_VIBRATION = Integer.toString(3);

    private static final String DEFAULT_NOTIFICATION = Integer.toString(2);

    Context context;

    String  locationId;

    String  alarmPrefix;

    SharedPreferences prefs;

    public AlarmPrefs(Context _context, String _locationId) {
        context = _context;
        locationId = _locationId;
        // The per-alarm file name is this prefix plus the id, so alarm 3 of a location lives in
        // "<location preferences name>_alarm3".
        alarmPrefix = LocationHelper.getPreferencesName(context, locationId)+"_alarm";
        prefs = LocationHelper.getPreferences(_context, locationId);
    }

    /**
     * Returns 1 when no ids are stored; otherwise it sorts the ids with IntStringComparator and
     * returns the last one plus one. The result depends on the set already holding every saved id,
     * which storeAlarmId ensures by using commit().
     */
    private int nextId() {
        Set<String> alarmIds = prefs.getStringSet("alarms", Collections.emptySet());

        if (alarmIds.isEmpty())
            return 1;

        ArrayList<String> alarmIdsArr = new ArrayList<String>(alarmIds);
        Collections.sort(alarmIdsArr, new IntStringComparator());

        return Integer.parseInt(alarmIdsArr.get(alarmIdsArr.size() - 1)) + 1;
    }

    public String getPrefsName(int id) {
        return alarmPrefix + id;
    }

    public void addDefaultAlarms(int onStart, int onEnd) {
        // default alarm for heavy rain
        {
            AlarmData data = new AlarmData(context);
            // On an empty set this alarm gets id 1 and the next one gets id 2, which are the ids
            // getAlarms uses to pick fallback names.
            data.id = nextId();
            data.locationId = locationId;
            data.name = context.getString(Strings.config_alarm_heavy);
            // The heavy-rain alarm is enabled only when the "alarms" feature is licensed; it is
            // saved with checks turned off, and the close-by alarm saved next schedules the check
            // for both.
            data.enabled = LicenseManager.isFeatureValidAll(context, "alarms");
            data.intensityFrom = 70;
            data.sound = AlarmSoundDialogFragment.getPianoSoundUri(context);
            data.vibration = 4;
            data.notification = 2;
            data.radius = RainUtil.getMaxRadius(context);
            data.weekdays = 127;
            data.start = onStart;
            data.end = onEnd;
            AlarmPrefs.this.save(data, true);
        }

        // extra alarm for rain close by
        AlarmData data = new AlarmData(context);
        {
            data.id = nextId();
            data.locationId = locationId;
            data.name = context.getString(Strings.config_alarm_close);
            data.enabled = true;
            data.sound = null;
            data.radius = RainUtil.getMaxRadius(context);
            data.notification = 2;
            data.vibration = 3;
            data.weekdays = 127;
            data.start = onStart;
            data.end = onEnd;
            // Saving with false makes storeAlarmId schedule the alarm check, once both default
            // alarms are stored.
            AlarmPrefs.this.save(data, false);
        }
    }

    public void storeAlarmId(int id, boolean disableCheckAfterAlarm) {
        Set<String> alarmIds = prefs.getStringSet("alarms", Collections.emptySet());
        if (alarmIds == null)
            alarmIds = Collections.emptySet();
        // The set returned by getStringSet must not be changed in place under the
        // SharedPreferences contract, so a copy is edited and stored. commit() writes at once, so
        // a nextId() that follows sees the new id.
        Set<String> newalarmIds = new HashSet<String>(alarmIds);

        if (!newalarmIds.contains("" + id)) {
            Editor edit = prefs.edit();
            newalarmIds.add("" + id);
            edit.putStringSet("alarms", newalarmIds);
            edit.commit();
        }

        if (!disableCheckAfterAlarm) {
            // Checks the location service only for the location with a null id before scheduling
            // the check; ids already in the set skip the write but still schedule.
            if (locationId == null)
                de.syrero.rain.core.util.LocationUtil.checkLocationService(context, "Alarms.add");

            AlarmUtil.scheduleCheck(context, locationId, "Alarms.add");
        }
    }

    public void save(AlarmData data, boolean disableCheckAfterAlarm) {
        // Rejects data whose locationId differs from this instance's, with two nulls counting as a
        // match, so an alarm cannot be written into another location's files.
        if ((data.locationId == null && locationId != null) || (data.locationId != null && locationId == null) || (locationId != null && !data.locationId.equals(locationId)))
            throw new IllegalStateException("locationId does not match");
        Editor edit = getAlarmPreferences(data.id).edit();
        edit.putString("name", data.name);
        edit.putBoolean("enabled", data.enabled);
        edit.putInt("start", data.start);
        edit.putInt("end", data.end);
        // Clamping also changes the passed object, so after the call the caller's data holds
        // exactly what was stored.
        if (data.intensityFrom < 0)
            data.intensityFrom = 0;
        edit.putInt("intensityFrom", data.intensityFrom);
        if (data.areaFrom < 0)
            data.areaFrom = 1;
        edit.putFloat("areaFrom", data.areaFrom);
        edit.putString("sound", data.sound);
        // Vibration and notification are stored as strings, and the reading methods parse them
        // back with Integer.parseInt.
        edit.putString("vibration", Integer.toString(data.vibration));
        edit.putString("notification", Integer.toString(data.notification));
        edit.putInt("notificationColor", data.notificationColor);

        edit.putLong("lastTime", data.lastTime);
        edit.putFloat("lastDistance", data.lastDistance);
        edit.putInt("lastIntensity", data.lastIntensity);
        edit.putFloat("lastArea", data.lastArea);

        float minRadius = RainUtil.getMinRadius(context);
        float maxRadius = RainUtil.getMaxRange(context);
        // The radius is held between getMinRadius and getMaxRange; a value below the minimum
        // becomes the minimum.
        if (data.radius < minRadius)
            data.radius = minRadius;
        else if (data.radius > maxRadius)
            data.radius = maxRadius;
        edit.putFloat("radius", data.radius);

        // A weekdays value of 0 is stored as 127, which is also the default used when reading.
        if (data.weekdays == 0)
            data.weekdays = 127;
        edit.putInt("weekdays", data.weekdays);

        edit.putBoolean("distantOnly", data.distantOnly);

        // The fields are written with apply() in the background, while the id is then stored with
        // commit().
        edit.apply();

        storeAlarmId(data.id, disableCheckAfterAlarm);
    }

    public int[] getAlarmIds() {
        Set<String> alarmIds = prefs.getStringSet("alarms", Collections.emptySet());
        if (alarmIds == null)
            return new int[0];
        Iterator<String> iter = alarmIds.iterator();

        // The array size comes from the set, and each id goes through Integer.parseInt, so an id
        // that is not a number throws NumberFormatException.
        int[] intAlarmIds = new int[alarmIds.size()];
        for (int i = 0; i < intAlarmIds.length; i++) {
            intAlarmIds[i] = Integer.parseInt(iter.next());
        }

        // Sorted in ascending order, which getAlarm's binarySearch requires.
        Arrays.sort(intAlarmIds);

        return intAlarmIds;
    }

    public SharedPreferences getAlarmPreferences(int id) {
        return context.getSharedPreferences(getPrefsName(id), Context.MODE_PRIVATE);
    }

    public AlarmData[] getAlarms() {
        int[] alarmIds = getAlarmIds();

        AlarmData[] data = new AlarmData[alarmIds.length];
        for (int i = 0; i < alarmIds.length; i++) {
            int alarmId = alarmIds[i];
            SharedPreferences pref = getAlarmPreferences(alarmId);
            data[i] = new AlarmData(context);
            data[i].locationId = locationId;
            data[i].id = alarmId;
            data[i].name = pref.getString("name", null);
            // A missing name, or the literal "null", is logged as an "alarmName" event with item
            // id "<location>_<id>" and replaced by a name based on the id: 1 gets the heavy-rain
            // name, 2 the close-by name, and any other id the generic one. getAlarm repeats this
            // logic and must be kept in step.
            if (data[i].name == null || data[i].name.equals("null")) {
                Bundle b = new Bundle();
                b.putString("item_id", locationId+"_"+data[i].id);
                AnalyticsTracker.getInstance(context).logEvent("alarmName", b);

                if (alarmId==1) {
                    data[i].name = context.getString(Strings.config_alarm_heavy);
                } else if (alarmId==2) {
                    data[i].name = context.getString(Strings.config_alarm_close);
                } else {
                    data[i].name = context.getString(Strings.config_alarm);
                }
            }
            data[i].enabled = pref.getBoolean("enabled", true);
            // The defaults 420 and 1380 are AlarmData's 7 * 60 and 23 * 60.
            data[i].start = pref.getInt("start", 420);
            data[i].end = pref.getInt("end", 1380);
            data[i].intensityFrom = pref.getInt("intensityFrom", 0);
            data[i].areaFrom = pref.getFloat("areaFrom", 1f);
            data[i].sound = pref.getString("sound", DEFAULT_SOUND);
            // An empty stored sound reads as null, the same value as DEFAULT_SOUND.
            if (data[i].sound != null && data[i].sound.length() == 0)
                data[i].sound = null;
            data[i].vibration = Integer.parseInt(pref.getString("vibration", DEFAULT_VIBRATION));
            // Negative values fall back to the defaults; a non-numeric stored string throws
            // NumberFormatException.
            if (data[i].vibration < 0)
                data[i].vibration = Integer.parseInt(DEFAULT_VIBRATION);
            data[i].notification = Integer.parseInt(pref.getString("notification", DEFAULT_NOTIFICATION));
            if (data[i].notification < 0)
                data[i].notification = Integer.parseInt(DEFAULT_NOTIFICATION);
            data[i].notificationColor = pref.getInt("notificationColor", -16744577);

            data[i].lastTime = pref.getLong("lastTime", -1);
            data[i].lastDistance = pref.getFloat("lastDistance", -1);
            data[i].lastIntensity = pref.getInt("lastIntensity", -1);
            data[i].lastArea = pref.getFloat("lastArea", -1);

            data[i].radius = pref.getFloat("radius", 35f);
            data[i].distantOnly = pref.getBoolean("distantOnly", false);

            data[i].weekdays = pref.getInt("weekdays", 127);
        }

        return data;
    }

    public AlarmData createAlarm() {
        AlarmData data = new AlarmData(context);
        data.locationId = locationId;
        data.id = nextId();
        data.name = context.getString(Strings.config_alarm);
        save(data, true);
        return data;
    }

    /**
     * Clears the alarm's own file before removing its id; the id set is written only when the id
     * was actually in it.
     */
    public void removeAlarm(int id) {
        Editor edit = getAlarmPreferences(id).edit();
        edit.clear();
        edit.apply();
        Set<String> alarms = prefs.getStringSet("alarms", Collections.emptySet());
        if (alarms == null)
            alarms = Collections.emptySet();
        Set<String> newAlarms = new HashSet<String>(alarms);
        if (newAlarms.remove("" + id)) {
            Editor edit2 = prefs.edit();
            edit2.putStringSet("alarms", newAlarms);
            edit2.apply();
        }
    }

    public AlarmData getAlarm(int id) {
        // Throws for an id not in the "alarms" set, even if a file for it still exists.
        if (Arrays.binarySearch(getAlarmIds(), id) < 0)
            throw new IllegalStateException("id not found: " + id);

        SharedPreferences pref = getAlarmPreferences(id);
        AlarmData data = new AlarmData(context);
        data.locationId = locationId;
        data.id = id;
        data.name = pref.getString("name", null);
        if (data.name == null || data.name.equals("null")) {
            Bundle b = new Bundle();
            b.putString("item_id", locationId+"_"+data.id);
            AnalyticsTracker.getInstance(context).logEvent("alarmName", b);

            if (id==1) {
                data.name = context.getString(Strings.config_alarm_heavy);
            } else if (id==2) {
                data.name = context.getString(Strings.config_alarm_close);
            } else {
                data.name = context.getString(Strings.config_alarm);
            }
        }
        data.enabled = pref.getBoolean("enabled", true);
        data.start = pref.getInt("start", 420);
        data.end = pref.getInt("end", 1380);
        data.intensityFrom = pref.getInt("intensityFrom", 0);
        data.areaFrom = pref.getFloat("areaFrom", 1f);
        data.sound = pref.getString("sound", DEFAULT_SOUND);
        if (data.sound != null && data.sound.length() == 0)
            data.sound = null;
        data.vibration = Integer.parseInt(pref.getString("vibration", DEFAULT_VIBRATION));
        if (data.vibration < 0)
            data.vibration = Integer.parseInt(DEFAULT_VIBRATION);
        data.notification = Integer.parseInt(pref.getString("notification", DEFAULT_NOTIFICATION));
        if (data.notification < 0)
            data.notification = Integer.parseInt(DEFAULT_NOTIFICATION);
        data.notificationColor = pref.getInt("notificationColor", -16744577);

        data.lastTime = pref.getLong("lastTime", -1);
        data.lastDistance = pref.getFloat("lastDistance", -1);
        data.lastIntensity = pref.getInt("lastIntensity", -1);
        data.lastArea = pref.getFloat("lastArea", -1);

        data.radius = pref.getFloat("radius", 35f);
        data.distantOnly = pref.getBoolean("distantOnly", false);

        data.weekdays = pref.getInt("weekdays", 127);

        return data;
    }

    public void addDefaults() {
        addDefaultAlarms(420, 1380);
    }

    /**
     * Overwrites any alarm that already has this id and does not schedule a check.
     */
    public AlarmData createAlarmWithId(int id) {
        AlarmData data = new AlarmData(context);
        data.locationId = locationId;
        data.id = id;
        data.name = context.getString(Strings.config_alarm);
        save(data, true);
        return data;
    }

    public static class AlarmData {

        public boolean enabled = false;
        public int     start   = 7 * 60;
        public int     end     = 23 * 60;
        public int     intensityFrom = 0;
        public float   areaFrom = 1;
        public String  sound = DEFAULT_SOUND;
        public int     vibration        = Integer.parseInt(DEFAULT_VIBRATION);
        public int     notification        = Integer.parseInt(DEFAULT_NOTIFICATION);
        public int     notificationColor = -16744577;
        public int     id;
        public String  name;
        public String  locationId;
        public long    lastTime  = -1;
        public float   lastDistance  = 100f;
        public int     lastIntensity  = 0;
        public float   lastArea  = 0;
        public float   radius  = -1;
        public int     weekdays  = 127;
        public boolean distantOnly  = false;

        /**
         * Only AlarmPrefs can call this private constructor; it sets the radius to getMaxRadius,
         * replacing the field's -1.
         */
        private AlarmData(Context context) {
            radius = RainUtil.getMaxRadius(context);
        }

        @Override
        public String toString() {
            // Gives comma-separated values, including a trailing comma; the last* fields are left
            // out.
            return id + "," + name + "," + start + "," + end + "," + weekdays + "," + radius + "," + distantOnly + "," + intensityFrom + "," + areaFrom + "," + sound + "," + vibration + "," + notification + "," + notificationColor + ",";
        }
    }

    static {
        DEFAULT_SOUND = null;
    }
}
