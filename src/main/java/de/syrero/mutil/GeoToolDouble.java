/*
 * Maps {longitude, latitude} degree pairs onto a flat plane and back in double precision, measures
 * great-circle distances, steps along bearings, range-checks coordinates, and computes cross-track
 * distance and initial bearing. Plane x grows east from longitude -180 and plane y grows south
 * from REFERENCE's latitude, in Mercator degrees times FACTOR. Overloads taking a result array
 * fill and return it so callers can reuse storage; the others allocate. The adaptRadius methods
 * chain plane positions with haversine and haversineX to convert a radius between sphere distance
 * and plane units.
 */
package de.syrero.mutil;

public class GeoToolDouble
{
    /**
     * inverseMercator(180) expands to this latitude, so MERCATOR_REFERENCE is 180 up to rounding,
     * and plane y runs from 0 there to 360*FACTOR at its southern mirror.
     */
    public static final double[] REFERENCE = {-180,Math.toDegrees(Math.atan(Math.sinh(Math.PI)))};
    public static final double MERCATOR_REFERENCE = mercator(REFERENCE[1]);

    private static final double PI4 = Math.PI/4;
    /**
     * Sphere radius; haversine, haversineX and distanceToGreatCircle all work in its unit.
     */
    public static final double R = 6371.03;
    public static final double FACTOR = 111.12;

    /**
     * Example: km {0, 180*FACTOR} yields Mercator ordinate 0, so the result is {-180, 0}.
     */
    public static double[] getCoordinates(double[] km)
    {
        double lat, lon;
        lon = km[0]/FACTOR+REFERENCE[0];
        lat = MERCATOR_REFERENCE-km[1]/FACTOR;
        lat = inverseMercator(lat);
        return new double[]{lon,lat};
    }

    public static double[] getKm(float[] p1, float[] p2)
    {
        return getKm(p1, p2, new double[2]);
    }

    /**
     * The longitude difference is computed in float before widening, so it keeps float rounding.
     */
    public static double[] getKm(float[] p1, float[] p2, double[] result)
    {
        result[0] = Math.abs((p1[0]-p2[0])*FACTOR);
        result[1] = Math.abs((mercator(p1[1])-mercator(p2[1]))*FACTOR);
        return result;
    }

    public static double[] getKm(double[] p1, double[] p2)
    {
        return getKm(p1, p2, new double[2]);
    }

    public static double[] getKm(double[] p1, double[] p2, double[] result)
    {
        result[0] = Math.abs((p1[0]-p2[0])*FACTOR);
        result[1] = Math.abs((mercator(p1[1])-mercator(p2[1]))*FACTOR);
        return result;
    }

    public static double[] getKmDefault(float[] p)
    {
        return getKmDefault(p, new double[2]);
    }

    public static double[] getKmDefault(float[] p, double[] result)
    {
        result[0] = Math.abs((REFERENCE[0]-p[0])*FACTOR);
        result[1] = Math.abs((MERCATOR_REFERENCE-mercator(p[1]))*FACTOR);
        return result;
    }

    public static double[] getKmDefault(double[] p)
    {
        return getKmDefault(p, new double[2]);
    }

    /**
     * Inverse of getCoordinates for longitudes at or above -180 and latitudes at or below
     * REFERENCE[1]; outside that range the absolute values mirror the point back.
     */
    public static double[] getKmDefault(double[] p, double[] result)
    {
        result[0] = Math.abs((REFERENCE[0]-p[0])*FACTOR);
        result[1] = Math.abs((MERCATOR_REFERENCE-mercator(p[1]))*FACTOR);
        return result;
    }

