/*
 * Stand-in for Firebase's RemoteMessage: a push, built from the Bundle of its extras. The
 * notification's fields are the extras named "gcm.n." and the field's name; all other extras are
 * the push's data.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    static final String NOTIFICATION_PREFIX = "gcm.n.";

    private final Bundle _extras;

    public RemoteMessage(Bundle extras) {
        _extras = extras;
    }

    /**
     * Here every extra not starting with gcm.n. goes into the data, of any type, via
     * String.valueOf; Firebase's getData keeps only String values and leaves out all gcm. and
     * google. keys, from, message_type and collapse_key.
     */
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();
        for (String key : _extras.keySet()) {
            if (!key.startsWith(NOTIFICATION_PREFIX)) {
                data.put(key, String.valueOf(_extras.get(key)));
            }
        }
        return data;
    }

    public Intent toIntent() {
        return new Intent().putExtras(_extras);
    }

    public Notification getNotification() {
        for (String key : _extras.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {

        private String get(String field) {
            return _extras.getString(NOTIFICATION_PREFIX + field);
        }

        public String getTitle() { return get("title"); }
        public String getBody() { return get("body"); }
        public String getClickAction() { return get("click_action"); }
        public String getIcon() { return get("icon"); }
        public String getSound() { return get("sound"); }
        public String getTag() { return get("tag"); }
        public String getColor() { return get("color"); }
        public String getTitleLocalizationKey() { return get("title_loc_key"); }
        public String getBodyLocalizationKey() { return get("body_loc_key"); }
        public String[] getTitleLocalizationArgs() { return _extras.getStringArray(NOTIFICATION_PREFIX + "title_loc_args"); }
        public String[] getBodyLocalizationArgs() { return _extras.getStringArray(NOTIFICATION_PREFIX + "body_loc_args"); }

        public Uri getLink() {
            final String link = get("link");
            return link == null ? null : Uri.parse(link);
        }
    }
}
