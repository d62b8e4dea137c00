/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.MapsInitializer).
 * The real one loads the Play services map code; the stand-in map lives in this app, so
 * there is nothing to load.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
