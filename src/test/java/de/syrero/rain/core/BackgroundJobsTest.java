/*
 * Runs the app's background work against the replacement server: checks and push registration, the
 * update job, FCM messages that raise and clear a rain alarm, widget updates, location removal and
 * token refresh. setUp gives each test a fresh TestApp and the server's rain cells for the current
 * time. Helpers place a location on a cell, find a scheduled alarm by its action, drain started
 * services, and run a job service until it stops itself. Expected values are rebuilt from
 * RainServer.weather for the same cell and radius and compared within 1.
 */
package de.syrero.rain.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestApp;
import de.syrero.rain.TestServer;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.WeatherResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.RainServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background jobs, started the way the scheduler, FCM and the widget host start them, against
 * the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	Application app;
	SharedPreferences main;
	/**
	 * Rain cells from the server for setUp's moment; place reads index 0 as latitude and index 1
	 * as longitude.
	 */
	double[][] cells;

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		cells = RainServer.cells(System.currentTimeMillis());
		// an installed app after its first start: policy accepted, data upgraded
		main = LocationHelper.getPreferences(app, null);
		// Accepting the policy and storing the installed versionCode makes the prefs look like an
		// app after its first start.
		main.edit().putBoolean("privacyPolicy", true)
				.putInt("lastVersion", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
	}

	@Test
	public void scheduledCheckRegistersLocationWithFieldState() throws Exception {
		double[] cell = cells[0];
		place(null, cell);
		AlarmUtil.scheduleCheck(app, null, "test");
		// Delivers the checkBg_null alarm's intent, the one scheduleCheck just set for the main
		// (null) location.
		runJob(CheckBackgroundJobService.class, alarm("checkBg_null"));

		// no alarms or widgets: the registration asks for the smallest radius
		WeatherResult field = new WeatherResult(RainServer.weather(cell[0], cell[1], RainUtil.getMinRadius(app), 0, 0, System.currentTimeMillis()));
		assertEquals(1, main.getInt("regIdMode", -1));
		assertEquals(0, main.getInt("state", -1));
		assertEquals(field.getStrength(), main.getInt("strength", -1), 1);
		assertEquals(field.getProximity(), main.getFloat("proximityNew", -1), 1);
		assertEquals(field.getArea(), main.getFloat("areaNew", -1), 1);
		// A registration id is the stored regId plus an underscore and the location name, so the
		// main location gives a _null suffix. Both the stored gcm_parameters and the server's
		// record carry mode 1.
		String id = main.getString("regId", null) + "_null";
		assertTrue(main.getString("gcm_parameters", "").startsWith("id=" + id + "&m=1&"));
		assertEquals("1", TestServer.start().registrations.get(id).get("m"));
		// push registration: no recurring update job
		assertNull(alarm("update_null"));
	}

	@Test
	public void checkWithoutPushTokenSchedulesUpdateJob() {
		// With FirebaseInitProvider's appContext cleared, there is no push token. Registration
		// still succeeds with mode 1 but schedules the update_null job and its updateA_null alarm
		// fallback.
		TestApp.clear(FirebaseInitProvider.class, "appContext");
		assertTrue(CheckBackgroundJobService.checkRegistration(app, null, false));

		assertEquals(1, main.getInt("regIdMode", -1));
		assertEquals(UpdateJobService.class.getName(), alarm("update_null").getComponent().getClassName());
		// no job has run yet, so the alarm fallback is set too
		Intent fallback = alarm("updateA_null");
		assertEquals(UpdateJobService.class.getName(), fallback.getStringExtra("AlternativeJobService.JobServiceExecutable"));
	}

	@Test
	public void updateRunStoresStateAndDrawsWidgets() throws Exception {
		double[] cell = cells[0];
		place(null, cell);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// the main location takes the widgets no other location holds
		int widget = widgets.createWidget(RainAppWidgetProvider.class, R.layout.rain_appwidget_material_dark);
		Bundle extras = new Bundle();
		// A triggerAtTime one second back makes the job due rather than early.
		extras.putLong("triggerAtTime", System.currentTimeMillis() - 1000);
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
		// Scheduling through the dispatcher leaves an alarm with action update_null, whose intent
		// runJob then delivers.
		dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(UpdateJobService.class).setTag("update_null").setExtras(extras).build());
		runJob(UpdateJobService.class, alarm("update_null"));

		// the licence gate refuses on this plus build: no fetch, the error state is stored and drawn
		assertEquals(-1, main.getInt("state", 0));
		View view = widgets.getViewFor(widget);
		assertEquals(app.getString(R.string.strength_1), ((TextView) view.findViewById(R.id.message)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_icon).getVisibility());

		// behind the licence gate: the updater's fetch and the widget drawing that follow a passed check
		WeatherAlarmUpdater updater = new WeatherAlarmUpdater(app, null, Thread.currentThread(), false);
		WeatherResult fetched = updater.getCurrentForecast();
		WeatherResult field = new WeatherResult(RainServer.weather(cell[0], cell[1], updater.displayRadius, 0, 0, System.currentTimeMillis()));
		assertEquals(0, fetched.getState());
		assertEquals(field.getStrength(), fetched.getStrength(), 1);
		// Drawing a state 0 result shows the displays group and sets the strength bar to the
		// fetched strength exactly.
		updater.updateWidgets(fetched.getState(), fetched.getStrength(), fetched.getProximity(), fetched.getArea(), 0, 0, 0);
		view = widgets.getViewFor(widget);
		assertEquals(View.VISIBLE, view.findViewById(R.id.displays).getVisibility());
		assertEquals(fetched.getStrength(), ((ProgressBar) view.findViewById(R.id.strength)).getProgress());
	}

	@Test
	public void pushWithCloserRainRaisesAlarmAndDismissClearsIt() throws Exception {
		// as a registration leaves it
		main.edit().putString("regId", "token").putInt("regIdMode", 1).commit();
		AlarmPrefs alarms = new AlarmPrefs(app, null);
		AlarmPrefs.AlarmData alarm = alarms.createAlarm();
		alarm.enabled = true;
		alarm.start = alarm.end = 0;
		alarms.save(alarm, true);
		Map<String, String> data = new HashMap<>();
		data.put("id", "token_null");
		data.put("radius", "30");
		data.put("state", "0");
		data.put("proximity", "80");
		data.put("intensity", "60");
		data.put("area", "30");
		// The message has proximity 80 now and 40 at previousTime, which is 1,800,000 ms (30 min)
		// earlier.
		data.put("time", "" + System.currentTimeMillis());
		data.put("previousState", "0");
		data.put("previousProximity", "40");
		data.put("previousTime", "" + (System.currentTimeMillis() - 1800000));
		Robolectric.buildService(GcmIntentService.class).create().get().onMessageReceived(new RemoteMessage("sender", data, null));

		// AlarmScheduler.refresh took the message; the licence gate leaves the error state
		assertTrue(main.contains("gcm_lastReceived"));
		// proximityBeforeNew holds the message's previousProximity of 40.
		assertEquals(40f, main.getFloat("proximityBeforeNew", 0), 0);
		assertEquals(-1, main.getInt("state", 0));

		// behind the licence gate: refresh's scheduleAlarm with the message's values
		Method scheduleAlarm = AlarmScheduler.class.getDeclaredMethod("scheduleAlarm", int.class, float.class, float.class);
		scheduleAlarm.setAccessible(true);
		// Drains earlier starts so that the indexes below count only starts from this call.
		started();
		assertTrue((Boolean) scheduleAlarm.invoke(new AlarmScheduler(app, null, 30, null, null), 60, 80f, 30f));
		// The second start of the call goes to AlarmService, with stop false.
		Intent start = started().get(1);
		assertFalse(start.getBooleanExtra("stop", true));
		Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = AlarmService.getNotificationId(null);
		// The notification is awaited for up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && shadowOf(manager).getNotification(id) == null; i++) {
			Thread.sleep(50);
		}
		Notification notification = shadowOf(manager).getNotification(id);
		assertEquals(start.getStringExtra("notiTitle"), notification.extras.getString(Notification.EXTRA_TITLE));
		// The notification has three actions, with dismiss first and snooze third.
		assertEquals(3, notification.actions.length);
		assertEquals(app.getString(AppResources.Strings.alarm_dismiss), notification.actions[0].title.toString());
		assertEquals(app.getString(AppResources.Strings.alarm_snooze), notification.actions[2].title.toString());

		// The dismiss action's saved intent goes straight to ClearAlarmService. The notification
		// must disappear, and the first service started must carry stop=true.
		Intent dismiss = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		started();
		Robolectric.buildService(ClearAlarmService.class, dismiss).create().get().onHandleIntent(dismiss);
		assertNull(shadowOf(manager).getNotification(id));
		assertTrue(started().get(0).getBooleanExtra("stop", false));
	}

	@Test
	public void widgetUpdateDrawsLiveThenCachedData() throws Exception {
		double[] cell = cells[1];
		place("1", cell);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widget = widgets.createWidget(RainAppWidgetProvider.class, R.layout.rain_appwidget_material_dark);
		// as the widget configuration binds it
		LocationHelper.moveWidget(app, "1", widget);
		started();
		new RainAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
		Intent update = started().get(0);
		// The provider starts the widget updater with action updateW_ plus the location name.
		assertEquals("updateW_1", update.getAction());

		// nothing stored yet: LiveRainUpdater fetches
		WidgetUpdaterService service = Robolectric.buildService(WidgetUpdaterService.class, update).create().get();
		service.onHandleIntent(update);
		// With nothing stored, the fetch uses the maximum radius, so the expected field is built
		// at that radius.
		WeatherResult field = new WeatherResult(RainServer.weather(cell[0], cell[1], RainUtil.getMaxRadius(app), 0, 0, System.currentTimeMillis()));
		assertEquals(field.getStrength(), ((ProgressBar) widgets.getViewFor(widget).findViewById(R.id.strength)).getProgress(), 1);

		// a fresh stored state, as a check or push leaves it: CachedRainUpdater draws it
		LocationHelper.getPreferences(app, "1").edit().putInt("state", 0).putInt("strength", 7)
				.putFloat("proximityNew", 50).putLong("time", System.currentTimeMillis()).commit();
		service.onHandleIntent(update);
		assertEquals(7, ((ProgressBar) widgets.getViewFor(widget).findViewById(R.id.strength)).getProgress());
	}

	@Test
	public void widgetProviderRequestsUpdatesAndUnbindsDeletedWidget() {
		place("1", cells[1]);
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RainAppWidgetProvider.class, R.layout.rain_appwidget_material_dark);
		LocationHelper.moveWidget(app, "1", widget);
		started();
		RainAppWidgetProvider provider = new RainAppWidgetProvider();
		// Boot starts updateW_1. A replaced package other than the app starts nothing, while the
		// app's own replacement starts it again and sets checkBg_1.
		provider.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("updateW_1", started().get(0).getAction());
		provider.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
		assertTrue(started().isEmpty());
		provider.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertEquals("updateW_1", started().get(0).getAction());
		assertNotNull(alarm("checkBg_1"));

		// Deleting the widget must unbind it, leaving location "1" with no widget ids.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		assertEquals(0, LocationHelper.getWidgetIds(app, "1").length);
	}

	@Test
	public void removedLocationSendsModeZeroRequest() throws Exception {
		place("1", cells[2]);
		// Registers location "1" directly; the server must then record mode 1 for the id with
		// suffix _1.
		assertTrue(CheckBackgroundJobService.checkRegistration(app, "1", false));
		String id = main.getString("regId", null) + "_1";
		assertEquals("1", TestServer.start().registrations.get(id).get("m"));

		LocationUtil.remove(app, "1");
		// Removing the location sets the gcmRemove_1 alarm. Running that job must drop the id from
		// the server's registrations.
		runJob(GcmRemoveJobService.class, alarm("gcmRemove_1"));
		assertFalse(TestServer.start().registrations.containsKey(id));
	}

	@Test
	public void tokenRefreshSchedulesEveryLocationsCheck() {
		place("1", cells[1]);
		// A token refresh must schedule a check for the main location and for each listed
		// location.
		Robolectric.buildService(GcmInstanceIDService.class).create().get().onTokenRefresh();
		assertNotNull(alarm("checkBg_null"));
		assertNotNull(alarm("checkBg_1"));
	}

	/** Sets the location's place; another location than the main one is added to the list. */
	void place(String location, double[] cell) {
		// Only a non-main location touches the list, and it replaces the list with just itself.
		if (location != null) {
			main.edit().putStringSet("locations", Collections.singleton(location)).commit();
		}
		// Coordinates are stored as strings under latitude_new and longitude_new.
		LocationHelper.getPreferences(app, location).edit()
				.putString("latitude_new", "" + cell[0]).putString("longitude_new", "" + cell[1]).commit();
	}

	/** The intent of the scheduled alarm with the action, or null. */
	Intent alarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Returns the first alarm whose saved intent has this action; later matches are ignored.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** The services started since the last call, oldest first. */
	List<Intent> started() {
		List<Intent> intents = new ArrayList<>();
		Intent intent;
		// Each call consumes the shadow's queue, so repeated calls return only newer starts.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			intents.add(intent);
		}
		return intents;
	}

	/** Starts the job service with the alarm's intent and waits until its job has finished. */
	static void runJob(Class<? extends JobService> type, Intent intent) throws InterruptedException {
		// Starts the service with the alarm's intent as a start command, then waits for the job it
		// launches.
		JobService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		// Polls up to 600 × 50 ms = 30 s for the service to stop itself, then fails if it has not.
		for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Runs the main-looper messages the job posted, so that their effects can be checked.
		shadowOf(getMainLooper()).idle();
	}
}
