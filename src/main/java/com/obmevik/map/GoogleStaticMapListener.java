/*
 * Callbacks for a task that ends with a bitmap, an exception or a cancellation.
 */
package com.obmevik.map;

import android.graphics.Bitmap;

public interface GoogleStaticMapListener {

    void onResult(Bitmap bitmap);

    void exceptionOccured(Exception e);

    void cancelled();
}
