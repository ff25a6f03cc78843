/*
 * Migrates stored settings from older installs, one versioned step after another, and runs on each
 * call to upgrade with the running version and the last recorded one. Each step runs when the last
 * version is below that step's threshold or the running version equals it. Most steps edit one
 * shared editor for the default preferences, which is applied near the end, while per-widget and
 * per-location editors are applied as they go. The large step for version 250 moves widget
 * settings into per-location preferences and alarms out of the alarm database, then posts each
 * widget's id to a server through sendIdRequest. The last steps record the version, drop old keys
 * and request a backup.
 */
package de.syrero.rain.core.util;

import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.location.PlayServicesLocationBase;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.BackgroundTask;
import de.syrero.android.core.util.HttpHelper;
import de.syrero.rain.core.RainConstants;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class handles automatic upgrades of settings data for older installations.
 */
@SuppressWarnings({"ObjectEquality"})
public class DataUpgrader implements RainConstants
{
    // Reads a long preference and returns -1 when the key is absent; if the key holds another
    // type, the entry is removed and -1 is returned, so the next read sees an absent key.
    public static long getLongPref(SharedPreferences prefs, String key)
    {
        try
        {
            return prefs.getLong(key, -1);
        }
        catch (ClassCastException e)
        {
            //if the key exists as another datatype
            final SharedPreferences.Editor edit = prefs.edit();

            edit.remove(key);
            edit.apply();

            return -1;
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    public static void upgrade(final Context context, final int version, final int lastVersion)
    {
        SharedPreferences defaultPrefs = LocationHelper.getPreferences(context, null);
        SharedPreferences.Editor defaultEdit = defaultPrefs.edit();

        // Doubles the stored widget interval, so an interval of 6 becomes 12; widgets without the
        // key are not touched.
        if (version == 159 || lastVersion<159)
        {
            //upgrade interval to double value for widgets

            final int[] widgets = WidgetHelper.getWidgetIdsWithTerminator(context);
            for (int widget : widgets)
            {
                final SharedPreferences prefs = WidgetHelper.getWidgetPreferences(context, widget);
                final SharedPreferences.Editor edit = prefs.edit();

                boolean edited = false;

                if (prefs.contains("interval"))
                {
                    int interval = prefs.getInt("interval", 6);

                    edit.putInt("interval", interval * 2);

                    edited = true;
                }

                //animationRate is only doubled in the global config
                if (widget == -1 && prefs.contains("animationRate"))
                {
                    int animationRate = prefs.getInt("animationRate", 6);

                    edit.putInt("animationRate", animationRate * 2);

                    edited = true;
                }

                // The editor is applied only when a value changed, so unchanged widget preferences
                // are left alone.
                if (edited)
                {
                    edit.apply();
                }
            }
        }

        // Converts int settings to string keys with the suffix 2, then copies each widget's
        // settings into location preferences and moves its alarms out of the alarm database.
        if (version == 250 || lastVersion<250)
        {
            //these values are stored as strings now
            defaultEdit.putString("map_type2", "" + defaultPrefs.getInt("map_type", 3));
            defaultEdit.putString("units2", "" + defaultPrefs.getInt("units", RainUtil.getDefaultUnitSystem()));
            defaultEdit.putString("notificationStyle", "1");
            defaultEdit.putBoolean("dynamicAnimationRate", false);

            LocationUtil.getWidgetIds(context, null);
            int[] widgetIds = WidgetHelper.getWidgetIdsWithTerminator(context);

            boolean multiLocations = defaultPrefs.getBoolean("instances", false);
            // Without multiple instances, only the global config (-1) is migrated, into the
            // default location.
            if (!multiLocations)
            {
                widgetIds = new int[]{-1};
            }
            for (int widgetId : widgetIds)
            {
                final SharedPreferences prefs = WidgetHelper.getWidgetPreferences(context, widgetId);
                final SharedPreferences.Editor edit;

                String id;
                // Each widget other than -1 gets a new location id, which is added to the
                // "locations" set in the default preferences.
                if (widgetId != -1)
                {
                    id = LocationUtil.getNewId(context);

                    Set<String> locationIds = defaultPrefs.getStringSet("locations", null);
                    if (locationIds == null)
                    {
                        locationIds = new HashSet<String>(1);
                    } else
                    {
                        // The set is copied before adding, because a set returned by getStringSet
                        // must not be modified.
                        locationIds = new HashSet<String>(locationIds);
                    }

                    locationIds.add(id);

                    defaultEdit.putStringSet("locations", locationIds);
                    // Applying here commits every default edit made so far; the same editor is
                    // reused and applied again at the end.
                    defaultEdit.apply();
                } else
                {
                    id = null;
                }

                edit = LocationHelper.getPreferences(context, id).edit();

                if (widgetId == -1)
                {
                    //take over the location mode and the last known location of the main config
                    edit.putBoolean("location_main_automatic", !prefs.getBoolean("manualLocation", false));

                    // Coordinates were stored as floats or as strings; reading a string with
                    // getFloat throws ClassCastException, and the catch then copies the strings
                    // unchanged.
                    try
                    {
                        if (prefs.contains("latitude_actual"))
                        {
                            edit.putString("latitude_actual", Double.toString(prefs.getFloat("latitude_actual", 360)));
                        }
                        if (prefs.contains("longitude_actual"))
                        {
                            edit.putString("longitude_actual", Double.toString(prefs.getFloat("longitude_actual", 360)));
                        }
                    }
                    catch (ClassCastException ex)
                    {
                        //stored as string
                        if (prefs.contains("latitude_actual"))
                        {
                            edit.putString("latitude_actual", prefs.getString("latitude_actual", "360"));
                        }
                        if (prefs.contains("longitude_actual"))
                        {
                            edit.putString("longitude_actual", prefs.getString("longitude_actual", "360"));
                        }
                    }
                }

                edit.putString("name", prefs.getString("instanceName", null));
                try
                {
                    if (prefs.contains("latitude_new"))
                    {
                        edit.putString("latitude_new", Double.toString(prefs.getFloat("latitude_new", 360)));
                    }
                    if (prefs.contains("longitude_new"))
                    {
                        edit.putString("longitude_new", Double.toString(prefs.getFloat("longitude_new", 360)));
                    }
                }
                catch (ClassCastException ex)
                {
                    //stored as string
                    if (prefs.contains("latitude_new"))
                    {
                        edit.putString("latitude_new", prefs.getString("latitude_new", "360"));
                    }
                    if (prefs.contains("longitude_new"))
                    {
                        edit.putString("longitude_new", prefs.getString("longitude_new", "360"));
                    }
                }
                // Maps the old audio stream constant to an index stored as a string: notification
                // gives "0", ring "1", alarm "2", and any other value "0".
                switch (prefs.getInt("volumeStream", AudioManager.STREAM_NOTIFICATION))
                {
                    case AudioManager.STREAM_NOTIFICATION:
                        edit.putString("volumeStream2", "0");
                        break;
                    case AudioManager.STREAM_RING:
                        edit.putString("volumeStream2", "1");
                        break;
                    case AudioManager.STREAM_ALARM:
                        edit.putString("volumeStream2", "2");
                        break;
                    default:
                        edit.putString("volumeStream2", "0");
                        break;
                }
                //noinspection ConstantConditions
                edit.putString("serverMessage", prefs.getString("serverMessage", null));
                //noinspection ConstantConditions
                edit.putString("lastServerMessage", prefs.getString("lastServerMessage", null));
                edit.putInt("strength", prefs.getInt("strength", 0));
                edit.putInt("strengthBefore", prefs.getInt("strengthBefore", 0));
                edit.putInt("state", prefs.getInt("state", 0));
                edit.putInt("stateBefore", prefs.getInt("stateBefore", 0));
                edit.putFloat("proximityNew", prefs.getFloat( "proximityNew", 0));
                edit.putFloat("proximityBeforeNew", prefs.getFloat("proximityBeforeNew", 0));
                edit.putFloat("areaNew", prefs.getFloat( "areaNew", 0));
                edit.putFloat("areaBeforeNew", prefs.getFloat("areaBeforeNew", 0));
                edit.putLong("time", prefs.getLong("time", 0));
                edit.putLong("timeBefore", prefs.getLong("timeBefore", 0));

                // The unclamped radius is kept in radius because alarm radii and the default-alarm
                // checks below are computed from it.
                float radius = prefs.getFloat( "radiusNew", 75);
                float radiusMin = RainUtil.getMinRadius(context);
                float radiusMax = RainUtil.getMaxRange(context);

                float widgetRadius = radius;
                // Clamps the widget radius into [radiusMin, radiusMax]; a stored value below the
                // minimum becomes the minimum, and an in-range 75 becomes the maximum radius.
                if (widgetRadius<radiusMin)
                {
                    widgetRadius = radiusMin;
                }
                else if (widgetRadius>radiusMax)
                {
                    widgetRadius = radiusMax;
                }
                else
                {
                    //replace the old default radius of 75
                    if (widgetRadius==75)
                    {
                        widgetRadius = RainUtil.getMaxRadius(context);
                    }
                }
                edit.putFloat("radiusWidget", widgetRadius);

                edit.putInt("sectorFrom", prefs.getInt("sectorFrom", 0));
                edit.putInt("sectorTo", prefs.getInt("sectorTo", 0));
                edit.putBoolean("alarm", prefs.getBoolean("alarm", true));
                if (prefs.contains("alarmsEnabledTime"))
                {
                    edit.putLong("alarmsEnabledTime", prefs.getLong("alarmsEnabledTime", 0));
                }
                if (prefs.contains("alarmsDisabledTime"))
                {
                    edit.putLong("alarmsDisabledTime", prefs.getLong("alarmsDisabledTime", 0));
                }
                edit.putInt("interval", prefs.getInt("interval", 6));
                edit.putBoolean("intervalDynamicNew", prefs.getBoolean("intervalDynamicNew", true));
                //noinspection ConstantConditions
                edit.putString("lastAlarm", prefs.getString("lastAlarm", null));

                edit.apply();

                // Only widgets that got a new location are moved; the global config already
                // belongs to the default location.
                if (id != null)
                {
                    //move the widget to the just created location
                    LocationUtil.moveWidget(context, id, widgetId);
                }

                // Default alarm window in minutes of the day: 420 (7:00) to 1380 (23:00).
                int defaultStart = 7*60;
                int defaultEnd = 23*60;

                AlarmPrefs alarmPrefs = new AlarmPrefs(context, id);

                // Without the plus version, only the first alarm row's time range is kept and
                // default alarms are created with it.
                if (!RainUtil.isPlusVersion(context))
                {
                    //take over the time range of the first alarm

                    AlarmDatabase alarmDatabase = new AlarmDatabase(context);
                    alarmDatabase.open();
                    Cursor cursor = null;
                    int alarmsFrom = -1;
                    int alarmsTo = -1;
                    try
                    {
                        cursor = alarmDatabase.queryAlarms(widgetId);

                        if (cursor.moveToNext())
                        {
                            AlarmPrefs.AlarmData data = alarmPrefs.createAlarm();

                            data.name = cursor.getString(1);
                            data.enabled = cursor.getInt(2) == 1;

                            String timeFrom = cursor.getString(3);
                            String timeTo = cursor.getString(4);
                            if (timeFrom != null && timeTo != null)
                            {
                                try
                                {
                                    Calendar cal = Calendar.getInstance();
                                    DateFormat timeFormat = AlarmDatabase.getTimeFormat();
                                    cal.setTime(timeFormat.parse(timeFrom));
                                    // Converts the parsed time to minutes since midnight, so 7:30
                                    // gives 7*60+30 = 450.
                                    alarmsFrom = cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);
                                    Calendar cal2 = Calendar.getInstance();
                                    cal2.setTime(timeFormat.parse(timeTo));
                                    alarmsTo = cal2.get(Calendar.HOUR_OF_DAY)*60+cal2.get(Calendar.MINUTE);
                                }
                                catch (ParseException ex)
                                {
                                    //ignore bad DB data
                                }
                            }
                        }
                    }
                    finally
                    {
                        // The cursor and database are closed even if the query or parsing throws.
                        if (cursor!=null)
                        {
                            cursor.close();
                        }
                        alarmDatabase.close();
                    }

                    // If no row was found or either time was missing or unparsable, the standard
                    // defaults are used instead.
                    if (alarmsFrom != -1 && alarmsTo != -1)
                    {
                        alarmPrefs.addDefaultAlarms(alarmsFrom, alarmsTo);
                    }
                    else
                    {
                        alarmPrefs.addDefaults();
                    }
                }
                else
                {
                    //copy alarm(s)
                    AlarmDatabase alarmDatabase = new AlarmDatabase(context);
                    alarmDatabase.open();
                    Cursor cursor = null;
                    try
                    {
                        cursor = alarmDatabase.queryAlarms(widgetId);

                        while (cursor.moveToNext())
                        {
                            AlarmPrefs.AlarmData data = alarmPrefs.createAlarm();

                            data.name = cursor.getString(1);
                            data.enabled = cursor.getInt(2)==1;

                            // Times that are missing or unparsable become 0, i.e. midnight.
                            int alarmsFrom = 0;
                            int alarmsTo = 0;

                            String timeFrom = cursor.getString(3);
                            String timeTo = cursor.getString(4);
                            if (timeFrom != null && timeTo != null)
                            {
                                try
                                {
                                    Calendar cal = Calendar.getInstance();
                                    DateFormat timeFormat = AlarmDatabase.getTimeFormat();
                                    cal.setTime(timeFormat.parse(timeFrom));
                                    alarmsFrom = cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);
                                    Calendar cal2 = Calendar.getInstance();
                                    cal2.setTime(timeFormat.parse(timeTo));
                                    alarmsTo = cal2.get(Calendar.HOUR_OF_DAY)*60+cal2.get(Calendar.MINUTE);
                                }
                                catch (ParseException ex)
                                {
                                    //ignore bad DB data
                                }
                            }
                            data.start = alarmsFrom;
                            data.end = alarmsTo;

                            data.intensityFrom = cursor.isNull(7) ? 0 : cursor.getInt(7);
                            data.areaFrom = cursor.isNull(9) ? 1 : cursor.getFloat(9);
                            data.sound = cursor.getString(11);
                            data.vibration = cursor.isNull(12) ? -1 : cursor.getInt(12);
                            // A non-zero auto-close flag maps to notification mode 2, otherwise 0.
                            boolean autoClose = !cursor.isNull(13) && cursor.getInt(13)!=0;
                            data.notification = autoClose ? 2 : 0;
                            data.notificationColor = cursor.getInt(14);

                            data.lastTime = cursor.getLong(15);
                            //the stored proximity is converted to a distance in %
                            data.lastDistance = 100-(cursor.isNull(16)?0:cursor.getFloat(16));
                            data.lastIntensity = cursor.isNull(17) ? 0 : cursor.getInt(17);
                            data.lastArea = cursor.isNull(18) ? 0 : cursor.getFloat(18);
                            // Any positive stored proximity marks the alarm as distant only.
                            float proximity = cursor.isNull(5)?0:cursor.getInt(5);
                            data.distantOnly = proximity > 0;
                            //the stored area is a percentage of the widget radius
                            data.radius = ((cursor.isNull(6)?100:cursor.getInt(6))*radius)/100;
                            if (data.radius<radiusMin)
                            {
                                data.radius = radiusMin;
                            }
                            else if (data.radius>radiusMax)
                            {
                                data.radius = radiusMax;
                            }
                            alarmPrefs.save(data, false);
                        }
                    }
                    finally
                    {
                        if (cursor!=null)
                        {
                            cursor.close();
                        }
                        alarmDatabase.close();
                    }

                    //check whether the copied alarms are unchanged defaults
                    boolean defaultGreen = false;
                    boolean defaultOrange = false;
                    boolean defaultRed = false;

                    AlarmPrefs.AlarmData[] alarms = alarmPrefs.getAlarms();
                    // Each flag turns true once any copied alarm matches that old default alarm
                    // exactly, including its start, end and radius relative to the unclamped
                    // radius.
                    for (AlarmPrefs.AlarmData alarm : alarms)
                    {
                        if (!defaultGreen)
                        {
                            defaultGreen = alarm.enabled && alarm.areaFrom>=0 && alarm.areaFrom<=1 &&
                                    alarm.vibration==3 &&
                                    alarm.notification==0 &&
                                    alarm.notificationColor==0xFF007F7F &&
                                    alarm.start==defaultStart &&
                                    alarm.end==defaultEnd &&
                                    alarm.radius==radius &&
                                    !alarm.distantOnly;
                        }

                        if (!defaultOrange)
                        {
                            defaultOrange = alarm.enabled && alarm.areaFrom>=0 && alarm.areaFrom<=1 &&
                                    alarm.vibration==0 &&
                                    alarm.notification==2 &&
                                    alarm.notificationColor==0xFF007F7F &&
                                    alarm.start==defaultStart &&
                                    alarm.end==defaultEnd &&
                                    alarm.radius==40*radius/100 &&
                                    !alarm.distantOnly;
                        }

                        if (!defaultRed)
                        {
                            defaultRed = !alarm.enabled && alarm.intensityFrom == 70 && alarm.areaFrom>=0 && alarm.areaFrom<=1 &&
                                    alarm.sound!=null && alarm.sound.equals("content://settings/system/ringtone") &&
                                    alarm.vibration==4 &&
                                    alarm.notification==2 &&
                                    alarm.notificationColor==0xFF007F7F &&
                                    alarm.start==defaultStart &&
                                    alarm.end==defaultEnd &&
                                    alarm.radius==radius &&
                                    !alarm.distantOnly;
                        }
                    }

                    // A widget with no alarms counts as having only defaults, so it simply
                    // receives the new defaults.
                    if (alarms.length == 0)
                    {
                        defaultGreen = true;
                        defaultOrange = true;
                        defaultRed = true;
                    }

                    // If any of the three old defaults is missing, the alarms were changed by the
                    // user and are kept; the flag set here is only applied with the default editor
                    // at the end.
                    if (!defaultGreen || !defaultOrange || !defaultRed)
                    {
                        //customized alarms, show the upgrade dialog
                        defaultEdit.putBoolean("version5upgradeDialog", true);
                    }
                    else
                    {
                        //only defaults, replace them with the new defaults
                        for (AlarmPrefs.AlarmData alarm : alarms)
                        {
                            alarmPrefs.removeAlarm(alarm.id);
                        }
                        alarmPrefs.addDefaults();
                    }
                }
            }


            // Runs after all widgets are migrated so the service check and scheduling see the new
            // location ids.
            LocationUtil.checkLocationService(context, true, "Updater");
            String[] locationIds = LocationUtil.getLocationIds(context);
            for (String id : locationIds)
            {
                AlarmUtil.scheduleCheck(context, id, "Updater");
            }

            //clear the cache
            TileCache.getInstance(context).clearMap();

            // runUpgrade is called directly rather than through the task's execution, so the id
            // requests run on the calling thread before upgrade continues.
            final UpgradeTask upgradeTask = new UpgradeTask(context, widgetIds);
            upgradeTask.runUpgrade();
        }

        if (version == 259 || lastVersion<259)
        {
            String[] locationIds = LocationUtil.getLocationIds(context);
            for (String id : locationIds)
            {
                SharedPreferences prefs = LocationHelper.getPreferences(context, id);
                // Locations with a dynamic interval (the default when the key is missing) get
                // their interval reset to 6.
                if (prefs.getBoolean("intervalDynamicNew", true))
                {
                    //reset the interval for locations with dynamic interval
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("interval", 6);
                    edit.apply();
                }
            }
        }

        if (version == 263 || lastVersion<263)
        {
            defaultEdit.putBoolean("locationPermissionInitially", true);
        }

        // Without a valid alarms license, the default location gets default alarms only if it has
        // none.
        if ((version == 282 || lastVersion<282) && !LicenseManager.isFeatureValidAll(context, "alarms"))
        {
            final AlarmPrefs alarmPrefs = new AlarmPrefs(context, null);

            AlarmPrefs.AlarmData[] alarmData = alarmPrefs.getAlarms();
            if (alarmData==null || alarmData.length==0)
            {
                alarmPrefs.addDefaults();
            }
        }

        if ((version == 298 || lastVersion<298))
        {
            //remove the widgets of the other locations from the default widget set
            final String[] locationIds = LocationUtil.getLocationIds(context);
            // With one location or fewer there are no other locations' widgets to remove.
            if (locationIds.length>1)
            {
                final int[] defaultWidgetIds = LocationUtil.getWidgetIds(context, null);
                final List<String> widgetIds = new ArrayList<String>(defaultWidgetIds.length);

                for (String locationId : locationIds)
                {
                    // The null id is the default location itself, so its own widgets are skipped.
                    if (locationId==null)
                    {
                        continue;
                    }
                    for (int widgetId : LocationUtil.getWidgetIds(context, locationId))
                    {
                        // binarySearch only gives a reliable answer if the array from getWidgetIds
                        // is sorted.
                        if (Arrays.binarySearch(defaultWidgetIds, widgetId)>=0)
                        {
                            widgetIds.add(String.valueOf(widgetId));
                        }
                    }
                }
                if (widgetIds.size()>0)
                {
                    // The stored set is copied before removing, because a set returned by
                    // getStringSet must not be modified; ids are strings because the set holds
                    // strings.
                    final Set<String> widgets = new HashSet<String>(defaultPrefs.getStringSet("widgets", Collections.<String>emptySet()));
                    widgets.removeAll(widgetIds);
                    defaultEdit.putStringSet("widgets", widgets);
                }
            }
        }

        if (version == 302 || lastVersion<302)
        {
            defaultEdit.remove("schedulingLast");
        }

        // Removes every geofence registered with the geofence broadcast intent, blocking until the
        // removal has finished.
        if (version == 308 || lastVersion<308)
        {
            //remove all registered geofences
            try
            {
                final PlayServicesLocationBase listener = new PlayServicesLocationBase(context, true)
                {
                    @Override
                    public void onConnected(final Bundle bundle)
                    {
                        final Intent intent = new Intent("de.syrero.rain.core.ACTION_RECEIVE_GEOFENCE");
                        // This builds the same broadcast intent with request code 0 and
                        // FLAG_UPDATE_CURRENT, so removeGeofences matches the geofences registered
                        // with it.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The result is stored under syncLock, where awaitResult can pick it up on
                        // the waiting thread.
                        synchronized (syncLock)
                        {
                            pendingResult = LocationServices.GeofencingApi.removeGeofences(client, pendingIntent);
                        }
                    }
                };

                try
                {
                    PendingResult<Status> pendingResult = listener.awaitResult();

                    // A null result means no removal was started, so nothing is awaited.
                    if (pendingResult != null)
                    {
                        pendingResult.await();
                    }
                }
                catch (InterruptedException ex)
                {
                    //ignore
                }
                finally
                {
                    // The client is disconnected whether or not the wait was interrupted.
                    listener.disconnectClient();
                }
            }
            catch (Throwable ex)
            {
                Crashlytics.logException(ex);
            }
        }

        if ((version == 310 || lastVersion<310) && LicenseManager.isFeatureValidAll(context, "alarms"))
        {
            defaultEdit.putBoolean("enabled_sku_alarms", true);
        }

        if ((version == 319 || lastVersion<319))
        {
            //give alarms without a name a default name

            String[] locationIds = LocationUtil.getLocationIds(context);
            for (String locationId : locationIds)
            {
                AlarmPrefs alarmPrefs = new AlarmPrefs(context, locationId);

                for (AlarmPrefs.AlarmData alarm : alarmPrefs.getAlarms())
                {
                    // The literal string "null" is treated as a missing name as well.
                    if (alarm.name==null || alarm.name.equals("null"))
                    {
                        Bundle b = new Bundle();
                        b.putString("item_id", locationId + "_" + alarm.id);
                        AnalyticsTracker.getInstance(context).logEvent("alarmName", b);

                        // Alarm id 1 gets the heavy-rain name, id 2 the close-rain name, and any
                        // other id the generic alarm name.
                        if (alarm.id==1)
                        {
                            alarm.name = context.getString(de.syrero.rain.core.R.string.config_alarm_heavy);
                        }
                        else if (alarm.id==2)
                        {
                            alarm.name = context.getString(de.syrero.rain.core.R.string.config_alarm_close);
                        }
                        else
                        {
                            alarm.name = context.getString(de.syrero.rain.core.R.string.config_alarm);
                        }

                        alarmPrefs.save(alarm, true);
                    }
                }
            }
        }

        //users older than 20 days get a grace period
        if ((version == 329 || lastVersion<329) && lastVersion>=319)
        {
            long now = System.currentTimeMillis();
            long firstTime = defaultPrefs.getLong("firstTime", now);
            if (((now-firstTime)>(long)20*24*60*60*1000))
            {
                defaultEdit.putInt("grace", 10);
                defaultEdit.putInt("interstitial_hours", 2 * 24);
            }
        }

        if (lastVersion != version)
        {
            defaultEdit.putInt("lastVersion", version);
        }

        //housekeeping from old versions

        defaultEdit.remove("xbackgroundx");
        defaultEdit.remove("xsharex");

        // A single apply commits every default-preference change made by the steps above.
        defaultEdit.apply();

        // Runs after the default preferences are applied.
        if (version == 304 || lastVersion<304)
        {
            AlarmUtil.scheduleBackgroundCheck(context, null, true, "Updater");
        }

        // Tells the backup service that app data has changed so it gets backed up again.
        BackupManager bm = new BackupManager(context);
        bm.dataChanged();
    }

