/*
 * Runs on a background thread, opens a connection to one URL and yields its HTTP status code, or
 * -1 when the request cannot be made.
 */
package com.garledex.lam_dew.source.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Answers the HTTP status code of a URL, for Utils.checkStatus.
 */
@SuppressLint("StaticFieldLeak")
public class MyCheckConnectionsTask extends AsyncTask<String, Void, Integer> {
    private final Context context;

    public MyCheckConnectionsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... uris) {
        // This is null until openConnection succeeds, so the finally block only disconnects a
        // connection that exists.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            // Only uris[0] is used. getResponseCode itself also gives -1 when the reply is not
            // valid HTTP.
            return connection.getResponseCode();
        } catch (Exception e) {
            // Any failure, including a malformed URL, no network, or no argument at all, becomes
            // -1, so callers must treat -1 as "unreachable".
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
