/*
 * Robolectric tests for the location rules: which coordinates are valid, where the current
 * location comes from, how the display radius follows enabled alarms, default names, and how
 * GeofenceReceiver stores a fix and starts a recheck. setUp runs before each test, so each starts
 * with the test server running, the main location's preferences open, the privacy policy accepted
 * and fine location granted. The code under test reads the same application preferences and
 * permissions the tests write, which is how each case is steered.
 */
package de.syrero.android.core.location;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.android.core.R2;
import de.syrero.rain.TestServer;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the location jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = LocationHelper.getPreferences(app, null);
		// Tests that want permission or automatic mode off change them themselves after this.
		prefs.edit().putBoolean("privacyPolicy", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void validLocationsStayInsideTheMapBounds() {
		assertTrue(LocationHelper.isValidLocation(new double[]{180, 85}));
		assertTrue(LocationHelper.isValidLocation(new double[]{-180, -85}));
		assertTrue(LocationHelper.isValidLocation(new double[]{0, 0}));
		assertFalse(LocationHelper.isValidLocation(new double[]{180.01, 0}));
		assertFalse(LocationHelper.isValidLocation(new double[]{0, 85.01}));
		assertFalse(LocationHelper.isValidLocation(new double[]{0, -85.01}));
		assertFalse(LocationHelper.isValidLocation(new double[]{360, 360}));
		// A tiny nonzero latitude inside the bounds is still expected to fail, as are null and the
		// out-of-range pairs.
		assertFalse(LocationHelper.isValidLocation(new double[]{10, 1e-301}));
		assertFalse(LocationHelper.isValidLocation(null));
	}

	/** The automatic main location reads the last fix; without automatic or permission, the place set by hand (older versions stored it as floats). */
	@Test
	public void currentLocationIsTheFixOnlyWhenAutomatic() {
		// The fix is stored as strings and the hand-set place as floats; both are present, so each
		// assert shows which one wins.
		prefs.edit().putString("longitude_actual", "-87.63").putString("latitude_actual", "41.88")
				.putFloat("longitude_new", -0.125f).putFloat("latitude_new", 51.5f).commit();
		// With the automatic flag never written and permission granted, the stored fix is
		// returned.
		assertArrayEquals(new double[]{-87.63, 41.88}, LocationHelper.queryCurrentLocation(app, null), 0);

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Denying the permission alone is enough to fall back to the hand-set place.
		assertArrayEquals(new double[]{-0.125, 51.5}, LocationHelper.queryCurrentLocation(app, null), 0);

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		prefs.edit().putBoolean("location_main_automatic", false).commit();
		// With permission back, turning automatic off falls back as well.
		assertArrayEquals(new double[]{-0.125, 51.5}, LocationHelper.queryCurrentLocation(app, null), 0);
	}

	/** The largest enabled alarm radius, kept between the minimum and maximum radius. */
	@Test
	public void displayRadiusIsClamped() {
		// With no alarms at all the radius is the minimum.
		assertEquals(RainUtil.getMinRadius(app), LocationUtil.getDisplayRadius(app, null), 0);

		AlarmPrefs alarms = new AlarmPrefs(app, null);
		AlarmPrefs.AlarmData far = alarms.createAlarm();
		far.enabled = true;
		// A radius of 100 is expected to exceed the maximum, so it is cut down to it.
		far.radius = 100;
		alarms.save(far, true);
		assertEquals(RainUtil.getMaxRadius(app), LocationUtil.getDisplayRadius(app, null), 0);

		far.enabled = false;
		alarms.save(far, true);
		AlarmPrefs.AlarmData near = alarms.createAlarm();
		near.enabled = true;
		near.radius = 12;
		alarms.save(near, true);
		// The disabled 100 is ignored and the enabled 12, lying between the limits, is returned
		// unchanged.
		assertEquals(12, LocationUtil.getDisplayRadius(app, null), 0);
	}

	@Test
	public void aLocationWithoutNameGetsTheDefault() {
		assertEquals(app.getString(R2.string.config_locationMain), LocationHelper.getName(app, null));
		LocationHelper.getPreferences(app, "2").edit().putString("name", " ").commit();
		// A name of only a space counts as unnamed.
		assertEquals(app.getString(R2.string.config_location_noname), LocationHelper.getName(app, "2"));
		LocationHelper.getPreferences(app, "3").edit().putString("name", "Cabin").commit();
		assertEquals("Cabin", LocationHelper.getName(app, "3"));
	}

	/** An update is stored without a recheck; the first one after a failed registration clears the flag and rechecks. */
	@Test
	public void aFixAfterAFailedRegistrationRechecks() {
		// onHandleIntent is called directly on the test thread, so each update is handled at once
		// without a service queue.
		GeofenceReceiver receiver = Robolectric.buildIntentService(GeofenceReceiver.class).create().get();
		receiver.onHandleIntent(update(-87.63, 41.88));
		assertEquals("41.88", prefs.getString("latitude_actual", null));
		// A plain update must not start any service.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("location_force_old", true).commit();
		receiver.onHandleIntent(update(-87.6, 41.9));
		assertEquals("41.9", prefs.getString("latitude_actual", null));
		// The default true means the flag must be stored as false, not just removed.
		assertFalse(prefs.getBoolean("location_force_old", true));
		Intent recheck = shadowOf(app).getNextStartedService();
		assertEquals(CheckLocationService.class.getName(), recheck.getComponent().getClassName());
		// The recheck goes to CheckLocationService with origin "GeofenceReceiver.boot".
		assertEquals("GeofenceReceiver.boot", recheck.getStringExtra("origin"));
	}

	Intent update(double longitude, double latitude) {
		// Wraps a fix under KEY_LOCATION_CHANGED, the extra under which LocationManager delivers
		// updates to a PendingIntent.
		return new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, LocationTrackingTest.fix(longitude, latitude, 1000));
	}
}