    public static double haversine(float[] p1, float[] p2)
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
        return R*c;
    }

    /**
     * a is the squared sine of half the central angle, and c is that angle itself, recovered with
     * atan2 and scaled by R.
     */
    public static double haversine(double[] p1, double[] p2)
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
        return R*c;
    }

    public static double[] haversineX(float[] p, double d, double b)
    {
        return haversineX(p, d, b, new double[2]);
    }

    /**
     * Destination from p after distance d on bearing b degrees clockwise from north, written into
     * result as {longitude, latitude}.
     */
    public static double[] haversineX(float[] p, double d, double b, double[] result)
    {
        double pla = Math.toRadians(p[1]);
        double plo = Math.toRadians(p[0]);
        double br = Math.toRadians(b);
        double dr = d/R;

        double lat2 = Math.asin( Math.sin(pla)*Math.cos(dr) +
                Math.cos(pla)*Math.sin(dr)*Math.cos(br) );

        double t1 = Math.sin(br)*Math.sin(dr)*Math.cos(pla);
        double t2 = Math.cos(dr) - Math.sin(pla)*Math.sin(lat2);
        double t3 = Math.atan2(t1,t2);
        // plo and t3 are each at least -pi, so the % operand stays positive and lon2 falls in
        // [-pi, pi); 1 degree east of 180 gives -179.
        double lon2 = (plo + t3 + Math.PI*3) % (2*Math.PI) - Math.PI;

        result[0] = Math.toDegrees(lon2);
        result[1] = Math.toDegrees(lat2);

        return result;
    }

    public static double[] haversineX(double[] p, double d, double b)
    {
        return haversineX(p, d, b, new double[2]);
    }

    public static double[] haversineX(double[] p, double d, double b, double[] result)
    {
        double pla = Math.toRadians(p[1]);
        double plo = Math.toRadians(p[0]);
        double br = Math.toRadians(b);
        double dr = d/R;

        double lat2 = Math.asin( Math.sin(pla)*Math.cos(dr) +
                Math.cos(pla)*Math.sin(dr)*Math.cos(br) );

        double t1 = Math.sin(br)*Math.sin(dr)*Math.cos(pla);
        double t2 = Math.cos(dr) - Math.sin(pla)*Math.sin(lat2);
        double t3 = Math.atan2(t1,t2);
        double lon2 = (plo + t3 + Math.PI*3) % (2*Math.PI) - Math.PI;

        result[0] = Math.toDegrees(lon2);
        result[1] = Math.toDegrees(lat2);

        return result;
    }

    /**
     * Mercator ordinate ln(tan(pi/4 + lat/2)) expressed in degrees; 0 maps to 0, and values grow
     * without bound toward the poles.
     */
    public static double mercator(double lat)
    {
        double r = lat;
        r = Math.toRadians(r);
        r = Math.toDegrees(Math.log(Math.tan(PI4+r/2)));
        return r;
    }

    /**
     * Inverse of mercator through atan(sinh(...)), so inverseMercator(mercator(x)) returns x up to
     * rounding.
     */
    public static double inverseMercator(double r)
    {
        r = Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(r))));
        return r;
    }

    /**
     * A negative radius is processed as its magnitude and the result negated, so -5 yields minus
     * the value for 5; pixels is taken as the plane position of the centre.
     */
    public static double adaptRadius(final float[] coordinates, final double[] pixels, double radius)
    {
        boolean rev = radius<0;
        if (rev)
            radius = -radius;

        double[] tmp;
        double top;
        double bottom;
        double east;
        double average;

        // North point: top becomes its plane distance above the centre.
        tmp = haversineX(coordinates, radius, 0.0);
        top = Math.abs((MERCATOR_REFERENCE-mercator(tmp[1])) * FACTOR);
        top = pixels[1]-top;

        // South point: its y minus the centre y, plus top, is the whole north-south span.
        tmp = haversineX(coordinates, radius, 180.0);
        bottom = Math.abs((MERCATOR_REFERENCE-mercator(tmp[1])) * FACTOR) - pixels[1] + top;

        // East point: its plane x minus the centre x.
        tmp = haversineX(coordinates, radius, 90.0);
        east = Math.abs((REFERENCE[0]-tmp[0]) * FACTOR) - pixels[0];
        // Eastward offset across the antimeridian wraps; a full 360 degrees is added, converted to
        // km.
        if (east < 0)
            east += 360 * FACTOR;

        // Mean of the east offset and half the span; east 10 and bottom 24 give (20+24)/4 = 11.
        average = east*2 + bottom;
        average /= 4.0;

        if (rev)
            return -average;
        else
            return average;
    }

    /**
     * Same steps as the float-coordinate overload, for double coordinates.
     */
    public static double adaptRadius(final double[] coordinates, final double[] pixels, double radius)
    {
        boolean rev = radius<0;
        if (rev)
            radius = -radius;

        double[] tmp;
        double top;
        double bottom;
        double east;
        double average;

        tmp = haversineX(coordinates, radius, 0.0);
        top = Math.abs((MERCATOR_REFERENCE-mercator(tmp[1])) * FACTOR);
        top = pixels[1]-top;

        tmp = haversineX(coordinates, radius, 180.0);
        bottom = Math.abs((MERCATOR_REFERENCE-mercator(tmp[1])) * FACTOR) - pixels[1] + top;

        tmp = haversineX(coordinates, radius, 90.0);
        east = Math.abs((REFERENCE[0]-tmp[0]) * FACTOR) - pixels[0];
        // Eastward offset across the antimeridian wraps; a full 360 degrees is added, converted to
        // km.
        if (east < 0)
            east += 360 * FACTOR;

        average = east*2 + bottom;
        average /= 4.0;

        if (rev)
            return -average;
        else
            return average;
    }

    /**
     * Reverse of adaptRadius: radius is in plane units around pixels, and each edge point is
     * converted back to degrees; its haversine distance from coordinates is then averaged the same
     * way.
     */
    public static double adaptRadiusKm(final double[] coordinates, double[] pixels, double radius)
    {
        double top;
        double bottom;
        double east;
        double average;

        final double[] edgePoint = new double[2];

        top = pixels[1]-radius;
        edgePoint[0] = coordinates[0];
        // Plane y above the centre is turned back into a latitude on the meridian of coordinates.
        edgePoint[1] = GeoToolDouble.inverseMercator(GeoToolDouble.MERCATOR_REFERENCE-top/GeoToolDouble.FACTOR);

        final double tmpTopDistance = GeoToolDouble.haversine(coordinates, edgePoint);

        bottom = pixels[1]+radius;
        edgePoint[0] = coordinates[0];
        edgePoint[1] = GeoToolDouble.inverseMercator(GeoToolDouble.MERCATOR_REFERENCE-bottom/GeoToolDouble.FACTOR);
        // bottom now holds the full north-south distance through coordinates.
        bottom = GeoToolDouble.haversine(coordinates, edgePoint)+tmpTopDistance;

        // Plane x to the right of the centre is turned into a longitude, keeping the latitude of
        // coordinates.
        edgePoint[0] = (pixels[0]+radius)/GeoToolDouble.FACTOR+GeoToolDouble.REFERENCE[0];
        edgePoint[1] = coordinates[1];

        east = GeoToolDouble.haversine(coordinates, edgePoint);

        average = east*2 + bottom;
        average /= 4.0;

        return average;
    }

    /**
     * Pixels per distance times radius; the distance runs along latitude endLon[1] from the
     * longitude of coordinates to that of startLon, and equal longitudes give a zero divisor.
     */
    public static int adaptRadiusPixelHorizontal(float[] coordinates, float[] startLon, float[] endLon, int pixels, double radius)
    {
        double tmpKm = haversine(new float[]{coordinates[0],endLon[1]}, new float[]{startLon[0],endLon[1]});
        tmpKm = pixels*radius/tmpKm;
        return MMath.round(tmpKm);
    }

    public static int adaptRadiusPixelHorizontal(double[] coordinates, double[] startLon, double[] endLon, int pixels, double radius)
    {
        double tmpKm = haversine(new double[]{coordinates[0],endLon[1]}, new double[]{startLon[0],endLon[1]});
        tmpKm = pixels*radius/tmpKm;
        return MMath.round(tmpKm);
    }

    /**
     * Same scaling along the meridian of coordinates, from its latitude to endLat[1].
     */
    public static int adaptRadiusPixelVertical(float[] coordinates, float[] endLat, int pixels, double radius)
    {
        double tmpKm = haversine(new float[]{coordinates[0],coordinates[1]}, new float[]{coordinates[0],endLat[1]});
        tmpKm = pixels*radius/tmpKm;
        return MMath.round(tmpKm);
    }

    public static int adaptRadiusPixelVertical(double[] coordinates, double[] endLat, int pixels, double radius)
    {
        double tmpKm = haversine(new double[]{coordinates[0],coordinates[1]}, new double[]{coordinates[0],endLat[1]});
        tmpKm = pixels*radius/tmpKm;
        return MMath.round(tmpKm);
    }

    /**
     * Latitude is checked against ±85 and longitude against ±180.
     */
    public static boolean isLocationFaulty(double longitude, double latitude)
    {
        // NaN needs its own checks because every comparison with NaN is false, so it would pass
        // the bounds; the bounds are inclusive.
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || Double.isInfinite(latitude) || Double.isInfinite(longitude) || latitude>85 || latitude<-85 || longitude>180 || longitude<-180)
            return true;
        else
            return false;
    }

    /**
     * Cross-track distance from p to the great circle through s and e, in R's unit.
     */
    public static double distanceToGreatCircle(double[] p, double[] s, double[] e)
    {
        double lat1 = Math.toRadians(s[1]);
        double lon1 = Math.toRadians(s[0]);
        double lat2 = Math.toRadians(e[1]);
        double lon2 = Math.toRadians(e[0]);
        double lat3 = Math.toRadians(p[1]);
        double lon3 = Math.toRadians(p[0]);

        double sinlat1 = Math.sin(lat1);
        double coslat1 = Math.cos(lat1);
        double sinlon1 = Math.sin(lon1);
        double coslon1 = Math.cos(lon1);
        double sinlat2 = Math.sin(lat2);
        double coslat2 = Math.cos(lat2);
        double sinlon2 = Math.sin(lon2);
        double coslon2 = Math.cos(lon2);
        double sinlat3 = Math.sin(lat3);
        double coslat3 = Math.cos(lat3);
        double sinlon3 = Math.sin(lon3);
        double coslon3 = Math.cos(lon3);

        // Cosine of the s-e angle, which is the dot product of their unit vectors.
        double x1 = sinlat1*sinlat2+coslat1*coslat2*(coslon1*coslon2+sinlon1*sinlon2);
        // The division needs a nonzero sine of that angle, and that sine nears zero when s and e
        // coincide or are antipodal.
        if (1-x1*x1>=1e-20)
        {
            // The numerator is |s·(e×p)| for the unit vectors; divided by the sine of the s-e
            // angle, it gives the sine of p's angle off the circle's plane.
            x1 = Math.asin(Math.abs(coslat1 * sinlon1 * (coslat3 * sinlat2 * coslon3 - coslat2 * sinlat3 * coslon2) + (coslon1 * coslat1 * (sinlon2*(coslat2*sinlat3) - sinlon3*(sinlat2*coslat3)) + sinlat1 * (coslat2 * coslat3 * coslon2 * sinlon3 - coslat2 * coslat3 * sinlon2 * coslon3)))/Math.sqrt(1-x1*x1));
        }
        else
        {
            /*start and end (nearly) coincide: distance to the start point*/
            x1 = Math.acos(coslat1*coslat3*(coslon1*coslon3+sinlon1*sinlon3)+sinlat1*sinlat3);
        }
        return R*x1;
    }

    /**
     * Initial bearing from p1 to p2 in degrees clockwise from north.
     */
    public static double getBearing(double[] p1, double[] p2)
    {
        double lat1 = Math.toRadians(p1[1]);
        double lat2 = Math.toRadians(p2[1]);

        double dLon = Math.toRadians(p2[0]-p1[0]);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) -
                Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
        double brng = Math.atan2(y, x);

        // atan2 gives -180..180; adding 360 and taking % 360 maps it into [0, 360), so -90 becomes
        // 270.
        return (Math.toDegrees(brng)+360)%360;
    }
}
