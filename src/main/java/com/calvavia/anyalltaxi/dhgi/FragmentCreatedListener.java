/*
 * Declares one callback, onCreated, with no arguments and no result.
 */
package com.calvavia.anyalltaxi.dhgi;

public interface FragmentCreatedListener {
	public void onCreated();
}
