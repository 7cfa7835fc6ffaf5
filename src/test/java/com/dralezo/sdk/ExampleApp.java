/*
 * Walks one app session through every public EpiSdk call, in order, against a local PushApiServer.
 * After each call it prints only the requests the server got since the previous print, plus the
 * recipients it holds for the package. The receiver is registered before init so it sees the push
 * that is delivered and then tapped, and that clicked PushMessage is passed on to trackOpen. The
 * server is stopped in finally, even when a step throws.
 */
package com.dralezo.sdk;

import android.content.Context;
import android.os.Bundle;

import com.dralezo.pushapi.PushApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app using the SDK, every job once, on the hosts' stand-ins: run it with
 * <code>mvn -B test -Dtest=ExampleApp</code>. After each step it prints what the back end got and holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private PushApiServer _backend;
    /**
     * The number of requests already printed, so step prints only the new tail of the list.
     */
    private int _requestsShown;

    @Test
    public void run() throws Exception {
        _backend = new PushApiServer();
        try {
            AndroidHost.useBackend(_backend);
            final Context context = RuntimeEnvironment.getApplication();
            final AppReceiver receiver = AppReceiver.register(context);

            EpiSdk.init(context, "example-auth-token");
            step("EpiSdk.init");

            final Map<String, String> recipientData = new HashMap<>();
            recipientData.put("favouriteTeam", "blue");
            final boolean changed = EpiSdk.updateRecipientData(context, recipientData);
            step("EpiSdk.updateRecipientData returned " + changed);

            EpiSdk.initWithRecipientId(context, "example-auth-token", "customer-42");
            step("EpiSdk.initWithRecipientId customer-42");

            EpiSdk.acceptNotifications(context, false);
            step("EpiSdk.acceptNotifications(false)");

            EpiSdk.acceptNotifications(context, true);
            step("EpiSdk.acceptNotifications(true)");

            final Bundle push = new Bundle();
            push.putString("gcm.n.title", "Kick-off in 10 minutes");
            // An http URL is given here, and trackOpen still reaches the HTTPS server, as
            // EpiSdkTest checks.
            push.putString("track_url", _backend.getUrl("/track?push=1").replace("https://", "http://"));
            AndroidHost.deliverPush(push);
            System.out.println("A push arrives; the receiver got " + receiver._received);

            final boolean finished = AndroidHost.tapPush(push).isFinishing();
            System.out.println("The push is tapped; the receiver got " + receiver._clicked + ", activity finished: " + finished);

            // get(0) throws if the tap produced no click broadcast.
            EpiSdk.trackOpen(context, receiver._clicked.get(0));
            step("EpiSdk.trackOpen of that push");

            System.out.println("EpiSdk.getSdkVersion: " + EpiSdk.getSdkVersion());
        } finally {
            _backend.stop();
        }
    }

    /**
     * Pending services run first so that the printed requests include those of the call just made.
     */
    private void step(final String what) throws ClassNotFoundException {
        AndroidHost.runStartedServices();
        final List<String> requests = _backend.getRequests();
        System.out.println(what + "; the back end got " + requests.subList(_requestsShown, requests.size())
            + " and holds " + _backend.getRecipients(RuntimeEnvironment.getApplication().getPackageName()));
        _requestsShown = requests.size();
    }
}
