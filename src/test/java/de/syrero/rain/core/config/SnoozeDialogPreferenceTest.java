/*
 * Robolectric tests of SnoozeDialogPreference bound to location "3"'s preference file. setUp seeds
 * that file with the alarm flag on and a snooze hint, then attaches the preference under key
 * "alarm" to a screen created by a manager pointed at the same file name. Each test sets a snooze
 * time, calls toggleSnooze and then reads the file directly to see which flag and timed keys were
 * written or removed.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What snoozing and waking write to a location's file: the alarm flag and the time it turns back. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeDialogPreferenceTest {

	/**
	 * The same file the preference writes to, read directly so the assertions see what was
	 * committed.
	 */
	SharedPreferences location;
	SnoozeDialogPreference snooze;

	@Before
	public void setUp() {
		TestServer.start();
		Context context = RuntimeEnvironment.getApplication();
		location = context.getSharedPreferences("MRainX_3", Context.MODE_PRIVATE);
		// commit() writes at once, so the seeded flag and hint are in place before any toggle
		// runs.
		location.edit().putBoolean("alarm", true).putBoolean("snoozeHint", true).commit();
		PreferenceManager manager = new PreferenceManager(context);
		manager.setSharedPreferencesName("MRainX_3");
		snooze = new SnoozeDialogPreference(context);
		snooze.setKey("alarm");
		manager.createPreferenceScreen(context).addPreference(snooze);
	}

	@Test
	public void snoozingUntilATimeThenWakingForGood() {
		// The first toggle starts from alarms on: the flag goes off, the time 1000 is kept as
		// alarmsDisabledTime and the hint is removed.
		snooze.setSnoozeTime(1000L);
		snooze.toggleSnooze("3");
		assertFalse(location.getBoolean("alarm", true));
		assertEquals(1000L, location.getLong("alarmsDisabledTime", 0));
		assertFalse(location.contains("snoozeHint"));

		// On the second toggle, Long.MAX_VALUE as the time turns alarms back on and leaves neither
		// timed key behind.
		snooze.setSnoozeTime(Long.MAX_VALUE);
		snooze.toggleSnooze("3");
		assertTrue(location.getBoolean("alarm", false));
		assertFalse(location.contains("alarmsDisabledTime"));
		assertFalse(location.contains("alarmsEnabledTime"));
	}

	@Test
	public void wakingAtATime() {
		snooze.setSnoozeTime(1000L);
		snooze.toggleSnooze("3");
		// Here the second toggle gets a real time instead, 2000, and that time is kept as
		// alarmsEnabledTime while the flag turns on.
		snooze.setSnoozeTime(2000L);
		snooze.toggleSnooze("3");
		assertTrue(location.getBoolean("alarm", false));
		assertEquals(2000L, location.getLong("alarmsEnabledTime", 0));
	}
}
