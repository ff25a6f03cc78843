/*
 * Shows the theme preference of the one widget whose id arrives in the "appWidgetId" extra, hosted
 * in an InvisiblePreferenceFragmentActivity. onCreatePreferences sets a cancelled result first,
 * then builds a screen with a single WidgetThemeDialogPreference. onResume opens that preference's
 * dialog straight away. onPreferenceDisplayDialog builds the WidgetThemeDialogFragment with
 * closeActivity set to true.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LocationUtil;

/**
 * A {@link PreferenceFragmentCompat} showing the theme preference of a single
 * widget.
 */
public class WidgetThemeFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback, RainConstants {

    InvisiblePreferenceFragmentActivity activity;
    /**
     * Stays -1 when the extra is missing, which gives the key "widget_-1".
     */
    int widgetId = -1;

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        PreferenceScreen screen;
        Intent intent;
        WidgetThemeDialogPreference pref;

        activity = (InvisiblePreferenceFragmentActivity) getActivity();
        activity.setTitle(AppResources.Strings.config_widget);

        intent = activity.getIntent();
        if (intent.hasExtra("appWidgetId"))
            widgetId = intent.getIntExtra("appWidgetId", widgetId);

        // The caller gets RESULT_CANCELED unless other code later sets a different result before
        // the activity finishes.
        activity.setResult(Activity.RESULT_CANCELED);

        // The null location selects LocationHelper's preferences file for the default location.
        getPreferenceManager().setSharedPreferencesName(LocationHelper.getPreferencesName(activity, null));

        screen = getPreferenceManager().createPreferenceScreen(activity);

        pref = new WidgetThemeDialogPreference(activity, "widget_" + widgetId);
        pref.setTitle(String.format(getString(AppResources.Strings.config_widgetName), "" + widgetId));
        pref.setIcon(AppResources.DrawableRes.ic_mode_edit_white_24dp);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Rejects changes that arrive once the fragment is no longer attached, and accepts
                // all others.
                if (!isAdded())
                    return false;

                return true;
            }
        });
        screen.addPreference(pref);

        setPreferenceScreen(screen);
        activity.setFragment(this);
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        DialogFragment fragment;
        Bundle arguments;
        String key = pref.getKey();
        String locationId;
        AnalyticsTracker atracker;
        Bundle params;

        atracker = AnalyticsTracker.getInstance(getContext());
        params = new Bundle();
        params.putString("item_id", "widget_theme");
        atracker.logEvent("dialog", params);

        if (key != null) {
            // The location comes from the stored widget id, not from the preference key.
            locationId = LocationUtil.getLocationId(getContext(), widgetId);

            // Create DialogFragment
            fragment = new WidgetThemeDialogFragment();
            arguments = new Bundle(1);
            arguments.putString("key", pref.getKey());
            arguments.putString("locationId", locationId);
            arguments.putInt("realWidgetId", widgetId);
            // Not set by WidgetListFragment; passed here because this activity has no other
            // visible content.
            arguments.putBoolean("closeActivity", true);
            fragment.setArguments(arguments);

            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        }

        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // There are no nested screens here, so navigation is never handled.
        return false;
    }

    /**
     * Opens the theme dialog at once on resume unless it is already showing, so the screen acts as a plain dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") == null)
            ((WidgetThemeDialogPreference) findPreference("widget_" + widgetId)).openDialog();
    }
}
