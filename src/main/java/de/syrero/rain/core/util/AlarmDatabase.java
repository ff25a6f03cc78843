/*
 * Keeps the alarms table of the "mrain" SQLite database (schema version 27) and moves older
 * databases forward. open() must be called before queryAlarms() and close(): it builds the
 * DatabaseHelper, obtains a writable handle and creates the alarms table if it is missing. Reads,
 * opening and closing all lock on the AlarmDatabase class object. DatabaseHelper runs the upgrade
 * steps, which add columns, rewrite stored times and reset a location preference.
 */
package de.syrero.rain.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.core.AppResources.Strings;
import de.syrero.rain.core.RainConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmDatabase implements RainConstants {

    private final Context           context;

    private SQLiteDatabase database;

    private DatabaseHelper helper;

    /**
     * Returns a new SimpleDateFormat on each call because instances of that class hold parse state
     * and must not be shared between threads; the pattern gives times such as "07:00".
     */
    public static DateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm");
    }

    /**
     * Builds the WHERE clause that picks one widget's rows: -1 gives "widget_id IS NULL" and 5
     * gives "widget_id=5"; the id is put straight into the SQL text as a number.
     */
    private static String widgetClause(int widgetId) {
        StringBuilder clause = new StringBuilder("widget_id");
        if (widgetId == -1)
            clause.append(" IS NULL");
        else
            clause.append("="+widgetId);
        return clause.toString();
    }

    /**
     * Returns a cursor to the alarms of the given widget.
     *
     * @return a cursor to the alarms of the given widget.
     */
    public Cursor queryAlarms(int widgetId) {
        // Queries hold the same class-wide lock as open(), close() and the upgrade's writes, so
        // they never run while another thread is swapping the helper or handle.
        synchronized (AlarmDatabase.class) {
            return database.query("alarms", new String[] { "_id", "name", "enabled", "start", "end", "distance_from_new", "distance_to_new", "strength_from", "strength_to","area_from","area_to", "sound", "vibration", "notification", "notification_color", "last_notification", "last_proximity", "last_strength", "last_area" },
                    widgetClause(widgetId), null, null, null, "_id ASC");
        }
    }

    public AlarmDatabase(Context context) {
        this.context = context;
    }

    /**
     * Opens database and creates the alarms table if it is missing.
     */
    public AlarmDatabase open() {
        // A new helper is built on every call, so calling open() twice replaces the earlier helper
        // without closing it.
        synchronized (AlarmDatabase.class) {
            helper = new DatabaseHelper(context);

            try {
                // If the first attempt throws SQLiteException, the code waits 500 ms and tries
                // once more; a second failure reaches the caller.
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    // ignore
                }
                database = helper.getWritableDatabase();
            }

            Cursor cursor = null;
            try {
                // The table is checked through sqlite_master as well as in onCreate, so the alarms
                // table exists even when the file was created without it; the statement must match
                // onCreate's column for column.
                cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='alarms'", null);
                boolean exists = cursor.moveToFirst();
                if (!exists) {
                    database.execSQL("create table alarms (_id INTEGER primary key AUTOINCREMENT, widget_id INTEGER, name TEXT not null, enabled INTEGER not null, start TEXT, end TEXT, distance_from INTEGER, distance_to INTEGER, strength_from INTEGER, strength_to INTEGER, area_from REAL, area_to REAL, sound TEXT, vibration INTEGER, notification INTEGER, distance_from_new REAL, distance_to_new REAL, notification_color INTEGER not null DEFAULT -16744577, last_notification INTEGER not null DEFAULT -1, last_proximity REAL, last_strength INTEGER, last_area REAL )");
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Returns this so the call can be chained, as in new AlarmDatabase(ctx).open().
            return this;
        }
    }

    public void close() {
        synchronized (AlarmDatabase.class) {
            // Does nothing when open() was never called; an SQLiteException thrown while closing
            // is sent to Crashlytics instead of being rethrown.
            if (helper != null) {
                try {
                    helper.close();
                } catch (SQLiteException e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        DatabaseHelper(Context context) {
            // The version 27 passed here must go up whenever onUpgrade gets a new step, or
            // existing installs never run it.
            super(context, "mrain", null, 27);
            this.context = context;
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int from, int to) {
            boolean multiLocations = LocationHelper.getPreferences(context, null).getBoolean("instances", false);

            // Every step runs when the old version is below its number or the target equals it.
            // Upgrading from 20 to 27 runs all of them; from 23 to 27 runs the 24, 25 and 27
            // steps. On a Dutch device, alarms named "Sluiten" are renamed to the localized close
            // string.
            if ((to == 21 || from < 21) && Locale.getDefault().getLanguage().equals("nl")) {
                ContentValues values = new ContentValues();
                values.put("name", context.getString(Strings.config_alarm_close));
                synchronized (AlarmDatabase.class) {
                    database.update("alarms", values, "name= ?", new String[] { "Sluiten" });
                }
            }

            // notification_color
            if (to == 22 || from < 22) {
                try {
                    database.execSQL("ALTER TABLE alarms ADD COLUMN notification_color INTEGER not null DEFAULT -16744577");
                } catch (SQLiteException e) {
                    // A "duplicate column name" error is swallowed so the step can run again over
                    // a table that already has the column; any other SQLiteException aborts the
                    // upgrade.
                    if (e.getMessage().indexOf("duplicate column name") < 0)
                        throw e;
                }
            }

            // last_notification
            if (to == 23 || from < 23) {
                try {
                    database.execSQL("ALTER TABLE alarms ADD COLUMN last_notification INTEGER not null DEFAULT -1");
                } catch (SQLiteException e) {
                    if (e.getMessage().indexOf("duplicate column name") < 0)
                        throw e;
                }
            }

            // last_proximity, last_strength, last_area
            if (to == 24 || from < 24) {
                try {
                    database.execSQL("ALTER TABLE alarms ADD COLUMN last_proximity REAL");
                    database.execSQL("ALTER TABLE alarms ADD COLUMN last_strength INTEGER");
                    database.execSQL("ALTER TABLE alarms ADD COLUMN last_area REAL");
                } catch (SQLiteException e) {
                    if (e.getMessage().indexOf("duplicate column name") < 0)
                        throw e;
                }
            }


            // convert stored alarm times from the German short time format to HH:mm
            if (to == 25 || from < 25) {
                DateFormat df = getTimeFormat();

                // Stored times were written in the German SHORT time format; they are parsed with
                // that format and written back through getTimeFormat(). For example, an entry of
                // "7:00" becomes "07:00".
                DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);

                int[] widgetIds;
                // With location instances enabled, the alarms of each widget and those without a
                // widget id are converted. Otherwise only the alarms without a widget id are.
                if (multiLocations)
                    widgetIds = WidgetHelper.getWidgetIdsWithTerminator(context);
                else
                    widgetIds = new int[] { -1 };

                for (int i = 0; i < widgetIds.length; i++) {
                    // Each widget id selects its rows through widgetClause, so -1 selects the
                    // alarms whose widget_id is NULL.
                    Cursor c = database.query("alarms", new String[] { "_id", "start", "end" }, widgetClause(widgetIds[i]), null, null, null, "_id ASC");
                    try {
                        while (c.moveToNext()) {
                            int id = c.getInt(0);

                            String start = c.getString(1);
                            String end = c.getString(2);

                            // A row with a null start or a null end is left as it is, because both
                            // values are rewritten together.
                            if (start == null || end == null)
                                continue;

                            try {
                                Date sDate = df2.parse(start);
                                Date eDate = df2.parse(end);

                                String sStart = df.format(sDate);
                                String sEnd = df.format(eDate);

                                ContentValues values = new ContentValues();
                                values.put("start", sStart);
                                values.put("end", sEnd);

                                synchronized (AlarmDatabase.class) {
                                    database.update("alarms", values, "_id=" + Long.toString(id), null);
                                }
                            } catch (ParseException e) {
                                // leave unparseable values unchanged
                            }
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                }
            }

            // add id range columns to providers2 and reset the providers timestamp
            if (to == 27 || from < 27) {
                try {
                    database.execSQL("ALTER TABLE providers2 ADD COLUMN idStart INTEGER");
                    database.execSQL("ALTER TABLE providers2 ADD COLUMN idEnd INTEGER");
                } catch (SQLiteException e) {
                    if (e.getMessage().indexOf("duplicate column name") < 0)
                        throw e;
                }
                SharedPreferences locationPreferences = LocationHelper.getPreferences(context, null);

                Editor editor = locationPreferences.edit();
                // Sets the "providers" long in the location preferences to 0; apply() writes it in
                // the background.
                editor.putLong("providers", 0);
                editor.apply();
            }
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // create the alarms table
            database.execSQL("create table alarms (_id INTEGER primary key AUTOINCREMENT, widget_id INTEGER, name TEXT not null, enabled INTEGER not null, start TEXT, end TEXT, distance_from INTEGER, distance_to INTEGER, strength_from INTEGER, strength_to INTEGER, area_from REAL, area_to REAL, sound TEXT, vibration INTEGER, notification INTEGER, distance_from_new REAL, distance_to_new REAL, notification_color INTEGER not null DEFAULT -16744577, last_notification INTEGER not null DEFAULT -1, last_proximity REAL, last_strength INTEGER, last_area REAL )");
        }
    }
}
