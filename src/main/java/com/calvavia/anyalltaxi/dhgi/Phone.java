/*
 * Pairs a name with a phone number string, both public fields.
 */
package com.calvavia.anyalltaxi.dhgi;

public class Phone {
	public String name;
	public String number;
	
	public Phone (String name, String number) {
		this.name = name;
		this.number = number;
	}
}
