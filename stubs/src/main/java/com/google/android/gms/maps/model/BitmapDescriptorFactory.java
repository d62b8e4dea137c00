/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptorFactory).
 * Makes marker image descriptors from a drawable resource or as the default pin in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_ROSE = 330.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, 0);
	}
}
