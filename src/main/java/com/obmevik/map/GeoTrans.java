/*
 * Projects a geographic point with the series form of the transverse Mercator formulas. convert
 * derives the eccentricities from the flattening F and computes N, T, C and the scaled longitude
 * offset at the point's latitude. It then adds the easting and northing series to the false
 * origin. meridianArc gives the distance from the equator both for the point and for LAT0, and
 * their difference sets the northing.
 */
package com.obmevik.map;

/**
 * Coordinate conversion between map systems. Only WGS84 degrees (GEO) to UTM-K metres (UTMK) is
 * done: GRS80 ellipsoid, transverse Mercator with origin 127.5E 38N, scale 0.9996, false easting
 * 1,000,000 m and false northing 2,000,000 m.
 */
public class GeoTrans {
    public static final int GEO = 0;
    public static final int UTMK = 4;

    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257222101;
    private static final double LAT0 = Math.toRadians(38.0);
    private static final double LON0 = Math.toRadians(127.5);
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 1000000.0;
    private static final double FALSE_NORTHING = 2000000.0;

    public static GeoPoint convert(int srcType, int dstType, GeoPoint in) {
        // Any other pair of type codes throws instead of returning an unconverted point.
        if (srcType != GEO || dstType != UTMK) {
            throw new IllegalArgumentException("Only GEO to UTMK is supported");
        }
        // e2 is the first eccentricity squared and ep2 the second, both derived from F alone.
        double e2 = F * (2 - F);
        double ep2 = e2 / (1 - e2);
        double lat = Math.toRadians(in.getY());
        double lon = Math.toRadians(in.getX());

        double n = A / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double t = Math.tan(lat) * Math.tan(lat);
        double c = ep2 * Math.cos(lat) * Math.cos(lat);
        // a is the longitude offset from the central meridian, scaled by cos(lat); at 127.5E it is
        // 0 and every x term vanishes, leaving exactly the false easting.
        double a = (lon - LON0) * Math.cos(lat);

        double x = FALSE_EASTING + K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120);
        // At 38N on the central meridian the two arcs cancel and all a terms are 0, so y comes out
        // as exactly 2,000,000.
        double y = FALSE_NORTHING + K0 * (meridianArc(lat, e2) - meridianArc(LAT0, e2) + n * Math.tan(lat)
                * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        return new GeoPoint(x, y);
    }

    private static double meridianArc(double lat, double e2) {
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        // This is the series in e2 of the meridian distance from the equator to lat, in metres;
        // lat is in radians.
        return A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
                - (35 * e6 / 3072) * Math.sin(6 * lat));
    }
}
