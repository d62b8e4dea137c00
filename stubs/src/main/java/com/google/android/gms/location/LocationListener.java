/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationListener).
 * Receives the fixes LocationServices.FusedLocationApi passes on from the device's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
