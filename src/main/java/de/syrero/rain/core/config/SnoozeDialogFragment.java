/*
 * Lets the user pick how long the alarms of a location are snoozed, from twelve fixed choices.
 * These are the next midnight, 1, 2, 3, 4, 5, 6, 8, 10, 12 or 24 hours from now, or off. The times
 * are computed when the view is bound. Every selection, including the initial one, is pushed to
 * the SnoozeDialogPreference through setSnoozeTime. On a positive close, the preference's
 * toggleSnooze is called for the location id from the arguments. When the closeActivity argument
 * is set, the host activity is finished after either outcome.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.NumberPicker;

import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources;

import java.util.Calendar;

/*
 Dialog for choosing how long the alarms are snoozed.
 */
public class SnoozeDialogFragment extends PreferenceDialogFragmentCompat {

    NumberPicker picker;
    long[] snoozeTimes;
    String[] labels;
    /**
     * Holds -1 until onBindDialogView runs, after which it tracks the picker position used in the
     * analytics event.
     */
    int selectedIndex = -1;

    String locationId;

    boolean closeActivity;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Bundle args = getArguments();
        locationId = args.getString("locationId", null);
        closeActivity = args.getBoolean("closeActivity", false);

        long now = System.currentTimeMillis();
        snoozeTimes = new long[12];
        labels = new String[snoozeTimes.length];
        // Index 0 is 00:00:00 of the following day in the device's time zone. Milliseconds are not
        // cleared, so they carry over from the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        snoozeTimes[0] = calendar.getTimeInMillis();
        labels[0] = getString(AppResources.Strings.config_alarm_snooze_today);

        snoozeTimes[1] = now + 60*60*1000;
        labels[1] = getString(AppResources.Strings.config_alarm_snooze_1);

        // Fills indices 2 to 6 with 2 to 6 hours. For example, i = 1 sets index 2 to now +
        // 7,200,000 ms. The products stay within int range, since even 24 hours is 86,400,000.
        for (int i = 1; i < 6; i++){
            snoozeTimes[i + 1] = now + (i + 1)*60*60*1000;
            labels[i + 1] = String.format(getString(AppResources.Strings.config_alarm_snooze_X), i + 1);
        }

        snoozeTimes[7] = now + 8*60*60*1000;
        labels[7] = String.format(getString(AppResources.Strings.config_alarm_snooze_X), 8);

        snoozeTimes[8] = now + 10*60*60*1000;
        labels[8] = String.format(getString(AppResources.Strings.config_alarm_snooze_X), 10);

        snoozeTimes[9] = now + 12*60*60*1000;
        labels[9] = String.format(getString(AppResources.Strings.config_alarm_snooze_X), 12);

        snoozeTimes[10] = now + 24*60*60*1000;
        labels[10] = String.format(getString(AppResources.Strings.config_alarm_snooze_X), 24);

        // The off choice is represented by the largest possible time.
        snoozeTimes[11] = Long.MAX_VALUE;
        labels[11] = getString(AppResources.Strings.config_alarm_snooze_off);

        picker.setDisplayedValues(labels);
        picker.setMinValue(0);
        picker.setMaxValue(snoozeTimes.length - 1);

        // The picker starts at one hour when the preference reports itself enabled, and at off
        // otherwise. The time is set right away, so a positive close without moving the picker
        // uses that preselected entry.
        selectedIndex = ((SnoozeDialogPreference)getPreference()).getEnabled() ? 1 : 11;
        picker.setValue(selectedIndex);
        ((SnoozeDialogPreference)getPreference()).setSnoozeTime(snoozeTimes[selectedIndex]);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedIndex = newVal;
                ((SnoozeDialogPreference)getPreference()).setSnoozeTime(snoozeTimes[newVal]);
            }
        });
    }

    @Override
    protected View onCreateDialogView( Context context ) {
        View view = super.onCreateDialogView(context);

        picker = (NumberPicker) view.findViewById(AppResources.ViewIds.picker);

        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getContext());
        // The chosen time is already stored on the preference by the listener, so only
        // toggleSnooze is needed here.
        if (positiveResult){
            ((SnoozeDialogPreference)getPreference()).toggleSnooze(locationId);

            Bundle bundle = new Bundle();
            bundle.putString("item_id", "snooze_" + selectedIndex);
            analyticsTracker.logEvent("click", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "snooze_no");
            analyticsTracker.logEvent("click", bundle);
        }

        if (closeActivity && getActivity() != null){
            getActivity().finish();
        }
    }
}
