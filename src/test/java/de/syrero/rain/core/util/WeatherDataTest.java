/*
 * Tests WeatherFetcher and WeatherResult against the stub rain server that TestApp starts. One
 * test searches a grid for a point well clear of every rain cell and expects an all-zero result.
 * Another expects null for a refused request and an IOException for bodies WeatherResult cannot
 * parse. The last checks when a result counts as outdated.
 */
package de.syrero.rain.core.util;

import android.app.Application;

import de.syrero.rain.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubserver.RainServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest {

	@Test
	public void fetchOutsideEveryRainCellReportsNoRain() {
		Application app = TestApp.start();
		double[] dry = null;
		// The cells are read for the current time; each is latitude, longitude and radius, the
		// order in which the loop below uses them.
		double[][] cells = RainServer.cells(System.currentTimeMillis());
		// Steps half a degree over latitudes 25 to 49 and longitudes -124 to -67. A point is clear
		// only when its distance to every cell is more than 50 beyond that cell's radius.
		for (double lat = 25; dry == null && lat < 49; lat += 0.5) {
			for (double lon = -124; dry == null && lon < -67; lon += 0.5) {
				boolean clear = true;
				for (double[] cell : cells) {
					clear &= RainServer.distance(lat, lon, cell[0], cell[1]) > cell[2] + 50;
				}
				// Any wet point resets dry to null, so the loops go on until a clear point is
				// found, and then both conditions stop them.
				dry = clear ? new double[] {lat, lon} : null;
			}
		}
		// fetchWeather takes longitude before latitude, hence dry[1] and then dry[0], with a
		// radius of 35.
		WeatherResult result = WeatherFetcher.fetchWeather(app, dry[1], dry[0], 35, 0, 0);
		assertEquals(0, result.getState());
		assertEquals(0, result.getStrength());
		assertEquals(0, result.getProximity(), 0);
		assertEquals(0, result.getArea(), 0);
	}

	@Test
	public void errorRepliesGiveNoResult() {
		Application app = TestApp.start();
		// the server refuses a radius of 0
		assertNull(WeatherFetcher.fetchWeather(app, -100, 40, 0, 0, 0));
		// One body is not key=value text and one has a non-numeric strength; WeatherResult must
		// reject both.
		for (String body : new String[] {"pong", "state=0\nstrength=heavy"}) {
			try {
				new WeatherResult(body);
				fail(body);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void oldOrWidgetOnlyResultsAreOutdated() {
		long now = System.currentTimeMillis();
		// Results 30 minutes old still count as current, but 32 minutes old is outdated.
		assertFalse(new WeatherResult(0, 50, 80, 30, now - 30 * 60000).isOutdated());
		assertTrue(new WeatherResult(0, 50, 80, 30, now - 32 * 60000).isOutdated());
		// The extra true makes even a result stamped now count as outdated.
		assertTrue(new WeatherResult(0, 50, 80, 30, now, true).isOutdated());
	}
}
