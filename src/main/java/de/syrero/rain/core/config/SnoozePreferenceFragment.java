/*
 * Opens the snooze dialog for one location's alarms as soon as the fragment resumes. The location
 * id comes from the launching intent and selects the shared preferences file. The "alarm"
 * preference is titled and iconed either as snooze all or as wake all, depending on the stored
 * "alarm" flag. Alarms for the location are cancelled on creation. Display requests for the
 * "alarm" key open a SnoozeDialogFragment that receives the location id and finishes this activity
 * when it closes.
 */
package de.syrero.rain.core.config;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.CancelAlarmsTask;

/*
 Shows the snooze dialog for the alarms of a location.
 */
public class SnoozePreferenceFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback, RainConstants {

    InvisiblePreferenceFragmentActivity activity;

    String locationId = null;

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = (InvisiblePreferenceFragmentActivity) getActivity();
        activity.setTitle(AppResources.Strings.config_alarm);

        locationId = activity.getIntent().getStringExtra("locationId");

        PreferenceManager manager = getPreferenceManager();

        // The file must be named before inflating, so the preferences and the "alarm" flag below
        // are read for this location.
        manager.setSharedPreferencesName(LocationHelper.getPreferencesName(activity, locationId));

        addPreferencesFromResource(AppResources.LayoutRes.preferences_snooze);
        activity.setFragment(this);

        SnoozeDialogPreference alarm = (SnoozeDialogPreference) findPreference("alarm");
        // A missing "alarm" flag counts as true, so the snooze wording and icon are the default.
        if (getPreferenceManager().getSharedPreferences().getBoolean("alarm", true)){
            alarm.setTitle(AppResources.Strings.config_alarm_snoozeAll);
            alarm.setDialogTitle(AppResources.Strings.config_alarm_snoozeAll);
            alarm.setIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
            alarm.setDialogIcon(AppResources.DrawableRes.ic_notifications_paused_white_24dp);
        } else {
            alarm.setTitle(AppResources.Strings.config_alarm_wakeAll);
            alarm.setDialogTitle(AppResources.Strings.config_alarm_wakeAll);
            alarm.setIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
            alarm.setDialogIcon(AppResources.DrawableRes.ic_notifications_active_white_24dp);
        }

        new CancelAlarmsTask(activity, locationId).cancelAlarms(new Void[0]);
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller,
                                             Preference pref) {
        // Every display request is logged, including one that the tag check below then ignores.
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "snooze_" + pref.getKey());
        analyticsTracker.logEvent("dialog", bundle);

        if (pref.getKey().equals("alarm")){
            // A dialog is already showing under the standard tag, so no second copy is opened.
            // This matters because onResume requests the dialog again on every resume.
            if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null) {
                return true;
            }
            DialogFragment f = new SnoozeDialogFragment();
            Bundle args = new Bundle( 1 );
            args.putString( "key", pref.getKey() );
            args.putString("locationId", locationId);
            // Unlike the default preference dialog, this one finishes the host activity when
            // dismissed, so the screen never stays open without its dialog.
            args.putBoolean("closeActivity", true);
            f.setArguments( args );
            f.setTargetFragment( this, 0 );
            f.show( getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG" );
            return true;
        }

        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
                                           PreferenceScreen pref) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((SnoozeDialogPreference) findPreference("alarm")).openDialog();
    }

}
