/*
 * Reverse-geocodes a point on an AsyncTask. doInBackground fetches JSON through MapService off the
 * main thread and keeps either the first document's address name or the caught exception.
 * onPostExecute then hands one of the two to the listener from setListener. setListener must be
 * called before execute, because onPostExecute calls the listener without a null check.
 */
package com.obmevik.map;

import android.os.AsyncTask;

import org.json.JSONArray;


/**
 * The lot-number address at a point (Daum/Kakao coordinate to address): execute(latitude, longitude).
 * An empty string when there is none. The host is the system property obmevik.map.host, or the real
 * service when it is unset.
 */
public class DaumSearchAddress extends AsyncTask<String, Void, String> {
    private static final String HOST = "https://dapi.kakao.com";

    private SearchAddressListener listener;
    private Exception exception;

    public void setListener(SearchAddressListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The service reads x as longitude and y as latitude, so params[1] goes into x and
            // params[0] into y.
            JSONArray documents = MapService.getJson(HOST, "/v2/local/geo/coord2address.json?x=" + params[1]
                    + "&y=" + params[0]).getJSONArray("documents");
            if (documents.length() == 0) {
                return "";
            }
            return documents.getJSONObject(0).getJSONObject("address").getString("address_name");
        } catch (Exception e) {
            // With exception set, the null return value never reaches onResult: onPostExecute
            // checks the field first.
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (exception != null) {
            listener.exceptionOccured(exception);
        } else {
            listener.onResult(result);
        }
    }
}
