/*
 * Receives a place search's list, its exception, or its cancellation.
 */
package com.obmevik.map;

import java.util.ArrayList;

public interface SearchPlaceListener {

    void onResult(ArrayList<Place> list_place);

    void exceptionOccured(Exception e);

    void cancelled();
}
