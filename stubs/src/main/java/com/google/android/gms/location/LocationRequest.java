/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationRequest).
 * How often fixes are wanted and how accurate: FusedLocationProviderApi turns it into
 * LocationManager requests (the fastest interval as their minimum time between fixes; high
 * accuracy adds the GPS provider). The interval is kept but a LocationManager has no use for it.
 */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval;
	long fastestInterval;
	int priority;

	/**
	 * Negative values are kept here; Play services throws IllegalArgumentException for them.
	 */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
