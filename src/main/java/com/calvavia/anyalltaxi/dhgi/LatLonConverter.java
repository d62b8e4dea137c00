/*
 * Converts degrees to integer thousandths of an arcsecond by multiplying by 3,600,000, adding 0.5
 * and truncating (127.0 gives 457200000), converts them back, and formats degrees with seven
 * decimals.
 */
package com.calvavia.anyalltaxi.dhgi;

import java.util.Locale;

public class LatLonConverter {

	public static int getIntegerX (double x) {
		return (int) ((x * 3600 * 1000) + 0.5);
	}
	
	public static int getIntegerY (double y) {
		return (int) ((y * 3600 * 1000) + 0.5);
	}
	
	public static String getStringX (double x) {
		return String.format(Locale.getDefault(), "%.7f", x);
	}
	
	public static String getStringY (double y) {
		return String.format(Locale.getDefault(), "%.7f", y);
	}
	
	public static double getDoubleX (int x) {
		return (double)x / 3600 / 1000;
	}
	
	public static double getDoubleY (double y) {
		return y / 3600 / 1000;
	}
	
}
