/*
 * Holds one car's id and coordinates as public mutable fields, set once by the constructor.
 */
package com.calvavia.anyalltaxi.dhgi;

/**
 * A taxi near the customer, from the code-27 packet: x and y in degrees times 3,600,000.
 */
public class CalvaviaCar {
	public int id;
	public int x;
	public int y;

	public CalvaviaCar(int id, int x, int y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
