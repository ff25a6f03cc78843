/*
 * Walks the default (null) location's preferences through a series of edits and checks the number
 * AlarmUtil returns after each one. getAlarmStateIfEnabled gives 0 until privacyPolicy is set,
 * then 2. getAlarmState also acts on timed switches that have been reached and removes their keys.
 * It gives 3 once a widget id is stored, and 4 when intervalDynamicNew is true as well.
 */
package de.syrero.rain.core.util;

import android.app.Application;
import android.content.SharedPreferences;

import de.syrero.android.core.location.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilTest {

	@Test
	public void alarmStateFollowsTimedSwitchesAndWidgets() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = LocationHelper.getPreferences(app, null);
		// Fresh preferences without privacyPolicy give 0.
		assertEquals(0, AlarmUtil.getAlarmStateIfEnabled(app, null));
		prefs.edit().putBoolean("privacyPolicy", true).putBoolean("intervalDynamicNew", false).commit();
		assertEquals(2, AlarmUtil.getAlarmStateIfEnabled(app, null));

		// Times are set relative to now, so the value 60 s ahead is still in the future and the
		// one 1 s back has already passed when getAlarmState reads them.
		long now = System.currentTimeMillis();
		// "alarmsEnabledTime" is when alarms go off: ahead, nothing changes; reached, they are off
		prefs.edit().putLong("alarmsEnabledTime", now + 60000).commit();
		assertEquals(2, AlarmUtil.getAlarmState(app, null));
		prefs.edit().putLong("alarmsEnabledTime", now - 1000).commit();
		assertEquals(0, AlarmUtil.getAlarmState(app, null));
		// The reached key is removed, so the switch is used only once.
		assertFalse(prefs.contains("alarmsEnabledTime"));

		// "alarmsDisabledTime" reached: alarms on again, the snooze hint gone
		prefs.edit().putLong("alarmsDisabledTime", now - 1000).putString("snoozeHint", "1h").commit();
		assertEquals(2, AlarmUtil.getAlarmState(app, null));
		assertFalse(prefs.contains("snoozeHint"));

		prefs.edit().putStringSet("widgets", Collections.singleton("5")).commit();
		assertEquals(3, AlarmUtil.getAlarmState(app, null));
		prefs.edit().putBoolean("intervalDynamicNew", true).commit();
		assertEquals(4, AlarmUtil.getAlarmState(app, null));
		// Besides the returned number, the stored alarm flag is left true.
		assertTrue(prefs.getBoolean("alarm", false));
	}
}
