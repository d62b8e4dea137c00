/*
 * Runs a point-based place search on SearchPlaceTask's background thread. Each entry of the
 * response's places array becomes a Place. SearchPlaceTask then delivers either the list or the
 * stored exception to its listener.
 */
package com.obmevik.map;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The places at a point (Dawul): execute(utmkJson, latitude, longitude), the UTM-K JSON with its
 * quotes already written as %22. Nearest first; an empty list when nothing is near. The host is the
 * system property obmevik.map.host, or the real service when it is unset.
 */
public class DawulSearchPlace extends SearchPlaceTask {
    private static final String HOST = "http://openapi.dawulmap.com";

    @Override
    protected ArrayList<Place> doInBackground(String... params) {
        try {
            // The braces, colons and commas of the JSON are encoded too; its %22 stay as they are.
            JSONArray places = MapService.getJson(HOST, "/api/place/point?point=" + Uri.encode(params[0], "%")
                    + "&lat=" + params[1] + "&lon=" + params[2]).getJSONArray("places");

            ArrayList<Place> list = new ArrayList<Place>();
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                // The type is always 0 here and the position is the array index, so the nearest
                // place has position 0; any missing key throws and lands in the catch below.
                list.add(new Place(0, i, p.getString("name"), p.getString("roadAddress"), p.getString("address"),
                        p.getDouble("lat"), p.getDouble("lon")));
            }
            return list;
        } catch (Exception e) {
            // This is the protected field that SearchPlaceTask.onPostExecute checks, so the null
            // list is reported as an error rather than passed to onResult.
            exception = e;
            return null;
        }
    }
}
