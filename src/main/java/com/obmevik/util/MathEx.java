/*
 * Euclidean distance between two points: (0,0) to (3,4) gives 5.
 */
package com.obmevik.util;

public class MathEx {

    public static double pointToPointDistance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }
}
