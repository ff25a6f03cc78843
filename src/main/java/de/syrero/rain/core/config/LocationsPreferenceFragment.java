/*
 * Lists every additional location as its own sub-screen entry, built in code from the string set
 * "locations" in the shared preferences file that LocationHelper names for a null location id.
 * Tapping an entry opens LocationSettingsFragment for that key in a new
 * SimplePreferenceFragmentActivity. The add menu item opens the same activity with a new id and
 * the flag add set. Both launches use request code 2, and the result of either rebuilds the whole
 * list. The activity field is set in onCreatePreferences and is used when building the titles and
 * the intents.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.IntStringComparator;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/*
 Lists the additional locations; selecting one opens its settings.
 */
public class LocationsPreferenceFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback, RainConstants {

    SimplePreferenceFragmentActivity activity;

    /**
     * Rebuilds the root screen from scratch on each call, so the list reflects the current
     * contents of the "locations" set.
     */
    void populateLocations(){
        TypedValue themeValue = new TypedValue();
        getActivity().getTheme().resolveAttribute( android.support.v7.preference.R.attr.preferenceTheme, themeValue, true );
        final int preferenceTheme = themeValue.resourceId;
        // A preference screen cannot be styled without the preferenceTheme attribute, so a theme
        // that lacks it fails early with an exception.
        if ( preferenceTheme <= 0 ) {
            throw new IllegalStateException( "Must specify preferenceTheme in theme" );
        }
        Context wrapper = new ContextThemeWrapper(getActivity(), preferenceTheme);

        PreferenceManager manager = getPreferenceManager();
        Set<String> locationSet = manager.getSharedPreferences().getStringSet("locations", Collections.<String>emptySet());
        // The set is copied into a list because a set cannot be sorted in place. This also leaves
        // the instance returned by SharedPreferences unchanged.
        ArrayList<String> locationList = new ArrayList<>(locationSet);
        Collections.sort(locationList, new IntStringComparator());

        PreferenceScreen rootScreen = manager.createPreferenceScreen( wrapper );
        for (String key : locationList){
            PreferenceScreen item = manager.createPreferenceScreen( wrapper );
            item.setKey(key);
            item.setTitle(LocationUtil.getName(activity, key));
            item.setIcon(AppResources.DrawableRes.ic_location_on_white_24dp);
            // a child entry so the item is shown as a sub-screen
            Preference placeholder = new Preference(wrapper);
            // Each placeholder sits inside its own item screen, so the repeated key does not
            // clash.
            placeholder.setKey("placeholder");
            item.addPreference(placeholder);
            rootScreen.addPreference(item);
        }

        setPreferenceScreen(rootScreen);
    }

    /**
     * Opens the location settings screen with a new location id. The settings themselves are
     * written there, and this list picks them up when onActivityResult rebuilds it.
     */
    void addLocation() {
        Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
        intent.putExtra("class", LocationSettingsFragment.class);
        intent.putExtra("className", LocationSettingsFragment.class.getName());
        intent.putExtra("locationId", LocationUtil.getNewId(activity));
        intent.putExtra("add", true);
        startActivityForResult(intent, 2);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so a cancelled add or edit also rebuilds the list.
        switch (requestCode) {
            case 2:
                populateLocations();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 10 is the value that onOptionsItemSelected matches to trigger addLocation.
        menu.add(0, 10, 1, AppResources.Strings.settings_menu_add)
                .setIcon(AppResources.DrawableRes.ic_add_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Order matters here: activity must be set before populateLocations uses it for location
        // names, and the preferences file must be named before the "locations" set is read.
        setHasOptionsMenu(true);

        activity = (SimplePreferenceFragmentActivity) getActivity();
        activity.setTitle(AppResources.Strings.config_location_additional);

        PreferenceManager manager = getPreferenceManager();

        manager.setSharedPreferencesName(LocationHelper.getPreferencesName(activity, null));

        populateLocations();

        activity.setFragment(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case 10:
                AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "add");
                analyticsTracker.logEvent( "menu", bundle);

                addLocation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller,
                                             Preference pref) {
        // Returning false leaves any dialog preference to the default handling.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
                                           PreferenceScreen pref) {

        // The event is logged before the key check, so a screen without a key is logged as
        // "locations_null".
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "locations_"+ pref.getKey());
        analyticsTracker.logEvent( "preferenceStart", bundle);

        // Location entries always carry their key, so they open the settings activity. A screen
        // without a key is shown in place, and the current screen is pushed onto the activity so
        // it can be returned to.
        if (pref.getKey() != null){
            Intent intent = new Intent(activity, SimplePreferenceFragmentActivity.class);
            intent.putExtra("class", LocationSettingsFragment.class);
            intent.putExtra("className", LocationSettingsFragment.class.getName());
            intent.putExtra("locationId", pref.getKey());
            startActivityForResult(intent, 2);
        } else {
            activity.pushScreen(getPreferenceScreen());

            caller.setPreferenceScreen(pref);
        }
        return true;
    }

}
