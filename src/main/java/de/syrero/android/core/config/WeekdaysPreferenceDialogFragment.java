package de.syrero.android.core.config;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import de.syrero.android.core.R2;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Edits a 7-bit weekday mask: Monday is bit 6 (64) down to Sunday, bit 0 (1). A mask of 0 counts
 * as all days.
 */
public class WeekdaysPreferenceDialogFragment extends PreferenceDialogFragmentCompat implements DialogInterface.OnClickListener
{
	int		dialogIcon;
	int []	dayCodes;
	boolean []	selectedDays;

	/**
	 * Will return the bitmask for the boolean array passed in. The mask has 7 bits, 1 means
	 * true, 0 means false. Index 0 (monday) maps to bit 6, the following indices to the
	 * successively lower bits.
	 * 
	 * @param arr
	 *            7-element boolean array, 0=MONDAY up to 6=SUNDAY.
	 * @return bitmask with bits set for all selected days, or all days if none is selected.
	 * @see #toDaySelection(int)
	 */
	public static int toBitmask(boolean[] arr)
	{
		int mask = 0;
		for (int i = 0; i < arr.length; i++)
			if (arr[i])
			{
				// Monday and Wednesday give 64 + 16 = 80.
				mask += Math.pow(2, 6 - i);
			}
		// An empty selection becomes 127, so this method never returns 0.
		if (mask == 0)
			return 0b1111111;

		return mask;
	}

