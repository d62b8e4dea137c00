/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap).
 * The map model behind a MapView, without a renderer: it keeps the camera position and
 * the markers (getMarkers, for tests to read). Every camera move, by moveCamera or by a
 * drag on the MapView, reports the new CameraPosition to the OnCameraChangeListener.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		// A marker is made even with no position set; Play services' addMarker throws
		// IllegalArgumentException then.
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	/** The markers now on the map, oldest first (for tests). */
	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		// Zoom is stored as given; Play services clamps it between the map's minimum and maximum
		// zoom levels.
		setCamera(new CameraPosition(update.target, update.zoom));
	}

	/**
	 * A drag of (dx, dy) pixels pulls the map with the finger, so the centre moves the other
	 * way. Web Mercator: a 256-pixel world at zoom 0, twice as wide per zoom step; north-south
	 * distances shrink by cos(latitude).
	 */
	void drag(float dx, float dy) {
		LatLng target = cameraPosition.target;
		double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, cameraPosition.zoom));
		double latitude = target.latitude + dy * degreesPerPixel * Math.cos(Math.toRadians(target.latitude));
		double longitude = target.longitude - dx * degreesPerPixel;
		setCamera(new CameraPosition(new LatLng(latitude, longitude), cameraPosition.zoom));
	}

	private void setCamera(CameraPosition position) {
		cameraPosition = position;
		if (onCameraChangeListener != null)
			onCameraChangeListener.onCameraChange(position);
	}
}
