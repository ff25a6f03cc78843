/*
 * Lets the user pick an integer preference value from a NumberPicker of evenly spaced steps
 * between a start and an end. onCreateDialogView finds the picker first, and onBindDialogView then
 * fills it. The bounds, step, divisor and clamping mode come from the fragment arguments. The
 * stored value is multiplied by the divisor for display. On a positive close, the chosen step is
 * divided by the divisor and persisted.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.NumberPicker;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.rain.core.AppResources;

/*
 Number picker dialog for an IntegerDialogPreference.
 */
public class IntegerPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    NumberPicker picker;
    String[] displayedValues;
    int[] values;
    /**
     * The scale between the stored value and the listed steps. It is kept so that onDialogClosed
     * can convert the chosen step back.
     */
    double divisor;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Bundle args = getArguments();
        int start = args.getInt("start", 0);
        int end = args.getInt("end", 0);
        int step = args.getInt("step", 1);
        boolean from = args.getBoolean("from", true);
        divisor = args.getDouble("divisor", 1.0);

        // Scales the stored value into picker units, and the cast truncates. For example, a stored
        // 3 with divisor 10.0 becomes 30.
        int value = (int) (((IntegerDialogPreference)getPreference()).getValue() * divisor);
        if (start > end){
            start = end;
        }
        // The value is clamped into range. With from set, a value below start becomes start.
        // Without it, a low value jumps to end. For start 10, end 60 and value 5, that gives 60
        // when from is false. Any value above end becomes end in both modes.
        if (from && value < start){
            value = start;
        } else if (((!from && value < start)) || value > end){
            value = end;
        }
        // Indices come from integer division rounded up at start, so for start 5, end 20, step 10
        // the entries are 10 and 20, and start itself is not listed.
        int startId = start / step;
        if (startId * step < start && startId < end / step){
            startId++;
        }
        int endId = end / step;
        // Entries run in ascending order, with step index startId at position 0.
        values = new int[1 + endId - startId];
        displayedValues = new String[values.length];
        int valueId = 0;
        for (int i = endId; i >= startId; i--){
            int val = i * step;
            values[i - startId] = val;
            displayedValues[i - startId] = "" + val;
            // If the clamped value is not a multiple of step, no entry matches and valueId stays
            // 0, which preselects the lowest entry.
            if (val == value){
                valueId = i - startId;
            }
        }

        picker.setDisplayedValues(displayedValues);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setValue(valueId);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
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
        // The division result is truncated by the cast. For example, entry 35 with divisor 10.0
        // stores 3.
        if (positiveResult){
            ((IntegerDialogPreference)getPreference()).setValue((int) (values[picker.getValue()] / divisor));
            ((IntegerDialogPreference)getPreference()).persistValue();
        }
    }
}
