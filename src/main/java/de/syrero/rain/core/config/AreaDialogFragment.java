/*
 * Lets the user pick an area threshold from a fixed scale of 0 to 90 with a number picker backed
 * by a FloatDialogPreference. When the dialog opens, the stored value is clamped and mapped to the
 * nearest scale entry, and the labels are formatted in one of two styles chosen by the global
 * "notificationStyle" setting. Each change of the picker is passed to the preference right away,
 * but it is saved only when the dialog is closed with the positive button.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.NumberPicker;

import java.text.NumberFormat;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.core.AppResources.ViewIds;
import de.syrero.rain.core.RainConstants;

/**
 * Area threshold to filter out areas.
 */
public class AreaDialogFragment extends PreferenceDialogFragmentCompat implements RainConstants {
    /**
     * Selectable thresholds in picker order; the picker index maps directly into this array.
     */
    float[] values = new float[]{0, 1, 2, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90};
    String[] labels = new String[values.length];

    NumberPicker picker;

    /**
     * Preference value when the dialog was bound; restored when the dialog is cancelled.
     */
    private float initialValue;

    boolean plainStyle = true;

    /**
     * In plain style the value is divided by ten, e.g. 5 becomes 0.5 and uses ratioFormat, while
     * 20 becomes 2 and uses percentFormat; results rounding to 10 or more are clamped to 10.
     */
    String formatValue(double value) {
        if (plainStyle) {
            NumberFormat nf = percentFormat;
            value /= 10;
            if (value < 1) {
                nf = ratioFormat;
            } else {
                long rounded = Math.round(value);
                if (rounded >= 10) {
                    value = 10;
                }
            }
            return nf.format(value);
        } else {
            return percentFormat.format(value);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        getArguments();

        FloatDialogPreference fdp = (FloatDialogPreference) getPreference();
        float value = fdp.getValue();
        initialValue = value;
        // Clamping to the scale's range keeps stored values outside 0..90 from selecting no entry.
        if (value < 0) value = 0;
        else if (value > 90)
            value = 90;

        // pick the entry closest to the stored value
        float minDiff = Float.MAX_VALUE;
        int diffIdx = 0;
        for (int i = 0; i < labels.length; i++) {
            // Labels are built here rather than in the field initializer because formatting
            // depends on plainStyle, known only after onCreateDialogView.
            labels[i] = formatValue(values[i]);
            float diff = Math.abs(value - values[i]);
            // Strict less-than keeps the lower entry on ties: a stored 7 picks 5, and a stored 15
            // picks 10 over 20.
            if (diff < minDiff) {
                minDiff = diff;
                diffIdx = i;
            }
        }

        picker.setDisplayedValues(labels);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setValue(diffIdx);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                ((FloatDialogPreference) getPreference()).setValue(values[newVal]);
            }
        });
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);

        picker = (NumberPicker) view.findViewById(ViewIds.picker);

        SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        // Read from the global preferences (null location id); a missing setting counts as "0",
        // the plain style.
        plainStyle = prefs.getString("notificationStyle", "0").equals("0");

        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((FloatDialogPreference) getPreference()).saveValue();
        } else {
            ((FloatDialogPreference) getPreference()).setValue(initialValue);
        }
    }
}
