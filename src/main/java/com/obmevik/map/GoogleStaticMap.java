/*
 * Downloads and decodes a map image on an AsyncTask. doInBackground builds the query, opens it
 * through MapService and decodes the body with BitmapFactory. onPostExecute or onCancelled then
 * reports to the listener, which must be set before execute.
 */
package com.obmevik.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * A map image (Google Static Maps) with a marker at its centre:
 * execute(latitude, longitude, zoom, width, height, markerColour). The host is the system property
 * obmevik.map.host, or the real service when it is unset.
 */
public class GoogleStaticMap extends AsyncTask<String, Void, Bitmap> {
    private static final String HOST = "https://maps.googleapis.com";

    private GoogleStaticMapListener listener;
    private Exception exception;

    public void setListener(GoogleStaticMapListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // The same "latitude,longitude" text centres the map and places the marker.
            String center = params[0] + "," + params[1];
            // Only the marker value is URL-encoded, because of its colon, pipe and comma: colour
            // red at 37.5,127.0 becomes color%3Ared%7C37.5%2C127.0.
            HttpURLConnection conn = MapService.open(HOST, "/maps/api/staticmap?center=" + center
                    + "&zoom=" + params[2] + "&size=" + params[3] + "x" + params[4]
                    + "&markers=" + URLEncoder.encode("color:" + params[5] + "|" + center, "UTF-8"));
            // decodeStream gives null for a body it cannot decode; with no exception set, that
            // null is passed to onResult.
            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (exception != null) {
            listener.exceptionOccured(exception);
        } else {
            listener.onResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.cancelled();
    }
}
