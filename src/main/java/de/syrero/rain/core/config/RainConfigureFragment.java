/*
 * Builds and drives the app's main settings screen: it loads the preference layout into a named
 * shared-preferences file, keeps each preference's summary and enabled state in step with its
 * stored value, and sends some entries to their own activities or custom dialogs. Activity results
 * (place picker, map location, sector, alarms, widget list, radius) come back through
 * onActivityResult, keyed by the request code that started them, and are written to the same
 * preferences. The automatic and manual location entries are kept mutually exclusive through
 * setLocationPreferencesEnabled. A menu item opens dialog 99, which resets the listed keys and the
 * alarms to defaults.
 */
package de.syrero.rain.core.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.support.v7.preference.PreferenceFragmentCompat;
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
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.usa.config.FakePlacePicker;
import de.syrero.rain.usa.config.MapMaps;
import de.syrero.rain.usa.config.MapRadius;
import de.syrero.rain.usa.config.MapSector;

/**
 * Also receives the nested-screen and preference-dialog callbacks because getCallbackFragment
 * returns this fragment.
 */
public class RainConfigureFragment extends PreferenceFragmentCompat implements ActivityCompat.OnRequestPermissionsResultCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, DialogProvider, RainConstants {

    /**
     * Keys that the reset-to-defaults dialog removes. The manual coordinates ("latitude_new",
     * "longitude_new") and "attribution" are not listed, so a chosen manual location survives a
     * reset.
     */
    static final String[] preferenceKeys = new String[]{"map_type2", "animationLength", "dynamicAnimationRate", "animationRate", "animationSpeed", "transparency", "zoomButtons", "viewingDirection", "showRadius", "units2", "notificationStyle", "location_main_automatic", "locationIntervalDynamic", "locationInterval", "alarm", "intervalDynamicNew", "interval", "sectorFrom", "sectorTo", "volumeStream2", "radiusWidget"};
    /**
     * Cast of getActivity() taken in onCreatePreferences; the listeners and result handlers use it
     * after that point.
     */
    SimplePreferenceFragmentActivity activity;
    AnalyticsTracker analytics;
    /**
     * Always null, so every helper, intent extra and dialog argument in this class gets a null
     * location id.
     */
    final String locationId = null;
    /**
     * The preference fields below are looked up in onCreatePreferences and must be set before any
     * listener or result handler touches them.
     */
    IntegerDialogPreference animationRatePreference = null;
    Preference locationManualPreference = null;
    SwitchPreference locationAutomaticPreference = null;
    SwitchPreference intervalDynamicPreference = null;
    IntegerDialogPreference intervalPreference = null;
    PreferenceScreen locationAutomaticSettingsScreen = null;
    SwitchPreference locationIntervalDynamicPreference = null;
    IntegerDialogPreference locationIntervalPreference = null;

