/*
 * Subclasses store any caught exception in the protected field and return null. onPostExecute,
 * running on the main thread, then reports that exception instead of the list. setListener must
 * come before execute.
 */
package com.obmevik.map;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Hands a place search's result, error or cancellation to its SearchPlaceListener; NaverSearchPlace
 * and DawulSearchPlace differ only in the request they make in doInBackground.
 */
public abstract class SearchPlaceTask extends AsyncTask<String, Void, ArrayList<Place>> {
    private SearchPlaceListener listener;
    protected Exception exception;

    public void setListener(SearchPlaceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ArrayList<Place> result) {
        if (exception != null) {
            listener.exceptionOccured(exception);
        } else {
            listener.onResult(result);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute when the task is cancelled, so only one of the
     * three listener methods runs for a task.
     */
    @Override
    protected void onCancelled() {
        listener.cancelled();
    }
}
