/*
 * Keyword place search on SearchPlaceTask's background thread. The keyword is URL-encoded as
 * UTF-8, at most five results are requested, and each item becomes a Place whose position is its
 * index.
 */
package com.obmevik.map;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Keyword search of places (Naver local search): execute(keyword). The host is the system property
 * obmevik.map.host, or the real service when it is unset.
 */
public class NaverSearchPlace extends SearchPlaceTask {
    private static final String HOST = "https://openapi.naver.com";

    @Override
    protected ArrayList<Place> doInBackground(String... params) {
        try {
            JSONArray items = MapService.getJson(HOST, "/v1/search/local.json?display=5&query="
                    + URLEncoder.encode(params[0], "UTF-8")).getJSONArray("items");

            // mapx and mapy are the longitude and latitude in degrees times 10^7.
            ArrayList<Place> list = new ArrayList<Place>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Latitude comes from mapy and longitude from mapx; for example, mapy 375663000
                // gives 37.5663.
                list.add(new Place(0, i, item.getString("title"), item.getString("roadAddress"), item.getString("address"),
                        item.getLong("mapy") / 1e7, item.getLong("mapx") / 1e7));
            }
            return list;
        } catch (Exception e) {
            // SearchPlaceTask.onPostExecute reports this exception instead of the null list.
            exception = e;
            return null;
        }
    }
}
