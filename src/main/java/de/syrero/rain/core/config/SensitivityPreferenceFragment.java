/*
 * Opens the sensitivity dialog for one alarm of one location as soon as the fragment resumes. The
 * location id and alarm id come from the launching intent. The location id also selects the shared
 * preferences file that the "sensitivity" preference is bound to. Alarms for the location are
 * cancelled on creation. A chosen level is written into that alarm's intensityFrom and areaFrom
 * through AlarmPrefs. The dialog is a ClosingListPreferenceDialogFragment set to finish the
 * activity on close.
 */
package de.syrero.rain.core.config;

import android.content.Intent;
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
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.CancelAlarmsTask;

/*
 Shows the sensitivity dialog for a single alarm of a location.
 */
public class SensitivityPreferenceFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
         PreferenceFragmentCompat.OnPreferenceStartScreenCallback, RainConstants {

    InvisiblePreferenceFragmentActivity activity;
    String locationId = null;
    /**
     * Holds -1 when the intent carries no alarmId. It is passed unchanged to AlarmPrefs.getAlarm.
     */
    int alarmId;

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = (InvisiblePreferenceFragmentActivity) getActivity();

        Intent intent = activity.getIntent();
        locationId = intent.getStringExtra("locationId");

        PreferenceManager manager = getPreferenceManager();
        // The preferences file is named before the layout is inflated, so the "sensitivity"
        // preference reads and writes the file for this location.
        manager.setSharedPreferencesName(LocationHelper.getPreferencesName(activity, locationId));
        alarmId = intent.getIntExtra("alarmId", -1);

        addPreferencesFromResource(AppResources.LayoutRes.preferences_sensitivity);
        activity.setFragment(this);

        new CancelAlarmsTask(activity, locationId).cancelAlarms(new Void[0]);

        ((SensitivityDialogPreference) findPreference("sensitivity")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value arrives as a string holding a level index. It must parse as an
                // integer and must be a valid index into both SENSITIVITY_LEVELS and
                // SENSITIVITY_AREAS.
                int level = Integer.parseInt((String) newValue);
                int intensity = AlarmFragment.SENSITIVITY_LEVELS[level];
                float area = AlarmFragment.SENSITIVITY_AREAS[level];

                AlarmPrefs alarmPrefs = new AlarmPrefs(getContext(), locationId);
                AlarmPrefs.AlarmData alarm = alarmPrefs.getAlarm(alarmId);
                alarm.intensityFrom = intensity;
                alarm.areaFrom = area;
                alarmPrefs.save(alarm, false);

                // Returning true lets the preference store the level as well, alongside the alarm
                // data saved above.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((SensitivityDialogPreference) findPreference("sensitivity")).openDialog();
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller,
                                             Preference pref) {
        if (pref.getKey().equals("sensitivity")){
            if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null) {
                return true;
            }
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "notification_action_" + pref.getKey());
            analyticsTracker.logEvent("dialog", bundle);

            // The arguments set by newInstance are replaced by this fuller bundle. closeActivity
            // true makes the dialog finish this activity when it closes.
            DialogFragment f = ClosingListPreferenceDialogFragment.newInstance(pref.getKey());
            Bundle args = new Bundle( 1 );
            args.putString( "key", pref.getKey() );
            args.putString("locationId", locationId);
            args.putBoolean("closeActivity", true);
            args.putInt("alarmId", alarmId);
            f.setArguments( args );
            // Setting the target fragment lets the dialog look up the "sensitivity" preference
            // through this fragment.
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

}
