/*
 * Maps {longitude, latitude} float pairs onto a flat plane and back, and measures and steps
 * distances on a sphere of radius R. Plane x grows east from REFERENCE's longitude and plane y
 * grows south from its Mercator latitude, both scaled by FACTOR per degree. getCoordinates and
 * getKmDefault invert each other. The adaptRadius methods combine plane positions with haversine
 * and haversineX to convert a radius between sphere distance and plane units.
 */
package de.syrero.mutil;

public class GeoTool
{
	public static final float[] REFERENCE = {-180,85};
	public static final float MERCATOR_REFERENCE = mercator(REFERENCE[1]);

	private static final float PI4 = (float)Math.PI/4;
	private static final int R = 6371;
	public static final float FACTOR = 111.12f;

	/**
	 * Example: km {111.12, 0} gives longitude -179 and latitude
	 * inverseMercator(MERCATOR_REFERENCE), about 85.
	 */
	public static float[] getCoordinates(float[] km)
	{
		float lat, lon;
		lon = km[0]/FACTOR+REFERENCE[0];
		lat = MERCATOR_REFERENCE-km[1]/FACTOR;
		lat = inverseMercator(lat);
		return new float[]{lon,lat};
	}

	public static float[] getKm(float[] p1, float[] p2)
	{
		return getKm(p1, p2, new float[2]);
	}

	/**
	 * Offsets are absolute, so direction is lost; the caller-supplied result is filled and
	 * returned.
	 */
	public static float[] getKm(float[] p1, float[] p2, float[] result)
	{
		result[0] = Math.abs((p1[0]-p2[0])*FACTOR);
		result[1] = Math.abs((mercator(p1[1])-mercator(p2[1]))*FACTOR);
		return result;
	}

	public static float[] getKmDefault(float[] p)
	{
		return getKmDefault(p, new float[2]);
	}

	/**
	 * Inverse of getCoordinates for longitudes at or above -180 and latitudes at or below 85.
	 */
	public static float[] getKmDefault(float[] p, float[] result)
	{
		result[0] = Math.abs((REFERENCE[0]-p[0])*FACTOR);
		result[1] = Math.abs((MERCATOR_REFERENCE-mercator(p[1]))*FACTOR);
		return result;
	}

	public static float haversine(float[] p1, float[] p2)
	{
		double phi1 = Math.toRadians(p1[1]);
		double lamda1 = Math.toRadians(p1[0]);
		double phi2 = Math.toRadians(p2[1]);
		double lamda2 = Math.toRadians(p2[0]);
		double deltaphi = phi2-phi1;
		double deltalamda = lamda2-lamda1;
		double a = Math.sin(deltaphi/2) * Math.sin(deltaphi/2) +
				    Math.cos(phi1) * Math.cos(phi2) *
				    Math.sin(deltalamda/2) * Math.sin(deltalamda/2);
		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
		return (float)(R*c);
	}

	/**
	 * Destination from p after distance d, in R's unit, on bearing b degrees clockwise from north.
	 */
	public static float[] haversineX(float[] p, float d, double b)
	{
		double pla = Math.toRadians(p[1]);
		double plo = Math.toRadians(p[0]);
		double br = Math.toRadians(b);
		float dr = d/R;

		double lat2 = Math.asin( Math.sin(pla)*Math.cos(dr) +
                Math.cos(pla)*Math.sin(dr)*Math.cos(br) );

		double t1 = Math.sin(br)*Math.sin(dr)*Math.cos(pla);
		double t2 = Math.cos(dr) - Math.sin(pla)*Math.sin(lat2);
		double t3 = Math.atan2(t1,t2);
		// plo and t3 are each at least -pi, so the % operand stays positive and lon2 falls in
		// [-pi, pi); 1 degree east of 180 gives -179.
		double lon2 = (plo + t3 + Math.PI*3) % (2*Math.PI) - Math.PI;

		return new float[]{(float)Math.toDegrees(lon2), (float)Math.toDegrees(lat2)};
	}

	public static float mercator(float lat)
	{
		float r = lat;
		r = (float)Math.toRadians(r);
		r = (float)Math.toDegrees(Math.log(Math.tan(PI4+r/2)));
		return r;
	}

	public static float inverseMercator(float r)
	{
		r = (float)Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(r))));
		return r;
	}

	/**
	 * Turns the sphere distance radius around coordinates into plane units, with pixels used as
	 * the plane centre.
	 */
	public static float adaptRadius(float[] coordinates, float[] pixels, float radius)
	{
		float[] tmp;
        float top;
        float bottom;
        float east;
		float average;

		tmp = haversineX(coordinates, radius, 0.0f);
		top = Math.abs((MERCATOR_REFERENCE-mercator(tmp[1])) * FACTOR);
		top = pixels[1]-top;

		tmp = haversineX(coordinates, radius, 180.0f);
		// Plane span from the north point to the south point, the difference of their y values.
		bottom = Math.abs((MERCATOR_REFERENCE-mercator(tmp[1])) * FACTOR) - pixels[1] + top;

		tmp = haversineX(coordinates, radius, 90.0f);
		east = Math.abs((GeoTool.REFERENCE[0]-tmp[0]) * FACTOR) - pixels[0];
		// Eastward offset across the antimeridian wraps; 360 degrees, converted to km, is added.
		if (east < 0)
            east += 360 * FACTOR;

		// Mean of the east offset and half the span; east 10 and bottom 24 give (20+24)/4 = 11.
		average = east*2 + bottom;
		average /= 4.0;

		return average;
	}

	/**
	 * Reverse direction: radius is in plane units around pixels, and each edge point is mapped
	 * back to degrees and measured from coordinates by haversine.
	 */
	public static float adaptRadiusKm(final float[] coordinates, final float[] pixels, float radius)
	{
		float top;
		float bottom;
		float east;
		float average;

		final float[] edgePoint = new float[2];

		top = pixels[1]-radius;
		edgePoint[0] = coordinates[0];
		edgePoint[1] = GeoTool.inverseMercator(MERCATOR_REFERENCE-top/FACTOR);

		final float tmpTopDistance = GeoTool.haversine(coordinates, edgePoint);

		bottom = pixels[1]+radius;
		edgePoint[0] = coordinates[0];
		edgePoint[1] = GeoTool.inverseMercator(MERCATOR_REFERENCE-bottom/FACTOR);
		bottom = GeoTool.haversine(coordinates, edgePoint)+tmpTopDistance;

		edgePoint[0] = (pixels[0]+radius)/FACTOR+REFERENCE[0];
		edgePoint[1] = coordinates[1];

		east = GeoTool.haversine(coordinates, edgePoint);

		average = east*2 + bottom;
		average /= 4.0;

		return average;
	}

	/**
	 * Scales radius by pixels per distance along latitude endLon[1] between the two longitudes;
	 * equal longitudes make the divisor zero.
	 */
	public static int adaptRadiusPixelHorizontal(float[] coordinates, float[] startLon, float[] endLon, int pixels, float radius)
	{
		float tmpKm = haversine(new float[]{coordinates[0],endLon[1]}, new float[]{startLon[0],endLon[1]});
		tmpKm = pixels*radius/tmpKm;
		return MMath.round(tmpKm);
	}

	public static int adaptRadiusPixelVertical(float[] coordinates, float[] endLat, int pixels, float radius)
	{
		float tmpKm = haversine(new float[]{coordinates[0],coordinates[1]}, new float[]{coordinates[0],endLat[1]});
		tmpKm = pixels*radius/tmpKm;
		return MMath.round(tmpKm);
	}
}
