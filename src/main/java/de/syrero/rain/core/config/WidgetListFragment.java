/*
 * Builds a preference screen of app widgets grouped by location. The location named in the
 * "locationId" intent extra comes first, followed by one category per other location. Each widget
 * row is a WidgetThemeDialogPreference keyed "widget_<id>", and clicking it opens a
 * WidgetThemeDialogFragment through onPreferenceDisplayDialog. A change that moves a widget to
 * another location posts refreshTask, which rebuilds the whole screen. A location with no widgets
 * gets a disabled "nowidget" row.
 */
package de.syrero.rain.core.config;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.R;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;

/**
 * A {@link PreferenceFragmentCompat} listing the widgets of every location,
 * starting with the current one.
 */
public class WidgetListFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback, RainConstants {

    /**
     * Host activity, cast in onCreatePreferences; the cast throws if the host is not a
     * SimpleFragmentActivity.
     */
    SimpleFragmentActivity activity;

    /**
     * Stays null when the intent has no "locationId" extra, and null is then compared like any
     * other location id.
     */
    String locationId = null;

    /**
     * Lets the change listeners defer the rebuild until after their callback has returned, instead
     * of replacing the screen while the preference is still handling its change.
     */
    Handler handler = new Handler();

    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            populatePreferences();
        }
    };

    /**
     * Throws away and rebuilds the whole screen on every call. It throws IllegalStateException if
     * the activity theme lacks preferenceTheme.
     */
    void populatePreferences() {
        PreferenceScreen screen;
        Preference pref;
        PreferenceCategory category;
        WidgetThemeDialogPreference widgetPref;
        PreferenceManager preferenceManager;

        TypedValue typedValue = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
        int themeResId = typedValue.resourceId;
        if (themeResId <= 0) {
            throw new IllegalStateException("Must specify preferenceTheme in theme");
        }

        // Preferences created in code are themed with the resolved preferenceTheme, so they are
        // styled like inflated ones.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), themeResId);
        preferenceManager = getPreferenceManager();

        int widgetIds[] = LocationUtil.getWidgetIds(getContext(), locationId);
        screen = preferenceManager.createPreferenceScreen(context);

        category = new PreferenceCategory(context);
        category.setTitle(LocationUtil.getName(getContext(), locationId));
        screen.addPreference(category);

        // Rows are keyed by widget id, and onPreferenceDisplayDialog and the listener parse that
        // id back out of the key.
        for (int widgetId : widgetIds) {
            widgetPref = new WidgetThemeDialogPreference(context, "widget_" + widgetId);
            widgetPref.setTitle(String.format(getString(AppResources.Strings.config_widgetName), "" + widgetId));
            widgetPref.setIcon(AppResources.DrawableRes.ic_mode_edit_white_24dp);

            widgetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false while detached rejects the change, because getContext would
                    // no longer be usable.
                    if (!isAdded())
                        return false;

                    Object values[] = (Object[]) newValue;
                    // Strips the "widget_" prefix, for example "widget_17" becomes 17.
                    int widgetId = Integer.parseInt(preference.getKey().substring("widget_".length()));
                    String locationId = LocationUtil.getLocationId(getContext(), widgetId);

                    // rebuild the list when the widget moved to another location
                    if (values[2] == null && locationId != null || values[2] != null && locationId == null
                            || values[2] != null && locationId != null && !values[2].equals(locationId))
                        handler.post(refreshTask);

                    return true;
                }
            });

            category.addPreference(widgetPref);
        }

        // An empty category still shows one disabled row. That row is a nested screen holding a
        // single placeholder child.
        if (widgetIds.length == 0) {
            pref = preferenceManager.createPreferenceScreen(context);
            pref.setKey("nowidget");
            pref.setTitle(getString(AppResources.Strings.config_widgetNone));
            pref.setIcon(RainUtil.getTintedDrawable(getContext(), AppResources.DrawableRes.ic_close_white_24dp));
            Preference placeholder = new Preference(context);
            placeholder.setKey("placeholder");
            ((PreferenceScreen) pref).addPreference(placeholder);
            ((PreferenceScreen) pref).setEnabled(false);
            category.addPreference(pref);
        }

        for (String otherLocationId : LocationUtil.getLocationIds(getContext())) {
            // Skips only the current location. The test passes when exactly one id is null, or
            // when both are non-null and differ, for example "a" against "b".
            if ((otherLocationId != null || locationId != null)
                    && (otherLocationId == null || locationId == null || !otherLocationId.equals(locationId))) {
                int widgetIdsForLocation[] = LocationUtil.getWidgetIds(getContext(), otherLocationId);

                category = new PreferenceCategory(context);
                category.setTitle(LocationUtil.getName(getContext(), otherLocationId));
                screen.addPreference(category);

                for (int widgetId : widgetIdsForLocation) {
                    widgetPref = new WidgetThemeDialogPreference(context, "widget_" + widgetId);
                    widgetPref.setTitle(String.format(getString(AppResources.Strings.config_widgetName),
                            "" + widgetId));
                    widgetPref.setIcon(AppResources.DrawableRes.ic_mode_edit_white_24dp);

                    widgetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (!isAdded())
                                return false;

                            Object values[] = (Object[]) newValue;
                            int widgetId = Integer.parseInt(preference.getKey().substring("widget_".length()));
                            String locationId = LocationUtil.getLocationId(getContext(), widgetId);

                            if (values[2] == null && locationId != null || values[2] != null && locationId == null
                                    || values[2] != null && locationId != null && !values[2].equals(locationId))
                                handler.post(refreshTask);

                            return true;
                        }
                    });

                    category.addPreference(widgetPref);
                }

                if (widgetIdsForLocation.length == 0) {
                    pref = preferenceManager.createPreferenceScreen(context);
                    pref.setKey("nowidget");
                    pref.setTitle(getString(AppResources.Strings.config_widgetNone));
                    pref.setIcon(RainUtil.getTintedDrawable(getContext(),
                            AppResources.DrawableRes.ic_close_white_24dp));
                    Preference placeholder = new Preference(context);
                    placeholder.setKey("placeholder");
                    ((PreferenceScreen) pref).addPreference(placeholder);
                    ((PreferenceScreen) pref).setEnabled(false);
                    category.addPreference(pref);
                }
            }
        }

        // Replaces any screen set by an earlier call, which is how refreshTask's rebuild takes
        // effect.
        setPreferenceScreen(screen);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        Intent intent;

        activity = (SimpleFragmentActivity) getActivity();
        activity.setTitle(AppResources.Strings.config_widgets);

        intent = activity.getIntent();
        if (intent.hasExtra("locationId"))
            locationId = intent.getStringExtra("locationId");

        // Reads and writes the shared preferences file that LocationHelper names for this
        // location.
        getPreferenceManager().setSharedPreferencesName(LocationHelper.getPreferencesName(activity, locationId));

        populatePreferences();

        // Registers with the host activity only when it is a SimplePreferenceFragmentActivity.
        if (activity instanceof SimplePreferenceFragmentActivity)
            ((SimplePreferenceFragmentActivity) activity).setFragment(this);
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
        params.putString("item_id", "widgets_" + key);
        atracker.logEvent("dialog", params);

        // The disabled "nowidget" row and a null key are not handled here, and false is returned
        // for them.
        if (key != null && !key.equals("nowidget")) {
            int widgetId = Integer.parseInt(key.substring("widget_".length()));
            // The location is looked up from the widget id, not taken from this fragment's
            // locationId, because the row may sit in another location's category.
            locationId = LocationUtil.getLocationId(getContext(), widgetId);

            // Create DialogFragment
            fragment = new WidgetThemeDialogFragment();
            arguments = new Bundle(1);
            arguments.putString("key", pref.getKey());
            arguments.putString("locationId", locationId);
            arguments.putInt("realWidgetId", widgetId);
            fragment.setArguments(arguments);

            // Makes this fragment the dialog's target, so the dialog can reach back to it.
            fragment.setTargetFragment(this, 0);
            // Uses the same tag as PreferenceFragmentCompat's own dialogs, so a lookup by that tag
            // finds this one.
            fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        }

        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        AnalyticsTracker atracker;
        Bundle params;

        atracker = AnalyticsTracker.getInstance(getContext());
        params = new Bundle();
        params.putString("item_id", "widgets_" + pref.getKey());
        atracker.logEvent("preferenceStart", params);

        // Pushes the current screen onto the activity's stack before it is swapped, but only when
        // the host can hold such a stack.
        if (activity instanceof SimplePreferenceFragmentActivity)
            ((SimplePreferenceFragmentActivity) activity).pushScreen(getPreferenceScreen());

        caller.setPreferenceScreen(pref);

        return true;
    }
}
