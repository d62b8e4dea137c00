package com.obmevik.map;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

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
            String url = System.getProperty("obmevik.map.host", HOST) + "/v2/local/geo/coord2address.json?x=" + params[1]
                    + "&y=" + params[0];
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            JSONArray documents = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("documents");
            conn.disconnect();

            if (documents.length() == 0) {
                return "";
            }
            return documents.getJSONObject(0).getJSONObject("address").getString("address_name");
        } catch (Exception e) {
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
