/*
 * Edits the settings of one saved location, which are kept in their own SharedPreferences file.
 * That file is chosen in onCreatePreferences from the "locationId" intent extra and must be set
 * before the preference XML is loaded. Picking the position, the sector, the widget radius and the
 * alarms are each handed to another activity, started with request codes 2–5 and 8–10.
 * onActivityResult writes each result back into the file and into the matching summaries. When the
 * screen is opened with "add" for a location that still has the default no-name title, the place
 * picker starts at once, and the id is put into the shared "locations" set only after a picker or
 * map returns OK. The reset menu shows dialog 99, whose confirm button clears the keys in
 * RESET_KEYS and rebuilds the alarms from defaults.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback;
import android.support.v7.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback;
import android.support.v7.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.widget.DialogProvider;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.geo.Mercator;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.usa.config.FakePlacePicker;
import de.syrero.rain.usa.config.MapMaps;
import de.syrero.rain.usa.config.MapRadius;
import de.syrero.rain.usa.config.MapSector;

import java.util.HashSet;
import java.util.Set;

public class LocationSettingsFragment extends PreferenceFragmentCompat implements
		OnPreferenceDisplayDialogCallback, OnPreferenceStartScreenCallback, DialogProvider, RainConstants {

	/**
	 * Keys removed by the defaults dialog, so each one reads back as its default afterwards: the
	 * alarm switch, both interval settings, the sector bounds, the volume stream and the widget
	 * radius.
	 */
	final static String RESET_KEYS[] = new String[] { "alarm", "intervalDynamicNew", "interval", "sectorFrom",
			"sectorTo", "volumeStream2", "radiusWidget" };

	/**
	 * Cast from getActivity() in onCreatePreferences. It is used for titles, pushScreen, finish
	 * and as the context of launched intents, so it is null until onCreatePreferences has run.
	 */
	SimplePreferenceFragmentActivity activity;

	/**
	 * Stays null unless the intent carries "locationId". It is passed unchanged to the
	 * LocationHelper, LocationUtil, AlarmPrefs and AlarmUtil calls.
	 */
	String locationId = null;
	/**
	 * True only while a location opened with "add" still has the default name and no non-cancel
	 * picker or map result has arrived. While it is true, delete skips LocationUtil.remove and the
	 * location_manual screen reopens the picker in added mode.
	 */
	boolean newLocation = false;

	SwitchPreference intervalDynamic = null;
	IntegerDialogPreference interval = null;
	Preference namePreference = null;

	@Override
	public Dialog createDialog(int id) {
		// Only id 99, the restore-defaults confirmation, is built here; any other id yields null.
		// Every button and the cancel path log an analytics click and then call removeDialog(99),
		// so the activity's managed copy is dropped.
		switch (id) {
		case 99:
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.menu_default_dialog).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					{
						AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
						Bundle bundle = new Bundle();
						bundle.putString("item_id", "defaults_yes");
						tracker.logEvent("click", bundle);
					}

					Context context = getContext();

					// The preference manager was pointed at this location's file in
					// onCreatePreferences, so these removals only touch this location.
					Editor editor = getPreferenceManager().getSharedPreferences().edit();
					for (String key : RESET_KEYS) {
						editor.remove(key);
					}
					// The alarm enable/disable times are not in RESET_KEYS but are cleared
					// together with them.
					editor.remove("alarmsEnabledTime");
					editor.remove("alarmsDisabledTime");
					editor.apply();

					/* remove all alarms */
					{
						AlarmPrefs alarmPrefs = new AlarmPrefs(context, locationId);

						// Every stored alarm is removed before addDefaults, so the defaults do not
						// end up next to the old alarms.
						for (int val : alarmPrefs.getAlarmIds()) {
							alarmPrefs.removeAlarm(val);
						}

						/* add default alarms */
						alarmPrefs.addDefaults();
					}

					// The check is rescheduled because the alarms and the interval keys it depends
					// on have just been reset.
					AlarmUtil.scheduleCheck(context, locationId, "LocationFragment.defaults");

					((SimpleFragmentActivity) getActivity()).refresh();

					getActivity().removeDialog(99);
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					{
						AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
						Bundle bundle = new Bundle();
						bundle.putString("item_id", "defaults_no");
						tracker.logEvent("click", bundle);
					}

					getActivity().removeDialog(99);
				}
			}).setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					{
						AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
						Bundle bundle = new Bundle();
						bundle.putString("item_id", "defaults_cancel");
						tracker.logEvent("click", bundle);
					}

					getActivity().removeDialog(99);
				}

			}).setTitle(R.string.settings_menu_default).setIcon(R.drawable.ic_settings_backup_restore_white_24dp);

			{
				// Logged each time the dialog is built, separately from the button clicks.
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "defaults");
				tracker.logEvent("dialog", bundle);
			}

			return builder.create();
		default:
		}

		return null;
	}

	void startPlacePicker(boolean added) {
		// The picker is centred on this location's current position. If that is invalid, it falls
		// back to the position for a null id, but only when this location has an id. After that it
		// falls back to the country location.
		double[] location = LocationUtil.queryCurrentLocation(getContext(), locationId);
		if (!LocationUtil.isValidLocation(location)) {
			if (locationId != null)
				location = LocationUtil.queryCurrentLocation(getContext(), null);

			if (!LocationUtil.isValidLocation(location)) {
				location = LocationHelper.getCountryLocation(getContext());
			}
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// The arrays are ordered longitude then latitude, so index 1 becomes the LatLng latitude.
		builder.include(new LatLng(location[1], location[0]));
		// The bounds take in the centre plus the points Mercator.destinationPoint gives for 150 at
		// bearings 45 and 225, which are the north-east and south-west corners.
		double[] northEast = Mercator.destinationPoint(location, 150d, 45d);
		builder.include(new LatLng(northEast[1], northEast[0]));
		double[] southWest = Mercator.destinationPoint(location, 150d, 225d);
		builder.include(new LatLng(southWest[1], southWest[0]));

		Intent intent = new Intent(getActivity(), FakePlacePicker.class);
		intent.putExtra("latLngBounds", builder.build());

		// 5: picker for a newly added location, 4: picker for an existing location
		startActivityForResult(intent, added ? 5 : 4);
	}

	/**
	 * Returning this makes the preference library deliver the display-dialog and start-screen
	 * callbacks to this fragment.
	 */
	@Override
	public Fragment getCallbackFragment() {
		return this;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2: // location chosen on the map
		case 3: // location chosen on the map for a newly added location
		case 4: // location chosen with the place picker
		case 5: // location chosen with the place picker for a newly added location
			// Example: code 5 gives fromMap false and added true; code 2 gives fromMap true and
			// added false.
			boolean fromMap = requestCode == 2 || requestCode == 3;
			boolean added = requestCode == 3 || requestCode == 5;

			// a canceled place picker falls back to the map
			boolean canceled = !fromMap && resultCode == Activity.RESULT_CANCELED;
			// 5558 is turned into a cancel only after canceled has been computed. A picker result
			// of 5558 therefore does not fall back to the map. With code 4 it changes nothing, and
			// with code 5 it clears the file and finishes.
			if (resultCode == 5558)
				resultCode = Activity.RESULT_CANCELED;

			boolean ok = resultCode == Activity.RESULT_OK;

			Editor editor = getPreferenceManager().getSharedPreferences().edit();

			if (added) {
				if (!ok) {
					// A new location whose picking failed has its whole preference file cleared;
					// the clear takes effect at the apply further down.
					editor.clear();
				} else {
					/* add id to list of available locations */
					SharedPreferences sharedPreferences = LocationHelper.getPreferences(activity, null);
					Editor prefEditor = sharedPreferences.edit();

					// A copy is changed, never the set getStringSet returned, and a missing set
					// starts empty. Adding an id that is already there leaves the set unchanged.
					Set<String> locations = sharedPreferences.getStringSet("locations", null);
					if (locations == null)
						locations = new HashSet<>(1);
					else
						locations = new HashSet<>(locations);

					locations.add(locationId);
					prefEditor.putStringSet("locations", locations);
					prefEditor.apply();

					// Default alarms are only added for a location that still carried the default
					// name when the screen opened.
					if (newLocation)
						new AlarmPrefs(getContext(), locationId).addDefaults();
				}

				// Reset so that a later picker result, or the delete menu, no longer treats this
				// location as unsaved; a cancelled picker is followed by the map, which still adds
				// the new location.
				if (!canceled)
					newLocation = false;
			}

			// Both sources store the coordinates as strings under the "_new" keys. locationChanged
			// is told about them after apply.
			if (ok && data != null) {
				Place place;
				String name = null;
				if (fromMap) {
					editor.putString("latitude_new", data.getStringExtra("latitude_new"));
					editor.putString("longitude_new", data.getStringExtra("longitude_new"));

					// In the map branch the attribution is always null, so the stored attribution
					// and the location_manual summary are both cleared.
					CharSequence attribution = null;
					editor.putString("attribution", attribution == null ? null : attribution.toString());
					findPreference("location_manual").setSummary(attribution);

					if (added) {
						// A location added from the map has no place data, so it gets the default
						// no-name title.
						name = getString(R.string.config_location_noname);
						editor.putString("name", name);
						((EditTextPreference) namePreference).setText(name);
						namePreference.setSummary(name);
					}

				} else {
					place = PlacePicker.getPlace(getContext(), data);
					LatLng latLng = place.getLatLng();
					editor.putString("latitude_new", Double.toString(latLng.latitude));
					editor.putString("longitude_new", Double.toString(latLng.longitude));

					CharSequence attribution = place.getAttributions();
					editor.putString("attribution", attribution == null ? null : attribution.toString());
					findPreference("location_manual").setSummary(attribution);

					if (added) {

						final String placeName;
						if (place.getName() == null)
							placeName = null;
						else
							placeName = place.getName().toString();

						if (place.getAddress() == null)
							name = null;
						else
							name = place.getAddress().toString();
						// without a usable place name, use the first part of the address
						if ((placeName == null || placeName.trim().isEmpty() || placeName.contains("°")) && name != null
								&& !name.trim().isEmpty()) {
							// The scan keeps everything before the first character, past index 0,
							// that RainUtil.isPunctuation accepts. If that method accepts ',',
							// "Main St 5, Springfield" becomes "Main St 5". If it finds none, the
							// whole address is kept.
							int i;
							for (i = 0; i < name.length(); i++) {
								char ch = name.charAt(i);
								if (i > 0 && RainUtil.isPunctuation(ch)) {
									break;
								}
							}
							name = name.substring(0, i);
						} else {
							// Used when the place name is non-blank and has no degree sign, or
							// when the address itself is null or blank.
							name = placeName;
						}

						// A null or blank result from either source falls back to the no-name
						// string, so the stored name is never empty.
						if (name == null || name.trim().isEmpty()) {
							name = getString(R.string.config_location_noname);
						}

						editor.putString("name", name);
						((EditTextPreference) namePreference).setText(name);
						namePreference.setSummary(name);
						activity.setTitle(name);
					}
				}
			}
			// One apply covers every edit above, including the clear for a failed add.
			editor.apply();

			if (canceled) {

				// A cancelled picker opens the map with code 3 or 2, so its result comes back
				// through the map cases with the same added flag.
				startActivityForResult(new Intent(activity, MapMaps.class), added ? 3 : 2);
			} else if (ok && data != null) {

				// Only an accepted result with data reports the new coordinates.
				LocationUtil.getInstance(activity).locationChanged(activity, locationId);
			} else if (added) {
				// A new location that ends with no accepted result closes the screen; its
				// preferences were cleared above.
				activity.finish();
			}

			break;
		case 8: // sector chosen
			ok = resultCode == Activity.RESULT_OK;
			if (!ok || data == null)
				break;

			int sectorFrom = data.getIntExtra("sectorFrom", 0);
			int sectorTo = data.getIntExtra("sectorTo", 0);

			editor = getPreferenceManager().getSharedPreferences().edit();
			// Equal bounds mean no sector, so both keys are removed; for example, 90 and 90 is
			// stored like the 0/0 default. The summary is still formatted from the returned pair.
			if (sectorFrom != sectorTo) {
				editor.putInt("sectorFrom", sectorFrom);
				editor.putInt("sectorTo", sectorTo);
			} else {
				editor.remove("sectorFrom");
				editor.remove("sectorTo");
			}
			editor.apply();

			findPreference("sector").setSummary(MapSector.formatSector(getContext(), sectorFrom, sectorTo));
			break;
		case 9: // back from the alarms screen
			// The alarms screen may have changed "alarm", so the title and icon are rebuilt. The
			// missing-key default is true, as in onCreatePreferences.
			boolean alarm = getPreferenceManager().getSharedPreferences().getBoolean("alarm", true);

			DialogPreference pref = (DialogPreference) findPreference("alarm");
			if (alarm) {
				pref.setTitle(R.string.config_alarm_snoozeAll);
				pref.setDialogTitle(R.string.config_alarm_snoozeAll);
				pref.setIcon(R.drawable.ic_notifications_paused_white_24dp);
				pref.setDialogIcon(R.drawable.ic_notifications_paused_white_24dp);
			} else {
				pref.setTitle(R.string.config_alarm_wakeAll);
				pref.setDialogTitle(R.string.config_alarm_wakeAll);
				pref.setIcon(R.drawable.ic_notifications_active_white_24dp);
				pref.setDialogIcon(R.drawable.ic_notifications_active_white_24dp);
			}
			break;
		case 10: // widget radius chosen
			ok = resultCode == Activity.RESULT_OK;
			if (!ok || data == null)
				break;

			SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
			float widgetRadius = sharedPreferences.getFloat("radiusWidget", RainUtil.getDefaultRadius(getContext()));

			// The extra defaults to the current radius, so a missing extra writes nothing, and
			// only a changed value is stored.
			float radiusNew = data.getFloatExtra("radius", widgetRadius);
			if (radiusNew != widgetRadius) {
				Editor e = sharedPreferences.edit();
				e.putFloat("radiusWidget", radiusNew);
				e.apply();
			}

			findPreference("radiusWidget").setSummary(MapRadius.getRadiusText(getContext(), radiusNew));
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item ids 3 (defaults) and 6 (delete) are the ones onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 3, 1, R.string.settings_menu_default).setIcon(R.drawable.ic_settings_backup_restore_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 6, 2, R.string.settings_menu_delete).setIcon(R.drawable.ic_delete_white_24dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setHasOptionsMenu(true);

		activity = (SimplePreferenceFragmentActivity) getActivity();

		Intent intent = activity.getIntent();
		if (intent.hasExtra("locationId"))
			locationId = intent.getStringExtra("locationId");

		// This has to come before addPreferencesFromResource, otherwise the preferences would bind
		// to a different file.
		getPreferenceManager().setSharedPreferencesName(LocationHelper.getPreferencesName(activity, locationId));

		String name = LocationUtil.getName(activity, locationId);
		activity.setTitle(name);

		// name is used without a null check, so LocationUtil.getName must return non-null here.
		newLocation = intent.getBooleanExtra("add", false)
				&& name.equals(getString(R.string.config_location_noname));

		addPreferencesFromResource(R.xml.preferences_location);
		activity.setFragment(this);

		interval = (IntegerDialogPreference) findPreference("interval");
		intervalDynamic = (SwitchPreference) findPreference("intervalDynamicNew");
		// A fixed interval can only be edited while the dynamic switch is off.
		interval.setEnabled(!intervalDynamic.isChecked());
		interval.setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_view_week_white_24dp));
		interval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Each listener here rejects the change when the fragment is no longer attached.
				if (!isAdded())
					return false;

				// The value is written before scheduleCheck, so the rescheduled check reads the
				// new interval rather than the old one.
				getPreferenceManager().getSharedPreferences().edit().putInt("interval", (Integer) newValue).apply();
				AlarmUtil.scheduleCheck(getContext(), locationId, "LocationFragment.interval");

				int inter = (Integer) newValue;

				// The stored value is a fifth of what is shown, matching the dialog's divisor 5.0;
				// stored 6 shows "30".
				interval.setSummary(Integer.toString(5 * inter));

				return true;
			}
		});
		if (!intervalDynamic.isChecked()) {
			// With nothing stored, the default 6 shows as "30".
			int inter = getPreferenceManager().getSharedPreferences().getInt("interval", 6);
			interval.setSummary(Integer.toString(5 * inter));
		}

		intervalDynamic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!isAdded())
					return false;

				boolean value = (Boolean) newValue;
				interval.setEnabled(!value);

				// Turning dynamic on resets the interval to 6 and hides the summary. Turning it
				// off shows "30", which is 5 × 6, the value just stored.
				if (value) {
					Editor editor = getPreferenceManager().getSharedPreferences().edit();
					editor.putInt("interval", 6);
					editor.apply();

					interval.setValue(6);
					interval.setSummary(null);
				} else {
					interval.setSummary(Integer.toString(30));
				}

				AlarmUtil.scheduleCheck(getContext(), locationId, "LocationFragment.intervalDynamic");

				return true;
			}
		});

		namePreference = findPreference("name");
		namePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!isAdded())
					return false;

				String name = (String) newValue;
				activity.setTitle(name);
				preference.setSummary(name);

				return true;
			}
		});
		// The summary comes from LocationUtil.getName, the same value used for the title, not from
		// the preference.
		namePreference.setSummary(name);

		findPreference("location_manual").setSummary(getPreferenceManager().getSharedPreferences().getString("attribution", null));

		DialogPreference pref = (DialogPreference) findPreference("alarm");
		// A true value means the alarms are active, so the preference offers snooze-all; a false
		// value means it offers wake-all.
		if (getPreferenceManager().getSharedPreferences().getBoolean("alarm", true)) {
			pref.setTitle(R.string.config_alarm_snoozeAll);
			pref.setDialogTitle(R.string.config_alarm_snoozeAll);
			pref.setIcon(R.drawable.ic_notifications_paused_white_24dp);
			pref.setDialogIcon(R.drawable.ic_notifications_paused_white_24dp);
		} else {
			pref.setTitle(R.string.config_alarm_wakeAll);
			pref.setDialogTitle(R.string.config_alarm_wakeAll);
			pref.setIcon(R.drawable.ic_notifications_active_white_24dp);
			pref.setDialogIcon(R.drawable.ic_notifications_active_white_24dp);
		}
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!isAdded())
					return false;

				DialogPreference pref = ((DialogPreference) preference);
				if ((Boolean) newValue) {
					pref.setTitle(R.string.config_alarm_snoozeAll);
					pref.setDialogTitle(R.string.config_alarm_snoozeAll);
					pref.setIcon(R.drawable.ic_notifications_paused_white_24dp);
					pref.setDialogIcon(R.drawable.ic_notifications_paused_white_24dp);
				} else {
					pref.setTitle(R.string.config_alarm_wakeAll);
					pref.setDialogTitle(R.string.config_alarm_wakeAll);
					pref.setIcon(R.drawable.ic_notifications_active_white_24dp);
					pref.setDialogIcon(R.drawable.ic_notifications_active_white_24dp);
				}
				return true;
			}
		});

		Preference sectorPreference = findPreference("sector");

		// With no sector stored, both bounds read as 0.
		int sectorFrom = getPreferenceManager().getSharedPreferences().getInt("sectorFrom", 0);
		int sectorTo = getPreferenceManager().getSharedPreferences().getInt("sectorTo", 0);

		sectorPreference.setSummary(MapSector.formatSector(getContext(), sectorFrom, sectorTo));

		Preference volumePreference = findPreference("volumeStream2");

		volumePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!isAdded())
					return false;

				// The stored value is a string index into volumeStream_entries; a non-numeric or
				// out-of-range value would throw here.
				int volumeStream = Integer.parseInt((String) newValue);

				preference.setSummary(getResources().getStringArray(R.array.volumeStream_entries)[volumeStream]);

				return true;
			}
		});
		volumePreference
				.setSummary(getResources().getStringArray(R.array.volumeStream_entries)[Integer
						.parseInt(getPreferenceManager().getSharedPreferences().getString("volumeStream2", "0"))]);

		Preference radiusPreference = findPreference("radiusWidget");
		radiusPreference.setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_adjust_white_24dp));

		float widgetRadius = getPreferenceManager().getSharedPreferences().getFloat("radiusWidget", RainUtil.getDefaultRadius(getContext()));

		radiusPreference.setSummary(MapRadius.getRadiusText(getContext(), widgetRadius));

		// The widget radius can only be changed when at least one widget shows this location.
		if (LocationUtil.getWidgetIds(getContext(), locationId).length == 0)
			radiusPreference.setEnabled(false);

		if (newLocation) {
			// This is the last step, so the picker starts only after every preference has been set
			// up.
			startPlacePicker(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 6: {
			{
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "delete");
				tracker.logEvent("menu", bundle);
			}

			// A location that was never saved has nothing to remove, so the screen simply closes.
			if (!newLocation)
				LocationUtil.remove(getContext(), locationId);
			activity.finish();

			return true;
		}
		case 3: {
			{
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "defaults");
				tracker.logEvent("menu", bundle);
			}

			// The dialog itself is built by createDialog(99).
			getActivity().showDialog(99);

			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat preferenceFragmentCompat, Preference preference) {
		{
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "location_" + preference.getKey());
			tracker.logEvent("dialog", bundle);
		}

		// Only "alarm" and "interval" get custom dialog fragments; returning false lets the
		// library show its default dialog for the others.
		if (preference.getKey().equals("alarm")) {
			DialogFragment fragment = new SnoozeDialogFragment();
			Bundle args = new Bundle(1);
			args.putString("key", preference.getKey());
			args.putString("locationId", locationId);
			fragment.setArguments(args);
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (preference.getKey().equals("interval")) {
			DialogFragment fragment = new IntegerPreferenceDialogFragment();
			Bundle args = new Bundle(1);
			args.putString("key", preference.getKey());
			// The interval dialog offers 10 to 120 in steps of 10, with divisor 5.0 used to
			// convert to the stored value.
			args.putInt("start", 10);
			args.putInt("end", 120);
			args.putInt("step", 10);
			args.putBoolean("from", true);
			args.putDouble("divisor", 5.0);
			fragment.setArguments(args);
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			return true;
		}

		return false;
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
		{
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "location_" + preferenceScreen.getKey());
			tracker.logEvent("preferenceStart", bundle);
		}

		// Screens with these four keys launch activities or the picker instead of opening as
		// nested screens.
		if (preferenceScreen.getKey() != null) {
			if (preferenceScreen.getKey().equals("location_manual")) {
				// Passing newLocation keeps a still-unsaved location in added mode, so a failed
				// pick still clears it and finishes.
				startPlacePicker(newLocation);
				return true;
			} else if (preferenceScreen.getKey().equals("alarms")) {
				Intent showAlarmsIntent = new Intent(activity, SimplePreferenceFragmentActivity.class);
				showAlarmsIntent.putExtra("class", AlarmsPreferenceFragment.class);
				showAlarmsIntent.putExtra("className", AlarmsPreferenceFragment.class.getName());
				showAlarmsIntent.putExtra("locationId", locationId);
				startActivityForResult(showAlarmsIntent, 9);
				return true;
			} else if (preferenceScreen.getKey().equals("sector")) {
				Intent showMapsIntent = new Intent(getContext(), MapSector.class);
				showMapsIntent.putExtra("locationId", locationId);
				startActivityForResult(showMapsIntent, 8);
				return true;
			} else if (preferenceScreen.getKey().equals("radiusWidget")) {
				float widgetRadius = getPreferenceManager().getSharedPreferences().getFloat("radiusWidget", RainUtil.getDefaultRadius(getContext()));

				Intent showMapsIntent = new Intent(getContext(), MapRadius.class);
				showMapsIntent.putExtra("locationId", locationId);
				showMapsIntent.putExtra("radius", widgetRadius);
				showMapsIntent.putExtra("title", getString(R.string.config_widgetsRadius));
				startActivityForResult(showMapsIntent, 10);
				return true;
			}
		}

		// open the nested preference screen in place, remembering the current one
		activity.pushScreen(getPreferenceScreen());

		// The current screen was pushed first, so the activity can later restore it.
		preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);

		return true;
	}
}
