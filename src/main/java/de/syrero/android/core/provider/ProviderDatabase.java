package de.syrero.android.core.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.CoreConstants;
import de.syrero.android.core.location.LocationHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderDatabase implements CoreConstants {

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private Context context;

		DatabaseHelper(Context context) {
			// Version 27: a database at an older version passes through onUpgrade when first
			// opened.
			super(context, "mrain", null, 27);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL("create table providers2"
					+ " (name TEXT primary key not null, groupName TEXT not null, parentName TEXT, top REAL not null, "
					+ "left REAL not null, bottom REAL not null, " + "right REAL not null, copyright TEXT not null, "
					+ "idStart INTEGER, idEnd INTEGER )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Runs for any upgrade that starts below 27 or ends at 27, and also when open calls it
			// directly after finding the id columns missing.
			if (_newVersion == 27 || _oldVersion < 27) {
				try {
					_db.execSQL("ALTER TABLE providers2 ADD COLUMN idStart INTEGER");
					_db.execSQL("ALTER TABLE providers2 ADD COLUMN idEnd INTEGER");
				} catch (SQLiteException e) {
					// "duplicate column name" means the column already exists, so only other
					// errors propagate and a repeat run adds nothing.
					if (e.getMessage().indexOf("duplicate column name") < 0) {
						throw e;
					}
				}
				SharedPreferences.Editor prefs = LocationHelper.getPreferences(context, null).edit();
				prefs.putLong("providers", 0);
				prefs.apply();
			}
		}
	}

	private final Context		context;

	private DatabaseHelper		helper;

	private SQLiteDatabase		database;

	public ProviderDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Quotes each name for the SQL list and doubles single quotes: ["a", "O'x"] becomes 'a',
	 * 'O''x' once the trailing ", " is cut. An empty list leaves the builder empty, so nothing is
	 * cut and every row is deleted.
	 */
	private void deleteNotIn(ArrayList<String> providerList) {
		StringBuilder sb = new StringBuilder();

		for (String entry : providerList) {
			sb.append("'").append(entry.replace("'", "''")).append("', ");
		}

		if (sb.length() > 0) {
			sb.delete(sb.length() - 2, sb.length());
		}

		synchronized (ProviderDatabase.class) {
			database.delete("providers2", "name NOT IN (" + sb.toString() + ")", null);
		}
	}

	public ProviderDatabase open() {
		synchronized (ProviderDatabase.class) {
			helper = new DatabaseHelper(context);
			try {
				// A failure gets one retry after a 500 ms pause; a second failure propagates, and
				// an interrupt during the pause is ignored.
				database = helper.getWritableDatabase();
			} catch (SQLiteException _e) {
				/* try again after a short pause */
				try {
					Thread.sleep(500);
				} catch (InterruptedException _ex) {
				}
				database = helper.getWritableDatabase();
			}
			
			Cursor cursor = null;
			try {
				cursor = database
						.rawQuery(
								"SELECT name FROM sqlite_master WHERE type='table' AND name='providers2'",
								null);
				// No row in sqlite_master means providers2 is missing even though the helper has
				// run, so it is created with the same schema as onCreate.
				boolean createTable = !cursor.moveToFirst();
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}

				if (createTable) {
					database.execSQL("create table providers2"
							+ " (name TEXT primary key not null, groupName TEXT not null, parentName TEXT, top REAL not null, "
							+ "left REAL not null, bottom REAL not null, "
							+ "right REAL not null, copyright TEXT not null, " + "idStart INTEGER, idEnd INTEGER )");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Probes for the id columns: a table without them fails with "no such column", and
			// onUpgrade is then called by hand to add them.
			try {
				Cursor probe = database.query("providers2", new String[] { "idStart",
						"idEnd" }, null, null, null, null, null);
				probe.close();
			} catch (SQLiteException ex) {
				if (ex.getMessage() != null && ex.getMessage().indexOf("no such column") >= 0) {
					helper.onUpgrade(database, 25, 27);
				}
			}
		}
		return this;
	}

	/**
	 * Reads the current names first so each JSON entry goes to an update or an insert; afterwards
	 * it deletes every row whose name is absent from the array. Coordinates are [x, y] pairs:
	 * geoTopLeft [5.9, 55.1] becomes left 5.9 and top 55.1, as floats. A missing required key
	 * throws JSONException midway, after earlier rows are written and before the delete and the
	 * cache reload.
	 */
	public void importJson(String json, int version) throws JSONException {
		ArrayList<String> providerList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = database.query("providers2", new String[] { "name" }, null, null, null,
					null, null);

			while (cursor.moveToNext()) {
				providerList.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		JSONArray a = new
				JSONArray(json);
		ArrayList<String> providerList2 = new ArrayList<>(a.length());

		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			String name = o.getString("name");

			providerList2.add(name);

			JSONArray topLeft = o.getJSONArray("geoTopLeft");
			JSONArray bottomRight = o.getJSONArray("geoBottomRight");

			if (providerList.contains(name)) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("groupName", o.getString("groupName"));
				initialValues.put("top", (float) topLeft.getDouble(1));
				initialValues.put("left", (float) topLeft.getDouble(0));
				initialValues.put("bottom", (float) bottomRight.getDouble(1));
				initialValues.put("right", (float) bottomRight.getDouble(0));
				initialValues.put("copyright", o.getString("copyright"));

				// Optional id range; when these keys are absent, an update keeps the stored
				// values.
				if (o.has("regionIdStart")) {
					initialValues.put("idStart", o.optString("regionIdStart"));
				}
				if (o.has("regionIdEnd")) {
					initialValues.put("idEnd", o.optString("regionIdEnd"));
				}

				String[] args = { name };
				database.update("providers2", initialValues, "name = ?", args);
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", name);
				initialValues.put("groupName", o.getString("groupName"));
				initialValues.put("top", (float) topLeft.getDouble(1));
				initialValues.put("left", (float) topLeft.getDouble(0));
				initialValues.put("bottom", (float) bottomRight.getDouble(1));
				initialValues.put("right", (float) bottomRight.getDouble(0));
				initialValues.put("copyright", o.getString("copyright"));

				if (o.has("regionIdStart")) {
					initialValues.put("idStart", o.optString("regionIdStart"));
				}
				if (o.has("regionIdEnd")) {
					initialValues.put("idEnd", o.optString("regionIdEnd"));
				}

				database.insert("providers2", null, initialValues);
			}
		}

		// Resource 0 makes loadProviders only reread the table, never import again.
		deleteNotIn(providerList2);

		Attributions.loadProviders(context, true, 0);
	}

	public void close() {
		synchronized (ProviderDatabase.class) {
			if (helper != null) {
				try {
					// Closing the helper also closes the database from open; a SQLiteException is
					// logged, not thrown.
					helper.close();
				} catch (SQLiteException ex) {
					Crashlytics.logException(ex);
				}
			}

		}
	}

	public Cursor queryProviders() {
		synchronized (ProviderDatabase.class) {
			return database.query("providers2", new String[] { "top",
					"left", "bottom",
					"right", "copyright",
					"idStart", "idEnd" }, null, null, null, null,
					"copyright");
		}
	}
}
