/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.MapView).
 * A plain view that can be inflated from a layout and holds a GoogleMap (getMap). It draws
 * no map. A finger drag on it (down, moves, up) moves the map's camera centre by the
 * dragged distance at the current zoom, each move reported to the camera listener.
 * The lifecycle calls have nothing to start or stop here.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();
	private float lastX;
	private float lastY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Lifecycle calls do nothing here; the Play services MapView needs them forwarded to create
	 * and show its map.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	/**
	 * Never null here, unlike Play services.
	 */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			map.drag(event.getX() - lastX, event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}
}
