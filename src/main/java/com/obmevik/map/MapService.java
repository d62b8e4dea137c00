/*
 * open only builds and opens the connection, leaving reading and disconnecting to its caller.
 * getJson reads the whole body as one UTF-8 string, parses it as a JSON object and disconnects
 * even when reading or parsing throws. The path and query are concatenated as given, so any
 * encoding is the caller's job.
 */
package com.obmevik.map;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The HTTP GET of the map web clients. The system property obmevik.map.host, when set, takes the
 * place of each service's own host.
 */
class MapService {

    static HttpURLConnection open(String host, String pathAndQuery) throws IOException {
        return (HttpURLConnection) new URL(System.getProperty("obmevik.map.host", host) + pathAndQuery).openConnection();
    }

    static JSONObject getJson(String host, String pathAndQuery) throws IOException, JSONException {
        HttpURLConnection conn = open(host, pathAndQuery);
        try (InputStream in = conn.getInputStream()) {
            // The \A delimiter matches only the start of the input, so next() returns the entire
            // stream as a single token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            conn.disconnect();
        }
    }
}
