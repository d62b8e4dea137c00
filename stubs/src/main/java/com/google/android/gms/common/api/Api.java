/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.Api).
 * Names one service a GoogleApiClient is built with (LocationServices.API, Places.GEO_DATA_API).
 * The stand-in client serves everything in-process, so the name is only a label.
 */
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
