package de.syrero.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MercatorTest {

	/** The radius screen puts the circle's corners at a distance and reads the dragged radius back. */
	@Test
	public void destinationPointLiesAtTheGivenDistanceAndBearing() {
		double[] center = new double[] {-87.63, 41.88};
		double[] north = Mercator.destinationPoint(center, 30, 0);
		double[] east = Mercator.destinationPoint(center, 30, 90);

		assertEquals(30, Mercator.haversineDistance(center, north), 1e-6);
		assertEquals(30, Mercator.haversineDistance(center, east), 1e-6);
		assertEquals(center[0], north[0], 1e-9);
		assertEquals(center[1] + 30 / 111.19, north[1], 0.01);
	}

	/** Crossing the date line keeps the longitude inside -180..180. */
	@Test
	public void destinationPointWrapsTheLongitude() {
		double[] p = Mercator.destinationPoint(new double[] {179.9, 0}, 50, 90);
		assertEquals(-179.65, p[0], 0.01);
	}
}
