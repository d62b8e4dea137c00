/*
 * Wraps child views in a FrameLayout that reports the start and end of each touch gesture to a
 * listener, then dispatches the event to its children unchanged.
 */
package com.obmevik.map;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public interface OnTouchListener {
        void onTouchDown(MotionEvent ev);
        void onTouchUp(MotionEvent ev);
    }

    public TouchableWrapper(Context context) {
        super(context);
    }

    private OnTouchListener onTouchListener;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only the first pointer going down and the last going up match; moves, cancels and extra
        // pointers pass through unreported.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchListener.onTouchDown(ev);
                break;
            case MotionEvent.ACTION_UP:
                onTouchListener.onTouchUp(ev);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }
}
