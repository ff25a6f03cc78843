/*
 * Lists the alarms stored for one location as numbered entries, each opening an editor activity
 * when tapped, with toolbar actions to add an alarm or reorder the alarms. The location id comes
 * from the hosting activity's intent and selects both the shared preferences file and the alarm
 * store. populateScreen rebuilds the whole list from the store, and it runs on creation, after an
 * editor returns RESULT_OK, and after the reorder dialog reports a change. Entry keys carry the
 * alarm id, which onPreferenceStartScreen parses back to choose the alarm to edit. The priority
 * action stays disabled until at least two alarms exist.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.R;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources.DrawableRes;
import de.syrero.rain.core.AppResources.Strings;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmPrefs.AlarmData;
import de.syrero.rain.core.util.RainUtil;

/**
 * Preference screen listing the alarms of a location.
 */
public class AlarmsPreferenceFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        WeekdayConfig.OnAlarmsReorderedListener, RainConstants {

    /**
     * Host activity, cast once in onCreatePreferences; it later receives pushed screens for nested
     * navigation.
     */
    SimplePreferenceFragmentActivity activity;
    /**
     * Stays null when the intent has no "locationId" extra; that null is passed on to the store
     * and to the preferences name lookup.
     */
    String locationId = null;
    /**
     * Snapshot of the store taken by the last populateScreen; list positions match entry
     * numbering.
     */
    AlarmData[] alarms;
    AnalyticsTracker analytics;

    AlarmPrefs alarmStore;

    /**
     * Both menu items are null until onCreateOptionsMenu runs, which is why populateScreen checks
     * priorityItem before using it.
     */
    MenuItem addItem;
    MenuItem priorityItem;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.analytics = AnalyticsTracker.getInstance(getContext());
        setHasOptionsMenu(true);

