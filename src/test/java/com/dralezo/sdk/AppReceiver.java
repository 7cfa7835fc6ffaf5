/*
 * Registers a receiver for this package's NOTIFICATION_RECEIVED and NOTIFICATION_CLICKED
 * broadcasts and records each PushMessage it is handed, in arrival order, so a test can check what
 * reached the app. register must run before a push is delivered or tapped, or that broadcast finds
 * no receiver.
 */
package com.dralezo.sdk;

import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's receiver of the SDK's broadcasts, as the tests and the example register it: it keeps
 * the messages that it gets.
 */
class AppReceiver extends PushNotificationReceiver {

    final List<PushMessage> _received = new ArrayList<>();
    final List<PushMessage> _clicked = new ArrayList<>();

    static AppReceiver register(final Context context) {
        final AppReceiver receiver = new AppReceiver();
        final IntentFilter filter = new IntentFilter(context.getPackageName() + ".NOTIFICATION_RECEIVED");
        filter.addAction(context.getPackageName() + ".NOTIFICATION_CLICKED");
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within the app.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    @Override
    public void onNotificationReceived(final Context context, final PushMessage message) {
        super.onNotificationReceived(context, message);
        _received.add(message);
    }

    @Override
    public void onNotificationClicked(final Context context, final PushMessage message) {
        super.onNotificationClicked(context, message);
        _clicked.add(message);
    }
}
