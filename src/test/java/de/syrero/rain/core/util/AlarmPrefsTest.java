/*
 * Robolectric tests of AlarmPrefs for location "3". Alarms are created through it, stored with
 * save(data, true) and read back by id with getAlarm, and getPrefsName gives each alarm its own
 * file name. The tests check clamping on save, how ids are numbered after defaults and removal,
 * and the IllegalStateException refusals.
 */
package de.syrero.rain.core.util;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.TestServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** How one location's alarms are stored: ids, the values kept in range, and the checks on ids and locations. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPrefsTest {

	Context context;
	AlarmPrefs alarms;

	@Before
	public void setUp() {
		TestServer.start();
		context = RuntimeEnvironment.getApplication();
		alarms = new AlarmPrefs(context, "3");
	}

	@Test
	public void saveKeepsValuesInRangeAndGetReadsThemBack() {
		// Every value set below is out of range; what getAlarm returns is the clamped value save
		// stored.
		AlarmPrefs.AlarmData data = alarms.createAlarm();
		data.radius = -5;
		data.weekdays = 0;
		data.intensityFrom = -1;
		data.areaFrom = -1;
		alarms.save(data, true);

		AlarmPrefs.AlarmData read = alarms.getAlarm(data.id);
		// The radii are clamped to the minimum radius and maximum range that RainUtil reports, not
		// to fixed numbers. For example, -5 becomes the minimum, and 1e6 further down becomes the
		// maximum range.
		assertEquals(RainUtil.getMinRadius(context), read.radius, 0f);
		assertEquals(127, read.weekdays);
		assertEquals(0, read.intensityFrom);
		assertEquals(1f, read.areaFrom, 0f);
		// The first created alarm has id 1, so its file is the location's file name followed by
		// "_alarm1".
		assertEquals("MRainX_3_alarm1", alarms.getPrefsName(data.id));

		data.radius = 1e6f;
		alarms.save(data, true);
		assertEquals(RainUtil.getMaxRange(context), alarms.getAlarm(data.id).radius, 0f);
	}

	@Test
	public void idsFollowTheHighestAndRemovedOnesAreGone() {
		alarms.addDefaults();
		alarms.createAlarmWithId(10);
		// The defaults hold ids 1 and 2, as the later array shows, and id 10 was added by hand.
		// createAlarm takes one past the highest id, 11, and does not fill the gap at 3 to 9.
		assertEquals(11, alarms.createAlarm().id);
		alarms.removeAlarm(2);
		assertArrayEquals(new int[] {1, 10, 11}, alarms.getAlarmIds());
		// Reading a removed id throws rather than returning an empty alarm.
		try {
			alarms.getAlarm(2);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test(expected = IllegalStateException.class)
	public void anAlarmOfAnotherLocationIsRefused() {
		// The alarm is created for the null location, so saving it through location "3"'s
		// AlarmPrefs is refused.
		alarms.save(new AlarmPrefs(context, null).createAlarm(), true);
	}
}
