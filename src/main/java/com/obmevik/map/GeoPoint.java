/*
 * An immutable pair of doubles that serves as both the input and the output of GeoTrans.convert;
 * the constructor takes x before y.
 */
package com.obmevik.map;

/**
 * A point on the map: x is the longitude (or easting), y the latitude (or northing).
 */
public class GeoPoint {
    private double x;
    private double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
