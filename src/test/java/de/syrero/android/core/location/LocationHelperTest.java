/*
 * Checks two LocationHelper lookups under Robolectric: the name shown for a location, and the
 * country fallback position and default unit system when the default locale is British.
 */
package de.syrero.android.core.location;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import de.syrero.android.core.R2;
import de.syrero.rain.core.util.RainUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

	@Test
	public void aLocationWithoutANameIsCalledByTheNonameText() {
		Context context = RuntimeEnvironment.getApplication();
		// A name of a single space must count as no name: id "5" gets the same text as id "4", for
		// which nothing is stored.
		context.getSharedPreferences("MRainX_5", Context.MODE_PRIVATE).edit().putString("name", " ").commit();

		assertEquals("Unnamed location", context.getString(R2.string.config_location_noname));
		assertEquals("Unnamed location", LocationHelper.getName(context, "4"));
		assertEquals("Unnamed location", LocationHelper.getName(context, "5"));
		// The null id is the main location, which has its own name instead of the no-name text.
		assertEquals("My location", LocationHelper.getName(context, null));
	}

	/** Britain goes by its ISO code "gb": the map falls back to London and distances are in miles. */
	@Test
	public void aBritishDeviceGetsLondonAndMiles() {
		Locale before = Locale.getDefault();
		// Locale.setDefault is global to the JVM, so the finally block puts the old locale back
		// for later tests.
		Locale.setDefault(Locale.UK);
		try {
			// The pair is longitude first, then latitude; a delta of 0 demands the exact values.
			assertArrayEquals(new double[] { -.1275, 51.507222 }, LocationHelper.getCountryLocation(RuntimeEnvironment.getApplication()), 0);
			// getDefaultUnitSystem takes no context, so it can only go by the default locale set
			// above.
			assertEquals(1, RainUtil.getDefaultUnitSystem());
		} finally {
			Locale.setDefault(before);
		}
	}
}