    // Posts the widget's id to the server and returns true only on HTTP 200; a null or empty id
    // returns false without any request.
    static boolean sendIdRequest(final Context context, final int widgetId, final String id, final String oldId)
    {
        if (id == null || id.length() == 0)
        {
            return false;
        }

        final String fullId;
        final String fullOldId;

        // Example: id "abc", widget 5 and old id "xyz" give the body id=abc_5&m=0&oid=xyz_5, with
        // both ids URL-encoded.
        fullId = id + "_" + widgetId;

        // The old id is sent only when it is non-empty and differs from the new one.
        if (oldId != null && oldId.length() > 0 && !id.equals(oldId))
        {
            fullOldId = oldId + "_" + widgetId;
        }
        else
        {
            fullOldId = null;
        }

        StringBuilder content = new StringBuilder(50);
        try
        {
            content.append("id="); //NON-NLS
            content.append(URLEncoder.encode(fullId, "UTF-8"));
            content.append("&m="); //NON-NLS
            // The m parameter is always 0; widgetId only goes into the id suffix.
            content.append(Integer.toString(0));
            if (fullOldId != null)
            {
                content.append("&oid="); //NON-NLS
                content.append(URLEncoder.encode(fullOldId, "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported, so this is only reached if the platform breaks that rule.
            throw new IllegalStateException(e);
        }

        HttpHelper.HttpResponse response = HttpHelper.tryPost("https://api.weather-app.example/Proxy/" + "android", context, //NON-NLS
                content, RainUtil.getPackageNameOr(context, context.getPackageName()), RainUtil.getPackageName(context));
        // A null response, e.g. when the request could not be made, counts as failure.
        return response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK;
    }

    // Sends one id request per widget id; the results of sendIdRequest are ignored.
    static class UpgradeTask extends BackgroundTask
    {
        Context context;
        int[] ids;

        public UpgradeTask(Context context, int[] ids)
        {
            super();

            this.context = context;
            this.ids = ids;
        }

        protected Void runUpgrade(Void... values)
        {
            // For each widget, the stored registration id is passed as the new id and the current
            // registration id as the old one.
            for (int id : ids)
            {
                DataUpgrader.sendIdRequest(context, id, RainServerClient.getInstance(context).getStoredRegistrationId(), RainServerClient.getInstance(context).getRegistrationId());
            }

            return null;
        }

        protected void finishUpgrade(Void result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] values)
        {
            // doInBackground and onPostExecute only forward to runUpgrade and finishUpgrade.
            return runUpgrade((Void[]) values);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            finishUpgrade((Void) result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
}
