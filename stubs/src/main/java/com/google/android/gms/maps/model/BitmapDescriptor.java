/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor).
 * Describes a marker image: a drawable resource, or the default pin in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId; // 0 for the default pin
	final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
