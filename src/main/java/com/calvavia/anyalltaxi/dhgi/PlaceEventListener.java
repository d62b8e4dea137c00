/*
 * Callbacks for events on a list of places, some passing the Place and others only its position.
 */
package com.calvavia.anyalltaxi.dhgi;

import com.obmevik.map.Place;

public interface PlaceEventListener {
	void onSelectedPlace (Place p);
	void onDeletedPlace (int position);
	void onSelectPlace (int position);
	void onSelectedStaticMap (Place p);
}
