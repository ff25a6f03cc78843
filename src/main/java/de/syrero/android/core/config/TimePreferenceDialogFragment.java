/*
 * Edits a TimeDialogPreference with a TimePicker found in the dialog layout. The picker starts at
 * the preference's minute of day split into hour and minute, and each change is written straight
 * back into the preference. On a positive close the value is recomputed from the picker and stored
 * through persistValue.
 */
package de.syrero.android.core.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import de.syrero.android.core.R2;

public class TimePreferenceDialogFragment extends PreferenceDialogFragmentCompat
{
	TimePicker	timePicker;

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		@SuppressWarnings("unused")
		Bundle args = getArguments();
		int minuteOfDay = ((TimeDialogPreference) getPreference()).getMinuteOfDay();
		// For 450 the hour is 7 and the minute 450 - 420 = 30.
		int hour = minuteOfDay / 60;
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minuteOfDay - hour * 60);
		// Each picker change updates the preference's in-memory value, e.g. 7:30 becomes 450.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				((TimeDialogPreference) getPreference()).setMinuteOfDay(hourOfDay * 60 + minute);
			}
		});
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
	}

	@Override
	protected View onCreateDialogView(Context context)
	{
		View view = super.onCreateDialogView(context);

		// onBindDialogView reads this field, so it must be set before the view is bound.
		timePicker = (TimePicker) view.findViewById(R2.id.picker);

		return view;
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			TimeDialogPreference preference = (TimeDialogPreference) getPreference();
			// For 23:59 this gives 23 * 60 + 59 = 1439.
			int minuteOfDay = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
			if (minuteOfDay != preference.getMinuteOfDay())
				preference.setMinuteOfDay(minuteOfDay);
			// Called even when the value is unchanged, so the change listener runs on every OK.
			preference.persistValue();
		}
	}
}