    @Override
    public Dialog createDialog(int id) {
        switch (id) {
            case 99:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // Each of the three outcomes (yes, no, cancel) logs its own analytics item and
                // then removes dialog 99, so the activity builds a fresh dialog on the next
                // showDialog instead of reusing a cached one.
                builder.setMessage(AppResources.Strings.menu_default_dialog)
                        .setPositiveButton(android.R.string.yes,
                                new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Bundle bundle = new Bundle();
                                        bundle.putString("item_id", "defaults_yes");

                                        analytics.logEvent("click", bundle);

                                        Context c = getContext();

                                        // Removing a key rather than writing a value makes every
                                        // later read fall back to the default given at that read,
                                        // e.g. "transparency" back to 30.
                                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                                        for (String k : preferenceKeys) {
                                            editor.remove(k);
                                        }
                                        editor.remove("alarmsEnabledTime");
                                        editor.remove("alarmsDisabledTime");
                                        // apply() updates the in-memory preferences at once, so
                                        // the alarm, location and refresh steps below already see
                                        // the removed keys.
                                        editor.apply();

                                        AlarmPrefs prefs = new AlarmPrefs(c, locationId);

                                        // The ids are copied into an array before the loop, so
                                        // removing alarms while iterating does not disturb the
                                        // iteration.
                                        final int[] alarmIds = prefs.getAlarmIds();
                                        for (final int id : alarmIds) {
                                            prefs.removeAlarm(id);
                                        }
                                        // Alarm defaults are added only after every existing alarm
                                        // is gone, so the result is exactly the default set.
                                        prefs.addDefaults();

                                        // With the keys reset, the location service and the
                                        // scheduled check are re-evaluated against the default
                                        // settings.
                                        LocationUtil.checkLocationService(c, "RainConfigureFragment.defaults");
                                        AlarmUtil.scheduleCheck(c, locationId, "RainConfigureFragment.defaults");

                                        SimpleFragmentActivity activity = (SimpleFragmentActivity) getActivity();
                                        // refresh() on the hosting activity redraws the screen so
                                        // the summaries show the restored values.
                                        activity.refresh();
                                        getActivity().removeDialog(99);
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.no,
                                new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("item_id", "defaults_no");

                                        analytics.logEvent("click", bundle);
                                        getActivity().removeDialog(99);
                                    }
                                }
                        ).setOnCancelListener(
                        new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Bundle bundle = new Bundle();
                                bundle.putString("item_id", "defaults_cancel");

                                analytics.logEvent("click", bundle);
                                getActivity().removeDialog(99);
                            }
                        }
                );
                builder.setTitle(AppResources.Strings.settings_menu_default).setIcon(AppResources.DrawableRes.ic_settings_backup_restore_white_24dp);

                Bundle bundle = new Bundle();
                bundle.putString("item_id", "defaults");

                // Logged each time the dialog is built, separately from the "menu" event logged
                // when the menu item is tapped.
                analytics.logEvent("dialog", bundle);

                return builder.create();
        }
        return null;
    }

    /**
     * Automatic and manual location are exclusive: true enables the automatic settings screen and
     * disables the manual entry, false does the reverse.
     */
    void setLocationPreferencesEnabled(boolean auto) {
        locationManualPreference.setEnabled(!auto);
        locationAutomaticSettingsScreen.setEnabled(auto);
    }

    /**
     * Maps a stored map type to its position in the map_type2_entries array. Example: the default
     * type 3 gives index 1, type 0 gives 5, and any type not listed (such as 1) falls back to
     * index 0.
     */
    int mapTypeToEntryIndex(int type) {
        switch (type) {
            case 0:
                return 5;
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Opens the place picker around the current location; fromMain selects request code 5 (from
     * the automatic switch) versus 4 (from the manual entry), which onActivityResult uses to
     * decide whether to update the automatic switch.
     */
    void startPlacePicker(boolean fromMain) {
        double[] location = LocationUtil.queryCurrentLocation(getContext(), locationId);
        // Without a valid stored location the country location is used, so the picker always gets
        // a center.
        if (!LocationUtil.isValidLocation(location)) {
            location = LocationHelper.getCountryLocation(getContext());
        }

        // location holds longitude at index 0 and latitude at index 1, hence the swapped order for
        // LatLng.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(location[1], location[0]));

        // Points 150 away toward directions 45 and 225 are opposite diagonals of the center, so
        // the bounds become a box with the location in the middle.
        double[] target = Mercator.destinationPoint(location, 150, 45);
        builder.include(new LatLng(target[1], target[0]));

        target = Mercator.destinationPoint(location, 150, 225);
        builder.include(new LatLng(target[1], target[0]));

        Intent intent = new Intent(getActivity(), FakePlacePicker.class);
        intent.putExtra("latLngBounds", builder.build());

        startActivityForResult(intent, fromMain ? 5 : 4);
    }

    /**
     * Maps a stored speed to its index in animationSpeed_entries: 200 gives 2, 600 gives 0, and
     * every other value, including the default 400, gives 1.
     */
    int animationSpeedToEntryIndex(int speed) {
        switch (speed) {
            case 200:
                return 2;
            case 600:
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Results from the MapMaps screen: 3 when it was opened on behalf of the automatic
            // switch, 2 otherwise.
            case 2:
            case 3:

                // Only RESULT_OK counts as a chosen location; a cancel keeps the previous
                // coordinates.
                boolean connect = resultCode == Activity.RESULT_OK;

                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();

                // For code 3 the automatic switch mirrors the outcome: picking a place turns
                // automatic location off, cancelling leaves it on.
                if (requestCode == 3) {
                    editor.putBoolean("location_main_automatic", !connect);
                    locationAutomaticPreference.setChecked(!connect);
                    setLocationPreferencesEnabled(!connect);
                }

                // Coordinates come back as string extras and are stored as strings; the
                // attribution and the manual summary are cleared because a map-chosen point has no
                // place attribution.
                if (connect && data != null) {
                    editor.putString("latitude_new", data.getStringExtra("latitude_new"));
                    editor.putString("longitude_new", data.getStringExtra("longitude_new"));
                    editor.putString("attribution", null);
                    locationManualPreference.setSummary(null);
                }
                // The edits are applied before locationChanged runs, so the in-memory preferences
                // already hold the new coordinates.
                editor.apply();
                if (connect && data != null) {
                    LocationUtil.getInstance(activity).locationChanged(activity, locationId);
                }
                if (requestCode == 3) {
                    // Only the request coming from the automatic switch can change whether
                    // automatic location is on, so only it re-checks the location service.
                    LocationUtil.checkLocationService(activity, "RainConfigureFragment.manual");
                }
                break;
            // Results from the place picker: 5 when started by turning the automatic switch off, 4
            // when started from the manual entry.
            case 4:
            case 5:

                // A cancelled picker is taken as a request to choose the location on the map
                // instead; result code 5558 is treated as no place chosen.
                boolean chooseOwnLocation = resultCode == Activity.RESULT_CANCELED;
                connect = resultCode == 5558 ? false : resultCode == Activity.RESULT_OK;

                editor = getPreferenceManager().getSharedPreferences().edit();

                // Example: turning automatic off starts the picker with code 5; choosing a place
                // gives connect true, so the switch stays off, while a cancel or 5558 sets it back
                // on.
                if (requestCode == 5) {
                    editor.putBoolean("location_main_automatic", !connect);
                    locationAutomaticPreference.setChecked(!connect);
                    setLocationPreferencesEnabled(!connect);
                }

                if (connect && data != null) {
                    // Latitude and longitude are stored as decimal strings, the same format the
                    // MapMaps branch stores.
                    Place place = PlacePicker.getPlace(getContext(), data);
                    LatLng loc = place.getLatLng();
                    editor.putString("latitude_new", Double.toString(loc.latitude));
                    editor.putString("longitude_new", Double.toString(loc.longitude));

                    CharSequence attribution = place.getAttributions();
                    // Place attributions may be null; the stored value and the manual summary then
                    // become null as well.
                    editor.putString("attribution", attribution == null ? null : attribution.toString());
                    locationManualPreference.setSummary(attribution);
                }

                editor.apply();

                // On cancel the map screen is opened instead. Example: code 5 gives connect false
                // and so request code 3, which routes the map result back through the
                // automatic-switch handling; code 4 gives request code 2.
                if (chooseOwnLocation) {
                    connect = requestCode != 5;

                    startActivityForResult(new Intent(activity, MapMaps.class), !connect ? 3 : 2);
                    // Returning here skips the location-service check; for the code-3 path it runs
                    // when the map screen returns.
                    return;
                } else if (connect && data != null) {
                    LocationUtil.getInstance(activity).locationChanged(activity, locationId);
                }

                if (requestCode == 5) {
                    LocationUtil.checkLocationService(activity, "RainConfigureFragment.manual2");
                }
                break;
            // Result from MapSector with the chosen sector bounds.
            case 8:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    // Missing extras default to 0, so a result without bounds gives from == to and
                    // clears the sector.
                    int from = data.getIntExtra("sectorFrom", 0);
                    int to = data.getIntExtra("sectorTo", 0);

                    editor = getPreferenceManager().getSharedPreferences().edit();

                    // Equal bounds mean no sector, so both keys are removed instead of storing an
                    // empty range.
                    if (from != to) {
                        editor.putInt("sectorFrom", from);
                        editor.putInt("sectorTo", to);
                    } else {
                        editor.remove("sectorFrom");
                        editor.remove("sectorTo");
                    }
                    editor.apply();

                    // The summary is refreshed from the returned values even when the keys were
                    // removed, so it matches what the next load would show.
                    findPreference("sector").setSummary(MapSector.formatSector(getContext(), from, to));
                }
                break;
            // Back from the alarms screen: the master "alarm" flag may have changed there, so the
            // title and icon are rebuilt from it.
            case 9:

                final DialogPreference alarmPref = (DialogPreference) findPreference("alarm");
                if (alarmPref != null) {
                    // Default true: an unset flag shows the snooze-all title and paused icon, the
                    // same rule onCreatePreferences uses.
                    if (getPreferenceManager().getSharedPreferences().getBoolean("alarm", true)) {
                        alarmPref.setTitle(AppResources.Strings.config_alarm_snoozeAll);
                        alarmPref.setDialogTitle(AppResources.Strings.config_alarm_snoozeAll);
                        alarmPref.setIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
                        alarmPref.setDialogIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
                    } else {
                        alarmPref.setTitle(AppResources.Strings.config_alarm_wakeAll);
                        alarmPref.setDialogTitle(AppResources.Strings.config_alarm_wakeAll);
                        alarmPref.setIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
                        alarmPref.setDialogIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
                    }
                }
                break;
            // Code 10 comes from the radius map, 11 from the widget list.
            case 10:
            case 11:

                // After the widget list the number of widgets may have changed, so the radius
                // entry is enabled only while at least one widget exists.
                if (requestCode == 11) {
                    Preference radiusWidgetPref = findPreference("radiusWidget");
                    if (radiusWidgetPref != null) {
                        radiusWidgetPref.setEnabled(LocationUtil.getWidgetIds(getContext(), locationId).length > 0);
                    }
                }

                if (resultCode == Activity.RESULT_OK && data != null) {

                    final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                    // The stored radius defaults to the app's maximum radius.
                    final float oldR = prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(getContext()));
                    // Using oldR as the default means a result without a "radius" extra changes
                    // nothing.
                    final float newR = data.getFloatExtra("radius", oldR);

                    // The value is only written when it differs, but the summary below is
                    // refreshed either way.
                    if (newR != oldR) {

                        editor = prefs.edit();

                        editor.putFloat("radiusWidget", newR);
                        editor.apply();
                    }

                    findPreference("radiusWidget").setSummary(MapRadius.getRadiusText(getContext(), newR));
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(0, 3, 1, AppResources.Strings.settings_menu_default).setIcon(AppResources.DrawableRes.ic_settings_backup_restore_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Analytics is created first because the dialogs and screen callbacks log through it.
        analytics = AnalyticsTracker.getInstance(getContext());

        setHasOptionsMenu(true);

        activity = (SimplePreferenceFragmentActivity) getActivity();
        activity.setTitle(AppResources.Strings.main_menu_settings);

        // The preferences file name must be set before addPreferencesFromResource so the inflated
        // preferences read and write that file.
        getPreferenceManager().setSharedPreferencesName(LocationHelper.getPreferencesName(activity, null));

        addPreferencesFromResource(AppResources.LayoutRes.preferences);

        // Registers this fragment with the hosting activity, which it can then call back into.
        activity.setFragment(this);

        Preference pref = findPreference("map_type2");
        pref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Every listener returns false when the fragment is not attached, which
                        // rejects the change; getResources() and getContext() would not be usable
                        // then.
                        if (!isAdded()) {
                            return false;
                        }

                        // List preferences deliver their value as a String, so it is parsed to an
                        // int before mapping it to an entry index.
                        int value = Integer.parseInt((String) newValue);

                        preference.setSummary(getResources().getStringArray(AppResources.ArrayRes.map_type2_entries)[mapTypeToEntryIndex(value)]);
                        return true;
                    }
                }
        );

        // The initial summary uses the same mapping with default type "3", which shows entry 1.
        pref.setSummary(getResources().getStringArray(AppResources.ArrayRes.map_type2_entries)[mapTypeToEntryIndex(Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("map_type2", Integer.toString(3))))]);

        pref = findPreference("animationLength");
        pref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!isAdded()) {
                            return false;
                        }

                        // Dialog-backed integer preferences deliver an Integer, shown unchanged
                        // here.
                        preference.setSummary(Integer.toString((Integer) newValue));
                        return true;
                    }

                }
        );

        // Default length 4 when the key is unset.
        pref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().getInt("animationLength", 4)));

        pref = findPreference("animationSpeed");
        pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                int value = Integer.parseInt((String) newValue);

                preference.setSummary(getResources().getStringArray(AppResources.ArrayRes.animationSpeed_entries)[animationSpeedToEntryIndex(value)]);
                return true;
            }
        });

        // An unset speed defaults to "400", which maps to entry 1.
        pref.setSummary(getResources().getStringArray(AppResources.ArrayRes.animationSpeed_entries)[animationSpeedToEntryIndex(Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("animationSpeed", "400")))]);

        // While the dynamic rate switch is on, the manual rate is disabled and its summary hidden.
        final SwitchPreference dynamicAnimationRatePreference = (SwitchPreference) findPreference("dynamicAnimationRate");
        dynamicAnimationRatePreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        boolean dynamicRate = (Boolean) newValue;

                        // Turning dynamic off shows the stored rate times 5, e.g. a stored 6 reads
                        // "30".
                        if (!dynamicRate) {
                            animationRatePreference.setSummary(Integer.toString(5 * getPreferenceManager().getSharedPreferences().getInt("animationRate", 6)));
                            animationRatePreference.setEnabled(true);
                        } else {
                            // Turning dynamic on resets the stored rate to 6 and sets the
                            // preference's own value to match, so the preference and the file
                            // agree.
                            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                            editor.putInt("animationRate", 6);
                            editor.apply();
                            animationRatePreference.setValue(6);
                            animationRatePreference.setSummary(null);
                            animationRatePreference.setEnabled(false);
                        }
                        return true;
                    }
                }
        );

        animationRatePreference = (IntegerDialogPreference) findPreference("animationRate");
        animationRatePreference.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_swap_horiz_white_24dp));
        animationRatePreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        int animationRate = (Integer) newValue;
                        // The rate is stored in units that are shown multiplied by 5, e.g. 12
                        // shows "60".
                        animationRatePreference.setSummary(Integer.toString(5 * animationRate));
                        return true;
                    }

                }
        );
        // The initial state follows the dynamic switch: summary only when it is off, and enabled
        // only when it is off.
        if (!dynamicAnimationRatePreference.isChecked()) {
            animationRatePreference.setSummary(Integer.toString(5 * getPreferenceManager().getSharedPreferences().getInt("animationRate", 6)));
        }
        animationRatePreference.setEnabled(!dynamicAnimationRatePreference.isChecked());

        pref = findPreference("transparency");
        pref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        preference.setSummary(Integer.toString((Integer) newValue));
                        return true;
                    }

                }
        );

        // Default transparency 30 when unset.
        pref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().getInt("transparency", 30)));

        pref = findPreference("units2");
        pref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        int value = Integer.parseInt((String) newValue);

                        // The parsed value is used directly as an index into units_entries, so
                        // stored values must stay within that array.
                        preference.setSummary(getResources().getStringArray(AppResources.ArrayRes.units_entries)[value]);
                        return true;
                    }

                }
        );

        // The default unit system comes from RainUtil and is converted to a string, because the
        // list stores its value as a string.
        pref.setSummary(getResources().getStringArray(AppResources.ArrayRes.units_entries)[Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("units2", Integer.toString(RainUtil.getDefaultUnitSystem())))]);

        pref = findPreference("notificationStyle");
        pref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        int value = Integer.parseInt((String) newValue);

                        // Percent signs in the entry are doubled so a summary passed through
                        // string formatting shows them literally.
                        preference.setSummary(getResources().getStringArray(AppResources.ArrayRes.notificationStyle_entries)[value].replace("%", "%%"));
                        return true;
                    }
                }
        );

        pref.setSummary(getResources().getStringArray(AppResources.ArrayRes.notificationStyle_entries)[Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("notificationStyle", "0"))].replace("%", "%%"));

        // The manual entry is usable only while automatic location is off; its summary shows the
        // stored place attribution, or nothing when none is stored.
        locationManualPreference = findPreference("location_main_manual");
        locationAutomaticPreference = (SwitchPreference) findPreference("location_main_automatic");
        locationManualPreference.setEnabled(!locationAutomaticPreference.isChecked());
        locationManualPreference.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_edit_location_white_24dp));
        locationManualPreference.setSummary(getPreferenceManager().getSharedPreferences().getString("attribution", null));
        locationAutomaticPreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        // Turning automatic off starts the place picker with request code 5; the
                        // switch may still be turned back on when the picker returns.
                        boolean enabled = (Boolean) newValue;
                        if (!enabled) {
                            startPlacePicker(true);
                        } else {
                            // permissionMissing is true when fine location permission is missing.
                            boolean permissionMissing = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                            if (!permissionMissing) {
                                // With permission granted, the location is refreshed at once and
                                // the location service re-checked.
                                getPreferenceManager().getSharedPreferences().edit().putBoolean("location_main_automatic", true).apply();
                                LocationUtil.getInstance(activity).locationChanged(getContext(), locationId);

                                LocationUtil.checkLocationService(activity, "RainConfigureFragment.automatic");
                            } else {
                                // Without permission the change is rejected and a permission
                                // request starts; the manual entry and automatic screen are set as
                                // if automatic were off.
                                LocationHelper.handleLocationPermission(2, activity);
                                setLocationPreferencesEnabled(false);
                                return false;
                            }
                        }
                        // The switch is accepted and the two location entries are enabled to match
                        // its new value.
                        setLocationPreferencesEnabled(enabled);
                        return true;
                    }
                }
        );

        intervalPreference = (IntegerDialogPreference) findPreference("interval");
        intervalDynamicPreference = (SwitchPreference) findPreference("intervalDynamicNew");
        // The fixed check interval is editable only while the dynamic interval switch is off.
        intervalPreference.setEnabled(!intervalDynamicPreference.isChecked());
        intervalPreference.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_view_week_white_24dp));
        intervalPreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        // A new interval reschedules the periodic check.
                        getPreferenceManager().getSharedPreferences().edit().putInt("interval", (Integer) newValue).apply();
                        AlarmUtil.scheduleCheck(getContext(), locationId, "RainConfigureFragment.interval");

                        int i = (Integer) newValue;
                        // The interval is shown times 5, e.g. a stored 6 reads "30".
                        intervalPreference.setSummary(Integer.toString(5 * i));
                        return true;
                    }

                }
        );
        if (!intervalDynamicPreference.isChecked()) {
            // Default stored interval 6, shown as "30".
            intervalPreference.setSummary(Integer.toString(5 * getPreferenceManager().getSharedPreferences().getInt("interval", 6)));
        }
        intervalDynamicPreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        boolean dynamic = (Boolean) newValue;
                        intervalPreference.setEnabled(!dynamic);

                        // Turning dynamic on resets the stored interval to 6 and hides the
                        // summary; turning it off shows "30", which is 5 times that 6.
                        if (dynamic) {
                            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                            editor.putInt("interval", 6);
                            editor.apply();
                            intervalPreference.setValue(6);
                            intervalPreference.setSummary(null);
                        } else {
                            intervalPreference.setSummary(Integer.toString(30));
                        }

                        // Both directions reschedule the check, since switching modes changes the
                        // effective interval.
                        AlarmUtil.scheduleCheck(getContext(), locationId, "RainConfigureFragment.intervalDynamic");
                        return true;
                    }
                }
        );

        Preference sectorPref = findPreference("sector");
        // A missing sector reads as 0..0, which MapSector formats as its no-sector summary.
        int from = getPreferenceManager().getSharedPreferences().getInt("sectorFrom", 0);
        int to = getPreferenceManager().getSharedPreferences().getInt("sectorTo", 0);
        sectorPref.setSummary(MapSector.formatSector(getContext(), from, to));

        pref = findPreference("volumeStream2");
        pref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!isAdded()) {
                            return false;
                        }

                        int value = Integer.parseInt((String) newValue);

                        // The parsed value indexes volumeStream_entries directly, default "0".
                        preference.setSummary(getResources().getStringArray(AppResources.ArrayRes.volumeStream_entries)[value]);
                        return true;
                    }

                }
        );

        pref.setSummary(getResources().getStringArray(AppResources.ArrayRes.volumeStream_entries)[Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("volumeStream2", "0"))]);

        locationAutomaticSettingsScreen = (PreferenceScreen) findPreference("location_main_automaticSettings");
        // The automatic settings screen is enabled only while automatic location is on, the
        // counterpart of the manual entry above.
        locationAutomaticSettingsScreen.setEnabled(locationAutomaticPreference.isChecked());
        locationAutomaticSettingsScreen.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_settings_white_24dp));

        locationIntervalPreference = (IntegerDialogPreference) findPreference("locationInterval");
        locationIntervalDynamicPreference = (SwitchPreference) findPreference("locationIntervalDynamic");
        locationIntervalPreference.setEnabled(!locationIntervalDynamicPreference.isChecked());
        locationIntervalPreference.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_view_week_white_24dp));
        locationIntervalPreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        int i = (Integer) newValue;
                        // Unlike the other intervals, this value is shown as stored, not
                        // multiplied by 5.
                        locationIntervalPreference.setSummary(Integer.toString(i));

                        // A changed location interval re-checks the location service so it can
                        // take the new interval.
                        LocationUtil.checkLocationService(getContext(), "RainConfigureFragment.locationInterval");

                        return true;
                    }

                }
        );
        if (!locationIntervalDynamicPreference.isChecked()) {
            // The default depends on geofence use: 30 with geofencing, -1 without.
            boolean useGeofence = LocationUtil.useGeofence(getContext());

            int dynInterval = getPreferenceManager().getSharedPreferences().getInt("locationInterval", !useGeofence ? -1 : 30);

            // Zero or negative values, such as the -1 default, show no summary.
            if (dynInterval > 0) {
                locationIntervalPreference.setSummary(Integer.toString(dynInterval));
            } else {
                locationIntervalPreference.setSummary(null);
            }
        }
        locationIntervalDynamicPreference.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        boolean dynamic = (Boolean) newValue;

                        locationIntervalPreference.setEnabled(!dynamic);

                        boolean useGeofence = LocationUtil.useGeofence(getContext());

                        // Turning dynamic on stores the geofence-dependent default (30 or -1) in
                        // the file and in the preference; turning it off shows that same default,
                        // or nothing when it is -1.
                        if (dynamic) {
                            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                            editor.putInt("locationInterval", useGeofence ? 30 : -1);
                            editor.apply();
                            locationIntervalPreference.setValue(useGeofence ? 30 : -1);
                            locationIntervalPreference.setSummary(null);
                        } else {
                            int dynInterval = useGeofence ? 30 : -1;
                            if (dynInterval > 0) {
                                locationIntervalPreference.setSummary(Integer.toString(dynInterval));
                            } else {
                                locationIntervalPreference.setSummary(null);
                            }
                        }

                        // Either direction re-checks the location service, since the mode affects
                        // how locations are gathered.
                        LocationUtil.checkLocationService(getContext(), "RainConfigureFragment.locationIntervalDynamic");

                        return true;
                    }
                }
        );

        final DialogPreference alarmPref = (DialogPreference) findPreference("alarm");
        // The alarm entry's title, dialog title and icons reflect the master flag: on (the
        // default) offers snoozing all, off offers waking all.
        if (getPreferenceManager().getSharedPreferences().getBoolean("alarm", true)) {
            alarmPref.setTitle(AppResources.Strings.config_alarm_snoozeAll);
            alarmPref.setDialogTitle(AppResources.Strings.config_alarm_snoozeAll);
            alarmPref.setIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
            alarmPref.setDialogIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
        } else {
            alarmPref.setTitle(AppResources.Strings.config_alarm_wakeAll);
            alarmPref.setDialogTitle(AppResources.Strings.config_alarm_wakeAll);
            alarmPref.setIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
            alarmPref.setDialogIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
        }
        alarmPref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (!isAdded()) {
                            return false;
                        }

                        boolean alarm = (Boolean) newValue;
                        DialogPreference p = (DialogPreference) preference;
                        // newValue is the value about to be stored, so the labels switch to match
                        // it before it is persisted.
                        if (alarm) {
                            p.setTitle(AppResources.Strings.config_alarm_snoozeAll);
                            p.setDialogTitle(AppResources.Strings.config_alarm_snoozeAll);
                            p.setIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
                            p.setDialogIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
                        } else {
                            p.setTitle(AppResources.Strings.config_alarm_wakeAll);
                            p.setDialogTitle(AppResources.Strings.config_alarm_wakeAll);
                            p.setIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
                            p.setDialogIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
                        }
                        return true;
                    }
                }
        );

        Preference widgetsPref = findPreference("widgets_placeholder2");
        widgetsPref.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_widgets_white_24dp));

        Preference radiusWidgetPref = findPreference("radiusWidget");
        radiusWidgetPref.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_adjust_white_24dp));
        // The radius summary uses the stored radius or, when unset, the maximum radius.
        radiusWidgetPref.setSummary(MapRadius.getRadiusText(getContext(), getPreferenceManager().getSharedPreferences().getFloat("radiusWidget", RainUtil.getMaxRadius(getContext()))));
        // The entry starts disabled when no widgets exist; case 11 in onActivityResult
        // re-evaluates this after the widget list closes.
        if (LocationUtil.getWidgetIds(getContext(), locationId).length == 0) {
            radiusWidgetPref.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 3:
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "defaults");

                analytics.logEvent("menu", bundle);
                getActivity().showDialog(99);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        BackupManager b = new BackupManager(getContext());
        b.dataChanged();
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {

        Bundle bundle = new Bundle();
        // Every dialog open is logged with the preference key, including keys that fall through to
        // the default dialog.
        bundle.putString("item_id", "mainconfig_" + pref.getKey());

        analytics.logEvent("dialog", bundle);

        if (pref.getKey().equals("animationLength")) {

            // animationLength picks from 2 to 13 in steps of 1.
            final DialogFragment f = new IntegerPreferenceDialogFragment();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putInt("start", 2);
            args.putInt("end", 13);
            args.putInt("step", 1);
            args.putBoolean("from", true);
            f.setArguments(args);

            // The target fragment lets the dialog reach back to this fragment; the tag is the one
            // PreferenceFragmentCompat uses for its own preference dialogs.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        } else if (pref.getKey().equals("animationRate")) {

            // animationRate picks from 5 to 120 in steps of 5 and is given a divisor of 5.0, the
            // same factor the rate summaries multiply by.
            final DialogFragment f = new IntegerPreferenceDialogFragment();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putInt("start", 5);
            args.putInt("end", 120);
            args.putInt("step", 5);
            args.putBoolean("from", true);
            args.putDouble("divisor", 5.0);
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        } else if (pref.getKey().equals("transparency")) {

            // transparency picks from 0 to 60 in steps of 5.
            final DialogFragment f = new IntegerPreferenceDialogFragment();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putInt("start", 0);
            args.putInt("end", 60);
            args.putInt("step", 5);
            args.putBoolean("from", true);
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        } else if (pref.getKey().equals("alarm")) {

            // The alarm dialog receives the location id instead of a range.
            final DialogFragment f = new SnoozeDialogFragment();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putString("locationId", locationId);
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        }
        if (pref.getKey().equals("interval")) {

            // interval picks from 10 to 120 in steps of 10, also with a divisor of 5.0, the factor
            // its summary multiplies by.
            final DialogFragment f = new IntegerPreferenceDialogFragment();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putInt("start", 10);
            args.putInt("end", 120);
            args.putInt("step", 10);
            args.putBoolean("from", true);
            args.putDouble("divisor", 5.0);
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        } else if (pref.getKey().equals("locationInterval")) {

            // locationInterval picks from 10 to 90 in steps of 10 and, like its summary, uses no
            // divisor.
            final DialogFragment f = new IntegerPreferenceDialogFragment();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putInt("start", 10);
            args.putInt("end", 90);
            args.putInt("step", 10);
            args.putBoolean("from", true);
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {

        Bundle bundle = new Bundle();
        // A null key is concatenated as "null" into the logged item id.
        bundle.putString("item_id", "mainconfig_" + pref.getKey());

        analytics.logEvent("preferenceStart", bundle);

        if (pref.getKey() != null) {
            if (pref.getKey().equals("location_main_manual")) {

                // The manual location entry is a screen only for navigation; it opens the place
                // picker with request code 4 instead.
                startPlacePicker(false);
                return true;
            } else if (pref.getKey().equals("locations")) {

                // Locations open in a new activity without a request code, so nothing is handled
                // when it returns.
                Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
                intent.putExtra("class", LocationsPreferenceFragment.class);
                intent.putExtra("className", LocationsPreferenceFragment.class.getName());
                startActivity(intent);
                return true;
            } else if (pref.getKey().equals("alarms")) {

                Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
                intent.putExtra("class", AlarmsPreferenceFragment.class);
                intent.putExtra("className", AlarmsPreferenceFragment.class.getName());
                intent.putExtra("locationId", locationId);
                // Request code 9 makes onActivityResult refresh the alarm entry's title
                // afterwards.
                startActivityForResult(intent, 9);
                return true;
            } else if (pref.getKey().equals("sector")) {

                Intent intent = new Intent(getContext(), MapSector.class);
                intent.putExtra("locationId", locationId);
                // Request code 8 brings back the chosen sector bounds.
                startActivityForResult(intent, 8);
                return true;
            } else if (pref.getKey().equals("widgets_placeholder2")) {

                Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
                intent.putExtra("class", WidgetListFragment.class);
                intent.putExtra("className", WidgetListFragment.class.getName());
                intent.putExtra("locationId", locationId);
                // Request code 11 makes onActivityResult re-check whether any widgets remain.
                startActivityForResult(intent, 11);
                return true;
            } else if (pref.getKey().equals("radiusWidget")) {

                final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                // The current radius (or the maximum when unset) is passed in so the map opens on
                // it; request code 10 brings back the new one.
                final float oldR = prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(getContext()));

                Intent intent = new Intent(getContext(), MapRadius.class);
                intent.putExtra("locationId", locationId);
                intent.putExtra("radius", oldR);

                String title = getString(AppResources.Strings.config_widgetsRadius);
                intent.putExtra("title", title);

                startActivityForResult(intent, 10);
                return true;
            }
        }

        // Other screens are shown in this same fragment: the current screen is pushed to the
        // activity first so it can be restored, then replaced by the nested one.
        activity.pushScreen(getPreferenceScreen());

        caller.setPreferenceScreen(pref);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1124:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationAutomaticPreference.setChecked(true);
                    setLocationPreferencesEnabled(true);
                    LocationUtil.getInstance(activity).locationChanged(getContext(), locationId);
                    LocationUtil.checkLocationService(activity, "RainConfigureFragment.automatic");
                } else {
                    locationAutomaticPreference.setChecked(false);
                }
                break;
        }
    }
}
