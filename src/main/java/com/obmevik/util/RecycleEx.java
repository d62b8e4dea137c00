/*
 * Walks the view tree depth first. It detaches each view's background and clears ImageView
 * drawables before descending into a ViewGroup's children.
 */
package com.obmevik.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of the drawables of a view tree so their bitmaps can be collected. Bitmaps are not
 * recycled here: drawables from resources share theirs with other views.
 */
public class RecycleEx {

    public static void recursiveRecycle(View root) {
        // A null root, or a null child slot, ends that branch quietly.
        if (root == null) {
            return;
        }
        if (root.getBackground() != null) {
            // Clearing the callback stops the drawable from holding a reference back to this view.
            root.getBackground().setCallback(null);
            root.setBackground(null);
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
        }
    }
}
