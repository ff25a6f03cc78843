package de.syrero.geo;

public class Mercator {

	/**
	 * The bounds of Mercator coordinates.
	 */
	public static final double bounds[] = new double[] {-180d, Math.atan(Math.sinh(Math.PI)) * 180d / Math.PI};
	/**
	 * Y of the latitude bound, which is 180 since the bound was chosen so the projection spans a
	 * square. Values derived below are in the same degree-like units.
	 */
	public static final double maxMercatorY = latitudeToMercatorY(bounds[1]);

	public static double latitudeToMercatorY(final double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4d + Math.toRadians(lat) / 2d)));
	}

	/**
	 * Averages four edge lengths, in km, of a tile of tileWidthM around origin. origin2 must be
	 * originMeters(origin). The sign of tileWidthM is carried through to the result.
	 */
	public static double estimateAverageSpan(double[] origin, double[] origin2, double tileWidthM) {
		float sign = 1;
		if (tileWidthM < 0) {
			sign = -1;
		}

		if (sign < 0) {
			tileWidthM = -tileWidthM;
		}

		// Wraps longitude back by 360 and recomputes origin2 so both arguments stay consistent.
		if (origin[0] > 180 || origin[0] < -180) {
			origin = new double[] {origin[0] > 180 ? origin[0] - 360 : origin[0] + 360, origin[1]};
			origin2 = Mercator.originMeters(origin);
		}

		final double[] p00 = Mercator.destinationPoint(origin, tileWidthM, 0);
		// 111.12 converts one degree to km. The distance is measured from the top of the
		// projection.
		final double mm00 = Math.abs((Mercator.maxMercatorY - Mercator.latitudeToMercatorY(p00[1])) * 111.12d);
		double size = origin2[1] - mm00;

		final double[] p10 = Mercator.destinationPoint(origin, tileWidthM, 180);
		final double mm10 = Math.abs((Mercator.maxMercatorY - Mercator.latitudeToMercatorY(p10[1])) * 111.12d);
		size += mm10 - origin2[1];

		final double[] p01 = Mercator.destinationPoint(origin, tileWidthM, 90);
		final double mm01 = Math.abs((Mercator.bounds[0] - p01[0]) * 111.12d) - origin2[0];
		// The east span counts twice. A negative value means the point wrapped past the dateline,
		// so a full width is added back.
		size += 2 * (mm01 < 0 ? mm01 + 360d * 111.12d : mm01);

		// Four samples contribute: north, south and east twice.
		size /= 4;

		return sign < 0 ? -size : size;
	}

	public static double[] originMeters(final double[] location) {
		return originMeters(location, new double[2]);
	}

	/**
	 * Returns a location (longitude, latitude) that is distanceKm kilometers
	 * away from the specified location (longitude, latitude) bearing in the
	 * specified direction.
	 *
	 * @param p
	 *            The start point for calculation.
	 * @param distanceKm
	 *            The distance in kilometers.
	 * @param bearingDeg
	 *            The bearing in degrees.
	 * @return The location that is distance away from p in direction bearingDeg.
	 */
	public static double[] destinationPoint(final double[] p, final double distanceKm, final double bearingDeg) {
		return destinationPointInto(p, distanceKm, bearingDeg, new double[2]);
	}

	public static double[] destinationPointInto(final double[] p, final double distanceKm, final double bearingDeg,
	    final double[] newPoint) {
		final double lat = Math.toRadians(p[1]);
		final double lon = Math.toRadians(p[0]);
		final double bearing = Math.toRadians(bearingDeg);
		// 6371.03 is the Earth radius in km. It turns the distance into an angle in radians.
		final double dist = distanceKm / 6371.03d;

		final double tmpLat = Math.asin(Math.sin(lat) * Math.cos(dist) + Math.cos(lat) * Math.sin(dist)
		    * Math.cos(bearing));
		final double tmpLon = lon + Math.atan2(Math.sin(bearing) * Math.sin(dist) * Math.cos(lat), Math.cos(dist)
		    - Math.sin(lat) * Math.sin(tmpLat));

		// Normalize longitude into -pi and +pi
		double newLon = (tmpLon + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

		newPoint[0] = Math.toDegrees(newLon);
		newPoint[1] = Math.toDegrees(tmpLat);

		return newPoint;
	}

	/**
	 * Returns the origin coordinates in kilometers for the location.
	 *
	 * @param location
	 *            The point for which the coordinates are calculated.
	 * @param result
	 *            The array to store the result.
	 * @return The origin coordinates in kilometers for that location.
	 */
	public static double[] originMeters(final double[] location, final double[] result) {
		boolean startedOutside = false;

		if (location[0] < -180) {
			startedOutside = true;
		}

		result[0] = Math.abs((Mercator.bounds[0] - location[0]) * 111.12d);

		if (startedOutside) {
			result[0] = -result[0];
		}

		result[1] = Math.abs((Mercator.maxMercatorY - Mercator.latitudeToMercatorY(location[1])) * 111.12d);

		return result;
	}

	/**
	 * Estimate the distance between two points in kilometers. The distance is
	 * calculated using the haversine formula.
	 *
	 * @param p1
	 *            The first point.
	 * @param p2
	 *            The second point.
	 * @return The distance between p1 and p2 in kilometers.
	 */
	public static double haversineDistance(final double[] p1, final double[] p2) {
		final double lat1 = Math.toRadians(p1[1]);
		final double lon1 = Math.toRadians(p1[0]);

		final double lat2 = Math.toRadians(p2[1]);
		final double lon2 = Math.toRadians(p2[0]);

		final double dLat = (lat2 - lat1) / 2;
		final double a1 = Math.sin(dLat) * Math.sin(dLat);

		final double dLon = (lon2 - lon1) / 2;
		final double a2 = Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon) * Math.sin(dLon);

		final double a = a1 + a2;
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (6371.03d * c);
	}
}
