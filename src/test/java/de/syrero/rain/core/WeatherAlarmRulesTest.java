package de.syrero.rain.core;

import android.app.Application;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestApp;
import de.syrero.rain.core.util.AlarmPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When an update raises an alarm. refresh reaches checkAlarms only after a fetch, which the licence
 * gate refuses on this plus build, so the rules are run on checkAlarms itself.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherAlarmRulesTest {

	AlarmPrefs alarms;
	AlarmPrefs.AlarmData alarm;
	WeatherAlarmUpdater updater;

	@Before
	public void setUp() {
		Application app = TestApp.start();
		// fixed interval: every update is due and compares with the previous update
		LocationHelper.getPreferences(app, null).edit().putBoolean("privacyPolicy", true)
				.putBoolean("intervalDynamicNew", false).commit();
		alarms = new AlarmPrefs(app, null);
		// an alarm without output that widens the display radius to its largest
		AlarmPrefs.AlarmData wide = alarms.createAlarm();
		wide.enabled = true;
		wide.radius = 250;
		wide.vibration = 0;
		wide.notification = 0;
		wide.start = wide.end = 0;
		alarms.save(wide, true);
		alarm = alarms.createAlarm();
		alarm.enabled = true;
		alarm.start = alarm.end = 0;
		alarm.radius = 10;
		alarm.intensityFrom = 30;
		alarm.areaFrom = 10;
		alarms.save(alarm, true);
		updater = new WeatherAlarmUpdater(app, null, Thread.currentThread(), false);
	}

	@Test
	public void rainMustComeCloserWithinRadiusStrengthAndArea() throws Exception {
		float near = 100 - 100 * 8 / updater.displayRadius;
		float far = 100 - 100 * 12 / updater.displayRadius;
		assertTrue(fires(60, near, 50, 40));
		assertFalse(fires(60, near, 50, near + 1));
		assertFalse(fires(60, far, 50, 40));
		assertFalse(fires(20, near, 50, 40));
		assertFalse(fires(60, near, 5, 40));
	}

	@Test
	public void alarmMustBeInItsTimeWindowAndWeekday() throws Exception {
		assertTrue(fires(60, 90, 50, 40));
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		alarm.start = (minute + 60) % 1440;
		alarm.end = (minute + 120) % 1440;
		alarms.save(alarm, true);
		assertFalse(fires(60, 90, 50, 40));

		alarm.start = alarm.end = 0;
		// every day but today (bit 6 is Monday)
		alarm.weekdays = 127 - (1 << (6 - (now.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		alarms.save(alarm, true);
		assertFalse(fires(60, 90, 50, 40));
	}

	boolean fires(int strength, float proximity, float area, float proximityBefore) throws Exception {
		Method checkAlarms = WeatherAlarmUpdater.class.getDeclaredMethod("checkAlarms", int.class, float.class, float.class, float.class);
		checkAlarms.setAccessible(true);
		return (Boolean) checkAlarms.invoke(updater, strength, proximity, area, proximityBefore);
	}
}
