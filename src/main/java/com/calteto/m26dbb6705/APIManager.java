/*
 * Fetches a JSON document from the station's API. The configured base address plus a resource name
 * is requested over HTTP, and the whole body is parsed as one JSON object.
 */
package com.calteto.m26dbb6705;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads the station's JSON over HTTP from the API address in the settings. Called off the main
 * thread.
 */
public class APIManager
{
    /**
     * Returns the JSON object named name ("NowPlaying", "History"), or null on any failure.
     */
    public static JSONObject getDataFromServer(String name)
    {
        try {
            // The name is appended directly to the configured address, with no separator added in
            // between.
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // Lines are joined without their line breaks, which the JSON parser does not need.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            // A 404 makes getInputStream throw, and a body that is not a JSON object throws here;
            // both end in the null return.
            return new JSONObject(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
