package com.dralezo.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a push message, as they arrive in the notification's extras.
 */
public class PushMessage {

    static final String EXTRA_TRACKING_URL = "track_url";

    private final Bundle _extras;

    PushMessage(Bundle extras) {
        _extras = extras;
    }

    /**
     * Returns the URL that tracks the opening of this push message.
     *
     * @return the <code>track_url</code> of the push's additional data, or null if it has none
     */
    public String getTrackingUrl() {
        return _extras == null ? null : _extras.getString(EXTRA_TRACKING_URL);
    }

    @Override
    public String toString() {
        final Map<String, Object> extras = new HashMap<>();
        if (_extras != null) {
            for (String key : _extras.keySet()) {
                extras.put(key, _extras.get(key));
            }
        }
        return "PushMessage" + extras;
    }
}
