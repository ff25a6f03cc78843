/*
 * Robolectric tests of the MapRadius and MapSector pickers on a fixed 360×640 dp xhdpi screen.
 * Before each test, automatic location is switched off and fixed coordinates are stored. Each test
 * builds a picker, lets it run through Device.run, drags on the map view with synthetic touch
 * events, presses home and reads the value returned in the result intent. After each test,
 * Device.end is given whichever controller the test built.
 */
package de.syrero.rain.usa.config;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.geo.Mercator;
import de.syrero.rain.Device;
import de.syrero.rain.TestApp;
import de.syrero.rain.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radius and sector pickers, started as the settings start them, hand the dragged value back
 * in their result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapPickersTest {
	Application app;
	/**
	 * Kept as a field so end() can reach the activity built by either test.
	 */
	ActivityController<? extends Activity> controller;

	@Before
	public void start() {
		app = TestApp.start();
		// Stored before any activity is built, so the picker already finds a manual location.
		LocationHelper.getPreferences(app, null).edit().putBoolean("location_main_automatic", false)
				.putString("latitude_new", "39.1").putString("longitude_new", "-94.58").apply();
	}

	@After
	public void end() {
		Device.end(controller);
	}

	@Test
	public void radiusPickerReturnsTheDistanceTheFingerWasLiftedAt() throws Exception {
		// The picker starts from a radius of 20, so a value that is still about 20 afterwards
		// would mean the drag did nothing.
		Intent intent = new Intent(app, MapRadius.class).putExtra("radius", 20f).putExtra("title", "Home");
		controller = Robolectric.buildActivity(MapRadius.class, intent).setup();
		MapRadius picker = (MapRadius) controller.get();
		Device.run(picker, 500);
		// Lifts 150 px above the map's centre; the returned point is where the finger was lifted.
		Point lift = drag(picker, 0, -150);
		// The lift point is turned into map coordinates and measured from the picker's centre.
		// haversineDistance takes longitude first, hence the order of the array.
		LatLng lifted = picker.projection.fromScreenLocation(lift);
		float distance = (float) Mercator.haversineDistance(picker.center, new double[] { lifted.longitude, lifted.latitude });
		// The measured distance must be above 5 and more than 1 away from the starting 20.
		assertTrue(distance > 5 && Math.abs(distance - 20) > 1);

		// Home finishes the picker with RESULT_OK, and the returned radius must match the measured
		// distance within 1e-3.
		shadowOf(picker).clickMenuItem(android.R.id.home);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(distance, shadowOf(picker).getResultIntent().getFloatExtra("radius", 0), 1e-3);
	}

	@Test
	public void sectorPickerMovesTheNearerEndToTheDraggedAngle() throws Exception {
		controller = Robolectric.buildActivity(MapSector.class, new Intent(app, MapSector.class)).setup();
		MapSector picker = (MapSector) controller.get();
		Device.run(picker, 500);
		// no sector yet (0..0): a drag to the east moves its start to 90
		drag(picker, 100, 0);
		// then a drag to 30 degrees is nearer the end (0) than the start (90)
		drag(picker, 50, -86.60254f);

		shadowOf(picker).clickMenuItem(android.R.id.home);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The start keeps the 90 from the first drag, and the end takes the 30 because 30 lies
		// nearer 0 than 90.
		assertEquals(90, shadowOf(picker).getResultIntent().getIntExtra("sectorFrom", -1));
		assertEquals(30, shadowOf(picker).getResultIntent().getIntExtra("sectorTo", -1));
	}

	/**
	 * A finger put down near the map's centre and lifted (dx, dy) from it; returns where.
	 */
	static Point drag(Activity activity, float dx, float dy) {
		// The down event is placed half way along the offset, the move and up events at the full
		// offset, 50 ms apart. The returned lift point is cut down to whole pixels.
		View map = activity.findViewById(R.id.mapmapmap);
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + dx / 2, y + dy / 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		return new Point((int) (x + dx), (int) (y + dy));
	}
}
