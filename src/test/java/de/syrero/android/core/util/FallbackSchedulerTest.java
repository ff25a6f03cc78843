/*
 * Tests the alarm fallback for the job scheduler. AlternativeJobService runs the job class named
 * in its intent and sets a retry alarm when that job fails. CheckFirebaseSchedulerService hands
 * over to it only once scheduling has stalled. Each test starts a fresh TestApp, marks the privacy
 * policy accepted with the installed versionCode stored, and reads alarms through Robolectric's
 * AlarmManager shadow.
 */
package de.syrero.android.core.util;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestApp;
import de.syrero.rain.core.CheckBackgroundJobService;
import de.syrero.rain.core.UpdateJobService;
import de.syrero.rain.core.util.AlarmUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm-based fallback for the job scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackSchedulerTest {

	Application app;
	SharedPreferences prefs;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		prefs = LocationHelper.getPreferences(app, null);
		// Storing the current versionCode as lastVersion, with the policy accepted, makes the
		// prefs look like an installed app after its first start.
		prefs.edit().putBoolean("privacyPolicy", true)
				.putInt("lastVersion", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void alternativeJobServiceRunsHandlerAndRetriesFailure() {
		// the update job's fallback alarm, as CheckBackgroundJobService sets it
		Intent intent = new Intent("updateA_null", null, app, AlternativeJobService.class)
				.putExtra("AlternativeJobService.JobServiceExecutable", UpdateJobService.class.getName())
				.putExtra("AlternativeJobService.recurringInterval", 1800000L);
		// The service is built with the same intent the fallback alarm would carry, so
		// onHandleIntent sees the job class and the interval extras.
		AlternativeJobService service = Robolectric.buildService(AlternativeJobService.class, intent).create().get();
		long now = System.currentTimeMillis();
		// too early: the handler reports success, nothing is set
		service.onHandleIntent(new Intent(intent).putExtra("triggerAtTime", now + 60000));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// the licence gate fails the update: tried again in 30 s, then at the job's interval
		service.onHandleIntent(intent);
		ShadowAlarmManager.ScheduledAlarm retry = alarms.getScheduledAlarms().get(0);
		assertEquals(1, shadowOf(retry.operation).getSavedIntent().getIntExtra("AlternativeJobService.retries", 0));
		assertEquals(now + 30000, retry.triggerAtTime, 5000);
		assertEquals(1800000L, retry.interval);
	}

	@Test
	public void schedulerCheckForwardsOnlyWhenNoJobRan() {
		AlarmUtil.scheduleCheck(app, null, "test");
		Intent check = null;
		// The loop keeps the last scheduled alarm whose action is checkBgA_null. If none matches,
		// check stays null.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			check = "checkBgA_null".equals(intent.getAction()) ? intent : check;
		}
		CheckFirebaseSchedulerService service = Robolectric.buildService(CheckFirebaseSchedulerService.class, check).create().get();
		long now = System.currentTimeMillis();
		// schedulingLast is set one hour back. The test expects no forward, so no service may be
		// started.
		prefs.edit().putLong("schedulingLast", now - 3600000).putLong("schedulingWhen", now).commit();
		service.onHandleIntent(check);
		assertNull(shadowOf(app).getNextStartedService());

		// Two days back (172,800,000 ms) counts as stalled. The service starts
		// AlternativeJobService running CheckBackgroundJobService and removes schedulingLast.
		prefs.edit().putLong("schedulingLast", now - 2 * 86400000L).commit();
		service.onHandleIntent(check);
		Intent forwarded = shadowOf(app).getNextStartedService();
		assertEquals(AlternativeJobService.class.getName(), forwarded.getComponent().getClassName());
		assertEquals(CheckBackgroundJobService.class.getName(), forwarded.getStringExtra("AlternativeJobService.JobServiceExecutable"));
		assertFalse(prefs.contains("schedulingLast"));
	}
}
