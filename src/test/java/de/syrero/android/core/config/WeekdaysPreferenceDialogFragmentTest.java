/*
 * Checks the static conversions between a seven-bit weekday mask and a seven-element boolean
 * selection, and the lookup of a Calendar day constant in such a selection.
 */
package de.syrero.android.core.config;

import org.junit.Test;

import java.util.Calendar;

import static de.syrero.android.core.config.WeekdaysPreferenceDialogFragment.isDaySelected;
import static de.syrero.android.core.config.WeekdaysPreferenceDialogFragment.toBitmask;
import static de.syrero.android.core.config.WeekdaysPreferenceDialogFragment.toDaySelection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The weekday mask the alarm editor stores and the alarm checks read: Monday is bit 6, Sunday bit 0. */
public class WeekdaysPreferenceDialogFragmentTest {

	@Test
	public void everyMaskSurvivesTheRoundTrip() {
		// Mask 0 is left out: it reads as every day and comes back as 127, as the next test shows.
		for (int mask = 1; mask <= 127; mask++) {
			assertEquals(mask, toBitmask(toDaySelection(mask)));
		}
	}

	@Test
	public void noDayMeansEveryDay() {
		boolean[] all = {true, true, true, true, true, true, true};
		assertArrayEquals(all, toDaySelection(0));
		assertArrayEquals(all, toDaySelection(127));
		// An empty selection also turns into 127, so no conversion ever stores 0.
		assertEquals(127, toBitmask(new boolean[7]));
	}

	@Test
	public void bitsMapToCalendarDays() {
		// The selection is queried with Calendar constants, not array indices, so this pins the
		// bit order to Calendar's day numbers.
		boolean[] mondayAndSunday = toDaySelection(0b1000001);
		assertTrue(isDaySelected(mondayAndSunday, Calendar.MONDAY));
		assertTrue(isDaySelected(mondayAndSunday, Calendar.SUNDAY));
		assertFalse(isDaySelected(mondayAndSunday, Calendar.TUESDAY));
		assertFalse(isDaySelected(mondayAndSunday, Calendar.SATURDAY));
		// Index i of the array maps to bit 6 - i: index 2 gives bit 4, 0b0010000 = 16, so the
		// array starts on Monday and index 2 is Wednesday.
		assertEquals(0b0010000, toBitmask(new boolean[] {false, false, true, false, false, false, false}));
	}
}
