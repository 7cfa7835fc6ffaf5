/*
 * Shared helpers: a null-safe string comparison and a factory for connections that rewrite http
 * URLs to https and apply 30-second connect and read timeouts.
 */
package com.dralezo.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Utils {

    private static final String TAG = Utils.class.getName();

    /**
     * 30 seconds converts to 30000 milliseconds.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT_IN_MILLIS =
            (int) TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    private static final Pattern HTTP = Pattern.compile("^http://", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Returns true when both are null or are equal by String.equals; a null s1 with a non-null s2
     * gives false.
     */
    static boolean equals(String s1, String s2) {
        return s1 == s2 || s1 != null && s1.equals(s2);
    }

    static HttpURLConnection openHttpsUrlConnection(String url) throws IOException {
        final String httpsUrl = replaceHttpWithHttps(url);

        if(EpiSdk.isDebugLoggingEnabled()) {
            Log.d(TAG, "URL: " + httpsUrl);
        }

        final HttpURLConnection connection = (HttpURLConnection)new URL(httpsUrl).openConnection();
        connection.setConnectTimeout(DEFAULT_NETWORK_TIMEOUT_IN_MILLIS);
        connection.setReadTimeout(DEFAULT_NETWORK_TIMEOUT_IN_MILLIS);

        return connection;
    }

    static String replaceHttpWithHttps(String url) {
        final Matcher httpMatcher = HTTP.matcher(url);
        return httpMatcher.replaceFirst("https://");
    }
}
