/*
 * Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderApi).
 * There is no fused provider here: this hands on to the device's own LocationManager, reached
 * through the client's context. getLastLocation gives its last known GPS fix, else its last
 * network fix; requestLocationUpdates registers with the network provider (and the GPS provider
 * for PRIORITY_HIGH_ACCURACY) and passes each fix to the listener on the main thread;
 * removeLocationUpdates stops that.
 */
package com.google.android.gms.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Served whether or not the client is connected; the library throws IllegalStateException for
	 * a client not yet connected.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return location;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		LocationManager manager = locationManager(client);
		android.location.LocationListener forwarder = listener::onLocationChanged;
		forwarders.put(listener, forwarder);
		if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0, forwarder, Looper.getMainLooper());
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.fastestInterval, 0, forwarder, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null)
			locationManager(client).removeUpdates(forwarder);
	}
}
