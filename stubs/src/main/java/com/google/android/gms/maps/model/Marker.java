/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker).
 * A marker on a GoogleMap: it sits in the map's marker list (GoogleMap.getMarkers) until
 * remove() takes it out. getPosition and getTitle let a test see what it shows.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final List<Marker> mapMarkers;

	/** Made by GoogleMap.addMarker, which adds it to mapMarkers. */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		// The options' icon is dropped here; a Play services marker shows it.
		this.position = options.position;
		this.title = options.title;
		this.mapMarkers = mapMarkers;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		mapMarkers.remove(this);
	}
}
