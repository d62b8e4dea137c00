/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings).
 * Keeps the map's UI switches; the stand-in MapView draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
