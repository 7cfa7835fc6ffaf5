package com.dralezo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver for notifications. 
 * <p>
 * It can be used through a custom receiver that extends this one.
 * <p>
 * Register your custom receiver in your application's AndroidManifest.xml in the following way:
 * <code><pre>
 * 	&lt;receiver
 *           android:name=".PushNotificationReceiverExtension"
 *           android:exported="false"&gt;
 *          &lt;intent-filter&gt;
 *              &lt;action android:name="<code>your.package.name</code>.NOTIFICATION_CLICKED" /&gt;
 *              &lt;action android:name="<code>your.package.name</code>.NOTIFICATION_RECEIVED" /&gt;
 *          &lt;/intent-filter&gt;
 *      &lt;/receiver&gt;
 * </pre></code>
 * <p>
 * Implement your custom receiver in the following way:
 * <code><pre>
 * public class PushNotificationReceiverExtension extends PushNotificationReceiver {
 *     public void onNotificationClicked(Context context, PushMessage message) {
 *         // log notification extras, call some service, etc.
 *         ...
 *     }
 *
 *     public void onNotificationReceived(Context context, PushMessage message) {
 *         // log notification extras, call some service, etc.
 *         ...
 *     }
 * }
 * </pre></code>
 *
 */
public abstract class PushNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = PushNotificationReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (EpiSdk.isDebugLoggingEnabled()) {
            Log.d(TAG, "Received " + action);
        }

        String packageName = new EpiPreferences(context).getPackageName();

        if ((packageName + ".NOTIFICATION_CLICKED").equals(action)) {
            onNotificationClicked(context, new PushMessage(intent.getExtras()));
        } else if ((packageName + ".NOTIFICATION_RECEIVED").equals(action)) {
            onNotificationReceived(context, new PushMessage(intent.getExtras()));
        } else {
            Log.w(TAG, "Received unknown action: " + action);
        }
    }

    /**
     * Called when a notification is clicked by the user.
     *
     * @param context the context.
     * @param message the message parameters the notification belongs to.
     */
    public void onNotificationClicked(Context context, PushMessage message) {
        Log.i(TAG, "Notification clicked: " + message);
    }

    /**
     * Called when a notification is received.
     *
     * @param context the context.
     * @param message the message parameters the notification belongs to.
     */
    public void onNotificationReceived(Context context, PushMessage message) {
        Log.i(TAG, "Notification received: " + message);
    }

}
