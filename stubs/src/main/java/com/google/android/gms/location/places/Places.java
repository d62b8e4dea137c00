/*
 * Stand-in for Google Play services (com.google.android.gms.location.places.Places).
 * Only the api name the client is built with; the app makes no Places queries through it.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
	public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

	private Places() {
	}
}
