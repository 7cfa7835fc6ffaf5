/*
 * Relays each incoming Firebase push message to the host app as a package-scoped broadcast.
 * onMessageReceived turns the message into an Intent and tags it with the action
 * "<package>.NOTIFICATION_RECEIVED", which PushNotificationReceiver.onReceive matches. The package
 * name comes from EpiPreferences, where EpiSdk.init stores it. notificationToString only builds
 * text for the debug log and plays no part in the broadcast.
 */
package com.dralezo.sdk;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EpiMessagingService extends FirebaseMessagingService {

    private static final String TAG = EpiMessagingService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (EpiSdk.isDebugLoggingEnabled()) {
            Log.d(
                TAG,
                "Message received: notification=" + notificationToString(remoteMessage.getNotification()) +
                    ", data=" + remoteMessage.getData()
            );
        }

        // toIntent carries the message payload as Intent extras, which PushNotificationReceiver
        // later wraps in a PushMessage.
        Intent intent = remoteMessage.toIntent();
        // A fresh EpiPreferences reads the stored package name on every message, so a changed name
        // takes effect without restarting the service.
        String packageName = new EpiPreferences(getApplicationContext()).getPackageName();
        // This action string must match the one PushNotificationReceiver rebuilds from the same
        // stored package name, or the receiver logs it as an unknown action.
        String action = packageName + ".NOTIFICATION_RECEIVED";
        intent.setAction(action);
        // Limits delivery to receivers inside the stored package, so no other app gets the
        // payload.
        intent.setPackage(packageName);

        if (EpiSdk.isDebugLoggingEnabled()) {
            Log.d(TAG, "Sending broadcast to " + action + " with package " + packageName);
        }

        sendBroadcast(intent);
    }

    /**
     * Builds a readable text of the notification for logging and leaves out any field that is
     * null. For example, title "Hi" with every other field null gives
     * "RemoteMessage.Notification[title=Hi]", and a null notification gives "null".
     */
    protected String notificationToString(RemoteMessage.Notification notification) {
        if (notification == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("RemoteMessage.Notification[");

        String title = notification.getTitle();
        if (title != null) {
            sb.append("title=").append(title);
        }

        String body = notification.getBody();
        if (body != null) {
            sb.append(", body=").append(body);
        }

        String clickAction = notification.getClickAction();
        if (clickAction != null) {
            sb.append(", clickAction=").append(clickAction);
        }

        Uri link = notification.getLink();
        if (link != null) {
            sb.append(", link=").append(link);
        }

        String icon = notification.getIcon();
        if (icon != null) {
            sb.append(", icon=").append(icon);
        }

        String sound = notification.getSound();
        if (sound != null) {
            sb.append(", sound=").append(sound);
        }

        String tag = notification.getTag();
        if (tag != null) {
            sb.append(", tag=").append(tag);
        }

        String color = notification.getColor();
        if (color != null) {
            sb.append(", color=").append(color);
        }

        String titleLocalizationKey = notification.getTitleLocalizationKey();
        if (titleLocalizationKey != null) {
            sb.append(", titleLocalizationKey=").append(titleLocalizationKey);
        }

        String bodyLocalizationKey = notification.getBodyLocalizationKey();
        if (bodyLocalizationKey != null) {
            sb.append(", bodyLocalizationKey=").append(bodyLocalizationKey);
        }

        // Localization arguments are listed one entry per index, and null array slots are skipped,
        // so index gaps can appear in the output.
        String[] titleLocalizationArgs = notification.getTitleLocalizationArgs();
        if (titleLocalizationArgs != null) {
            for (int i = 0; i < titleLocalizationArgs.length; i++) {
                if (titleLocalizationArgs[i] != null) {
                    sb.append("titleLocalizationArgs[").append(i).append("]=").append(titleLocalizationArgs[i]);
                }
            }
        }

        String[] bodyLocalizationArgs = notification.getBodyLocalizationArgs();
        if (bodyLocalizationArgs != null) {
            for (int i = 0; i < bodyLocalizationArgs.length; i++) {
                if (bodyLocalizationArgs[i] != null) {
                    sb.append("bodyLocalizationArgs[").append(i).append("]=").append(bodyLocalizationArgs[i]);
                }
            }
        }

        sb.append("]");

        return sb.toString();
    }
}
