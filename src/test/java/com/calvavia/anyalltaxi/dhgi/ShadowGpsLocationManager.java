/*
 * Replaces only addGpsStatusListener and removeGpsStatusListener on Robolectric's LocationManager
 * shadow with a plain list; every other call keeps ShadowLocationManager's behaviour.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Plays the device's part for an app that targets SDK 22: it keeps GpsStatus listeners, which
 * Robolectric's shadow refuses above SDK 30.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	/**
	 * Kept in call order; adding a listener twice holds it twice, and one remove drops only its
	 * first entry.
	 */
	final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Every add succeeds.
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}
}
