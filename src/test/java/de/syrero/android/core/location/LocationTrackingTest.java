package de.syrero.android.core.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.rain.TestServer;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.config.RainConfigureFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Automatic location tracking on the host's LocationManager: the Play-services stand-ins register
 * its updates and it sends the fixes to GeofenceReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
	Application app;
	SharedPreferences prefs;
	LocationManager lm;

	@Before
	public void setUp() {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = LocationHelper.getPreferences(app, null);
		prefs.edit().putBoolean("privacyPolicy", true).commit();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The rechecks of the providers switched on here are dropped: each test starts untracked.
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(app).getNextStartedService() != null)
			;
	}

	@Test
	public void switchingAutomaticOnInTheSettingsStartsTracking() {
		prefs.edit().putBoolean("location_main_automatic", false).commit();
		Intent settings = new Intent(app, SimplePreferenceFragmentActivity.class).putExtra("class", RainConfigureFragment.class);
		SimplePreferenceFragmentActivity activity = Robolectric.buildActivity(SimplePreferenceFragmentActivity.class, settings).setup().get();
		runStartedServices();
		assertEquals(0, updateRequests().size());

		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("Main");
		((SwitchPreference) fragment.findPreference("location_main_automatic")).performClick();
		runStartedServices();

		List<PendingIntent> requests = updateRequests();
		assertEquals(1, requests.size());
		assertEquals(GeofenceReceiver.class.getName(), shadowOf(requests.get(0)).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aNewFixIsStoredAndSchedulesTheCheck() {
		startTracking();
		shadowOf(lm).simulateLocation(fix(-87.63, 41.88, 1500000000000L));
		runStartedServices();

		assertEquals("41.88", prefs.getString("latitude_actual", null));
		assertEquals("-87.63", prefs.getString("longitude_actual", null));
		assertEquals(1500000000000L, prefs.getLong("xytime_actual", -1));
		assertTrue(alarmActions().contains("checkBg_null"));
	}

	/** A recheck takes the providers' last known fix only when it is newer than the stored one and moved. */
	@Test
	public void aRecheckTakesANewerLastKnownFix() {
		prefs.edit().putString("longitude_actual", "-87.63").putString("latitude_actual", "41.88").putLong("xytime_actual", 2000).commit();
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-87.5, 42.0, 1000));
		startTracking();
		assertEquals("41.88", prefs.getString("latitude_actual", null));

		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-87.5, 42.0, 3000));
		LocationHelper.checkLocationService(app, true, "test");
		runStartedServices();
		assertEquals("42.0", prefs.getString("latitude_actual", null));
		assertEquals(3000, prefs.getLong("xytime_actual", -1));

		// A fix that moved north only is new too.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-87.5, 42.5, 4000));
		LocationHelper.checkLocationService(app, true, "test");
		runStartedServices();
		assertEquals("42.5", prefs.getString("latitude_actual", null));
	}

	/** Switching the last provider off after a failed registration clears the flag, and the recheck stops the updates. */
	@Test
	public void providerChangeRechecks() {
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		startTracking();
		prefs.edit().putBoolean("location_force_old", true).commit();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();

		assertFalse(prefs.getBoolean("location_force_old", true));
		assertEquals(0, prefs.getInt("locationServiceState", -1));
		assertEquals(0, updateRequests().size());
	}

	/**
	 * Registrations do not outlive a reboot or an update; the stored state does, so only the forced
	 * recheck registers again. The receiver gets the broadcasts directly: the host reads the
	 * manifest's two filters as one without the package scheme, so it would not match the update.
	 */
	@Test
	public void bootAndUpdateRestartTracking() {
		Intent[] broadcasts = {new Intent(Intent.ACTION_BOOT_COMPLETED),
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))};
		for (Intent broadcast : broadcasts) {
			startTracking();
			for (PendingIntent pi : updateRequests())
				lm.removeUpdates(pi);
			new RainAppWidgetProvider().onReceive(app, broadcast);
			runStartedServices();
			assertEquals(broadcast.getAction(), 1, updateRequests().size());
		}
		assertTrue(alarmActions().contains("checkBg_null"));
	}

	void startTracking() {
		prefs.edit().putBoolean("location_main_automatic", true).commit();
		LocationHelper.checkLocationService(app, "test");
		runStartedServices();
		assertEquals(1, updateRequests().size());
	}

	static Location fix(double longitude, double latitude, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		fix.setTime(time);
		return fix;
	}

	List<PendingIntent> updateRequests() {
		return shadowOf(lm).getLocationUpdatePendingIntents();
	}

	List<String> alarmActions() {
		List<String> actions = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		return actions;
	}

	/**
	 * Runs each service the app started as Android would: an IntentService handles its intent on
	 * its own thread while the main looper turns (the Play-services callbacks arrive there).
	 */
	void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
				long end = System.currentTimeMillis() + 20000;
				while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
					Thread.sleep(10);
				}
				assertTrue(type.getName(), shadowOf(service).isStoppedBySelf());
			} catch (ClassNotFoundException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
