package com.dralezo.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dralezo.pushapi.PushApiServer;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts' part that Robolectric leaves out, for the tests and the example: Android runs the
 * services that the SDK started and the activity of a tapped push, Firebase Cloud Messaging hands
 * over a push, and the SDK's settings point it at the push REST back end stand-in.
 */
final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Points the SDK at the back end stand-in and trusts its certificate.
     */
    static void useBackend(final PushApiServer backend) {
        RestApiService.c_registerUrlPrefix = backend.getUrl("/rest/push/register/v2?authenticationToken=");
        RestApiService.c_unregisterUrlPrefix = backend.getUrl("/rest/push/unregister?authenticationToken=");
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.getClientSocketFactory());
    }

    /**
     * Builds each IntentService that was started, in order, and hands it its intent.
     */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final Class<? extends IntentService> serviceClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
        }
    }

    /**
     * Hands a push with the given extras to the SDK's messaging service, and delivers its broadcast.
     */
    static void deliverPush(final Bundle extras) {
        Robolectric.buildService(EpiMessagingService.class).create().get().onMessageReceived(new RemoteMessage(extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity of a tapped push with the push's extras, and delivers its broadcast.
     */
    static PushNotificationClickedActivity tapPush(final Bundle extras) {
        final PushNotificationClickedActivity activity = Robolectric
            .buildActivity(PushNotificationClickedActivity.class, new Intent().putExtras(extras)).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
