/*
 * Fires a tracking URL in the background. startActionTracking puts the URL into an intent extra,
 * and onHandleIntent later requests it over HTTPS on the IntentService worker thread, reading only
 * the response code.
 */
package com.dralezo.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.HttpURLConnection;

public class TrackingUrlService extends IntentService {

    private static final String TAG = TrackingUrlService.class.getName();

    static final String TRACKING_URL = "com.dralezo.sdk.extra.TRACKING_URL";

    /**
     * Starts {@link TrackingUrlService} service with the provided trackingUrl.
     */
    static void startActionTracking(Context context, String trackingUrl) {
        Intent intent = new Intent(context, TrackingUrlService.class);
        intent.putExtra(TRACKING_URL, trackingUrl);
        context.startService(intent);
    }

    public TrackingUrlService() {
        super("TrackingUrlService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String trackingUrl = intent.getStringExtra(TRACKING_URL);
        // A missing or empty extra means no request is made.
        if(trackingUrl != null && !trackingUrl.isEmpty()) {
            try {
                final HttpURLConnection connection = Utils.openHttpsUrlConnection(trackingUrl);

                // Opening the connection does not contact the server; getResponseCode sends the
                // default GET request and waits for the status.
                final int statusCode = connection.getResponseCode();
                if(EpiSdk.isDebugLoggingEnabled()) {
                    Log.d(TAG, "Result StatusCode: " + statusCode);
                }
            } catch (Exception e) {
                // Any failure, including a malformed URL, is logged as a warning and dropped, with
                // no retry.
                Log.w(TAG, "Error executing tracking request", e);
            }
        }
    }
}
