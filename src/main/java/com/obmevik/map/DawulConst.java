/*
 * Formats the point that is sent as the place lookup's request.
 */
package com.obmevik.map;

import java.util.Locale;

public class DawulConst {

    /**
     * The request body of the Dawul place lookup: the UTM-K point as JSON, e.g. {"x":953893.12,"y":1952037.45}.
     */
    public static String makeJsonString(double y, double x) {
        // The arguments arrive as y then x but are written x first; Locale.US keeps the decimal
        // separator a dot.
        return String.format(Locale.US, "{\"x\":%.2f,\"y\":%.2f}", x, y);
    }
}