        activity = (SimplePreferenceFragmentActivity) getActivity();
        activity.setTitle(Strings.config_alarms);

        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("locationId")) {
            locationId = intent.getStringExtra("locationId");
        }

        PreferenceManager preferenceManager = getPreferenceManager();
        // The file name must be switched before populateScreen, because it reads the location's
        // "alarm" flag through getSharedPreferences.
        preferenceManager.setSharedPreferencesName(LocationHelper.getPreferencesName(getActivity(), locationId));

        alarmStore = new AlarmPrefs(getContext(), locationId);

        populateScreen();

        activity.setFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void populateScreen() {
        final TypedValue value = new TypedValue();
        // A themed context is required to build preferences by hand; without a preferenceTheme
        // attribute the resource id stays 0 and the screen cannot be styled, hence the exception.
        getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, value, true);
        int style = value.resourceId;
        if (style <= 0) {
            throw new IllegalStateException("Must specify preferenceTheme in theme");
        }
        final ContextThemeWrapper themedContext
                = new ContextThemeWrapper(getActivity(), style);

        // Location-wide alarm switch, defaulting to on when never stored; it overrides each
        // alarm's own enabled flag in the summaries.
        boolean alarmEnabled = getPreferenceManager().getSharedPreferences().getBoolean("alarm", true);

        PreferenceManager prefMan = getPreferenceManager();
        alarms = alarmStore.getAlarms();

        PreferenceScreen screen = prefMan.createPreferenceScreen(themedContext);

        for (int i = 0; i < alarms.length; i++) {
            AlarmData alarm = alarms[i];
            PreferenceScreen alarmscreen = prefMan.createPreferenceScreen(themedContext);
            // The key encodes the alarm id, e.g. id 3 gives "alarm_3", which
            // onPreferenceStartScreen strips back to 3.
            alarmscreen.setKey("alarm_" + alarm.id);
            String name = alarm.name;
            if (name == null || name.trim().isEmpty()) {
                name = getString(Strings.config_location_noname);
            }
            // Numbering follows list order, not ids: the second alarm reads "2. name" whatever its
            // id is.
            alarmscreen.setTitle((i + 1) + ". " + name);
            alarmscreen.setIcon(DrawableRes.ic_mode_edit_white_24dp);
            String summary;
            // An alarm reads as enabled only when both switches are on; a disabled location shows
            // every alarm as disabled.
            if (alarmEnabled && alarm.enabled) {
                summary = getString(Strings.config_alarm_enabled);
            } else {
                summary = getString(Strings.config_alarm_disabled);
            }
            alarmscreen.setSummary(summary);
            // placeholder child so the entry is shown as a sub screen
            Preference p = new Preference(themedContext);
            p.setKey("placeholder");
            alarmscreen.addPreference(p);
            screen.addPreference(alarmscreen);
        }

        // Replacing the whole screen discards the previous entries, so repeated calls never
        // duplicate them.
        this.setPreferenceScreen(screen);

        if (priorityItem != null) {
            // Reordering makes sense only with two or more alarms, so the item is disabled for
            // zero or one.
            priorityItem.setEnabled(alarms.length > 1);
        }
    }

    @Override
    public void onAlarmsReordered() {
        populateScreen();
    }

    /**
     * Opens the alarm editor for a brand-new alarm created in the store first, so the editor
     * already has an id to work on.
     */
    protected void openNewAlarm() {
        Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
        intent.putExtra("class", AlarmFragment.class);
        intent.putExtra("className", AlarmFragment.class.getName());
        intent.putExtra("locationId", locationId);
        // The "add" flag tells the editor this alarm is new, unlike the edit path in
        // onPreferenceStartScreen.
        intent.putExtra("add", true);

        AlarmData alarm = alarmStore.createAlarm();
        intent.putExtra("alarmId", alarm.id);

        intent.putExtra("from", "new " + alarm.id);

        // Request code 2 is shared with editing existing alarms; onActivityResult refreshes the
        // list for both.
        startActivityForResult(intent, 2);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a RESULT_OK return rebuilds the list; a cancelled editor leaves the
                    // shown entries as they were.
                    populateScreen();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onPreferenceDisplayDialog(@NonNull PreferenceFragmentCompat preferenceFragmentCompat, Preference preference) {
        // Returning false leaves dialog display unhandled here.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(@NonNull PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        Bundle b = new Bundle();
        b.putString("item_id", preferenceScreen.getKey());
        analytics.logEvent("preferenceStart", b);

        // Every alarm entry built by populateScreen has a key, so the first branch opens the
        // editor; keyless screens fall through to in-place navigation.
        if (preferenceScreen.getKey() != null) {
            Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
            intent.putExtra("class", AlarmFragment.class);
            intent.putExtra("className", AlarmFragment.class.getName());
            intent.putExtra("locationId", locationId);

            // Removes the "alarm_" prefix and parses the remainder; a key without that prefix or
            // without a numeric tail throws here.
            int id = Integer.parseInt(preferenceScreen.getKey().substring("alarm_".length()));
            intent.putExtra("alarmId", id);

            intent.putExtra("from", "onPreferenceStartScreen " + id);

            startActivityForResult(intent, 2);
            return true;
        } else {
            // The current screen is pushed onto the activity's stack before the nested one
            // replaces it.
            activity.pushScreen(getPreferenceScreen());
            preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
            return true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu id 11 with order 2 places the priority action before the add action (id 10, order
        // 3); onOptionsItemSelected switches on these ids.
        priorityItem = menu.add(0, 11, 2, Strings.config_alarms_priority)
                .setIcon(RainUtil.getTintedDrawable(getContext(), DrawableRes.ic_format_list_numbered_white_24dp));
        priorityItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Reads alarms, so it depends on onCreatePreferences having filled the array before the
        // menu is built.
        priorityItem.setEnabled(alarms.length > 1);
        addItem = menu.add(0, 10, 3, Strings.settings_menu_add)
                .setIcon(RainUtil.getTintedDrawable(getContext(), DrawableRes.ic_add_white_24dp));
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                Bundle b = new Bundle();
                b.putString("item_id", "add");
                analytics.logEvent("menu", b);
                openNewAlarm();
                return true;
            case 11:
                b = new Bundle();
                b.putString("item_id", "priority");
                analytics.logEvent("menu", b);
                FragmentManager ft = getActivity().getSupportFragmentManager();
                WeekdayConfig newFragment = new WeekdayConfig();
                // The dialog reports a saved reordering back here so the list is rebuilt.
                newFragment.setListener(this);
                newFragment.show(ft, "AlarmsReorderDialogFragment");
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
