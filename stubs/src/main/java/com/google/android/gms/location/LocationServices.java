/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationServices).
 * API names the location service for GoogleApiClient.Builder.addApi; FusedLocationApi hands
 * location requests on to the device's LocationManager (see FusedLocationProviderApi).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
