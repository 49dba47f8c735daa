/*
 * Performs one blocking HTTP GET and returns the body as a string, or null on any failure.
 */
package com.garledex.lam_dew.source.checkUpdate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public static String get(String url) {
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedReader reader = null;
        String result = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            is = connection.getInputStream();
            // InputStreamReader without a charset argument uses the platform default, which is
            // UTF-8 on Android.
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are appended without their line breaks, so a multi-line body comes back joined
            // into one line.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
            // Any exception leaves result null, including the IOException that HttpURLConnection
            // throws for 4xx and 5xx statuses.
            Log.e("UpdateChecker", "http  error: " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