	/**
	 * Lists the selected days as short names in the locale's week order, starting at its first
	 * day, joined by commaSpace.
	 */
	public static void updateSummary(IntegerDialogPreference pref)
	{
		StringBuilder summary = new StringBuilder();
		int mask = pref.getValue();
		// 0 and 127 both mean all days.
		if (mask == 0)
			mask = 127;

		if (mask == 127) // all days
		{
			summary.append(pref.getContext().getString(R2.string.config_alarm_weekdaysAll));
		}
		else
		{
			boolean[] selectedDays = toDaySelection(mask);

			Calendar cal = Calendar.getInstance();

			// Start with first day in week.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

			String commaSpace = pref.getContext().getString(R2.string.commaSpace);

			for (int i = 0; i < selectedDays.length; i++)
			{
				// see if day has been checked by user
				if (isDaySelected(selectedDays, cal.get(Calendar.DAY_OF_WEEK)))
				{
					summary.append(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
							Locale.getDefault()));
					summary.append(commaSpace);
				}
				// increase day by one
				cal.add(Calendar.DAY_OF_WEEK, 1);
			}
			// remove the trailing separator
			if (summary.length() > 0)
			{
				// Deletes exactly as many characters as the separator has.
				for (int i = 0; i < commaSpace.length(); i++)
					summary.deleteCharAt(summary.length() - 1);
			}
			else
			{
				// Reached only when no day is selected, e.g. a mask with only bits above bit 6
				// set, such as 128.
				throw new IllegalStateException("z.length() == 0");
			}
		}
		pref.setSummary(summary.toString());
	}

	/**
	 * Tells whether the given {@link Calendar} day of week is selected in the day selection array.
	 * 
	 * @param mask
	 *            7-element boolean array, 0=MONDAY up to 6=SUNDAY.
	 * @param day
	 *            day of week, see {@link Calendar}
	 * @return true if the day is selected in <code>mask</code>.
	 * @see #toDaySelection(int)
	 */
	public static boolean isDaySelected(boolean []mask, int day)
	{
		// Maps a Calendar day constant to its array index. Any other value gives false.
		if ( day == Calendar.MONDAY && mask[0])
			return true;
		if ( day == Calendar.TUESDAY && mask[1])
			return true;
		if ( day == Calendar.WEDNESDAY && mask[2])
			return true;
		if ( day == Calendar.THURSDAY && mask[3])
			return true;
		if ( day == Calendar.FRIDAY && mask[4])
			return true;
		if ( day == Calendar.SATURDAY && mask[5])
			return true;
		return day == Calendar.SUNDAY && mask[6];
	}

	/**
	 * Will return the day selection array for the bitmask passed in. The array always has 7
	 * elements. Bit 6 of the mask maps to index 0 (monday), the successively lower bits to the
	 * following indices, bit 0 to index 6 (sunday).
	 * 
	 * @param mask
	 *            bitmask which represents days in week. A value of <code>0</code> will default
	 *            result to all days being set.
	 * @return 7-element boolean array. 0=MONDAY up to 6=SUNDAY.
	 * @see #toBitmask(boolean[])
	 */
	public static boolean[] toDaySelection(int mask)
	{
		boolean[] days = new boolean[7];
		if ( mask == 0)
		{
			Arrays.fill(days, true);
			return days;
		}
		// 1 bit represents mon - sun
		int monBit = mask >> 6;
		// A bit counts only when the shifted value is exactly 1. For 80: Monday 1, remainder 16,
		// Tuesday 0, Wednesday 1, the rest 0.
		days[0] = (monBit == 1) ? true : false;
		mask -= monBit << 6;
		int tueBit = mask >> 5;
		days[1] = (tueBit == 1) ? true : false;
		mask -= tueBit << 5;
		int wedBit = mask >> 4;
		days[2] = (wedBit == 1) ? true : false;
		mask -= wedBit << 4;
		int thuBit = mask >> 3;
		days[3] = (thuBit == 1) ? true : false;
		mask -= thuBit << 3;
		int friBit = mask >> 2;
		days[4] = (friBit == 1) ? true : false;
		mask -= friBit << 2;
		int satBit = mask >> 1;
		days[5] = (satBit == 1) ? true : false;
		mask -= satBit << 1;
		int sundayBit = mask >> 0;
		days[6] = (sundayBit == 1) ? true : false;
		return days;
	}
	
	/**
	 * Same index order as isDaySelected. Unknown values give -1.
	 */
	static int calendarDayToIndex(int day)
	{
		switch (day)
		{
			case Calendar.MONDAY:
				return 0;
			case Calendar.TUESDAY:
				return 1;
			case Calendar.WEDNESDAY:
				return 2;
			case Calendar.THURSDAY:
				return 3;
			case Calendar.FRIDAY:
				return 4;
			case Calendar.SATURDAY:
				return 5;
			case Calendar.SUNDAY:
				return 6;

			default:
				return -1;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A missing "icon" argument reads as 0.
		dialogIcon = getArguments().getInt("icon");
		int mask = ((IntegerDialogPreference) getPreference()).getValue();
		// 0 counts as all days, as in updateSummary.
		if (mask == 0)
			mask = 127;
		selectedDays = toDaySelection(mask);

		// One label and one checked state + one calendar day id per day.
		dayCodes = new int[7];
		String[] labels = new String[7];
		boolean[] checkBoxes = new boolean[7];

		// Start with first day in week.
		Calendar cal = Calendar.getInstance();
		// Rows follow the locale's week start, so a row index can differ from the selectedDays
		// index. dayCodes maps each row back.
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

		for (int i = 0; i < dayCodes.length; i++)
		{
			final int dayCode = cal.get(Calendar.DAY_OF_WEEK);
			dayCodes[i] = dayCode;
			labels[i] = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			checkBoxes[i] = isDaySelected(selectedDays, dayCode);
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R2.string.config_alarm_weekdays)
				.setIcon(dialogIcon)
				.setMultiChoiceItems(labels, checkBoxes, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						 int dayCode = dayCodes[which];
						 // Maps row to Calendar day to array index. Unchecking every day sets 127
						 // through toBitmask.
						 selectedDays[calendarDayToIndex(dayCode)] = isChecked;
						 
						 ((IntegerDialogPreference) getPreference()).setValue(WeekdaysPreferenceDialogFragment.toBitmask(selectedDays));
					}
				})
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this);
		return adb.create();
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		// Clicks only change the value in memory. Only OK stores it.
		if (positiveResult)
		{
			((IntegerDialogPreference) getPreference()).persistValue();
		}
	}
}
