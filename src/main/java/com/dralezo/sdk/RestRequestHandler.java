package com.dralezo.sdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

class RestRequestHandler {

    private static final String TAG = RestApiService.class.getName();

    /**
     * @param url url to call and {@code payload} to send
     * @param payload to send to {@code url}
     *
     * @return {@code true} if the request was sent and a response status code was received,
     * {@code false} if an I/O error occurred.
     */
    protected boolean handleRequest(String url, String payload) {
        if(EpiSdk.isDebugLoggingEnabled()) {
            Log.d(TAG, "URL=" + url + ", payload=" + payload);
        }

        try {
            final HttpURLConnection connection = Utils.openHttpsUrlConnection(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Content-type", "application/json");

            // Without an explicit charset, the writer uses the platform default, which is UTF-8 on
            // Android.
            final Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            try {
                writer.write(payload);
                writer.flush();

                // Reading the status code completes the request and waits for the reply. Any code,
                // including an error status, leads to true.
                final int statusCode = connection.getResponseCode();
                if(EpiSdk.isDebugLoggingEnabled()) {
                    Log.d(TAG, "Result StatusCode: " + statusCode);
                }

                return true;
            } finally {
                // Runs even if writing fails. An IOException from close is caught below and yields
                // false.
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error handling request", e);
        }

        return false;
    }
}
