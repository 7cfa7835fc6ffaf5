/*
 * Drives the SDK's public calls end to end against a local PushApiServer: each test makes EpiSdk
 * calls, runs the IntentServices they started through AndroidHost, then checks the requests and
 * recipients the server recorded and the dirty flag kept in EpiPreferences. setUp builds a fresh
 * server for each test and points the SDK at it, and tearDown stops it. When no recipient id is
 * given, the tests expect the Firebase token to serve as the recipient id.
 */
package com.dralezo.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dralezo.pushapi.PushApiServer;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of the SDK, from the app's calls through the hosts to the back end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EpiSdkTest {

    private static final String AUTH = "auth-token";

    private Context _context;
    private String _packageName;
    private String _token;
    private PushApiServer _backend;

    @Before
    public void setUp() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        _packageName = _context.getPackageName();
        // The server's recipient keys and bm_token values are compared with this token.
        _token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        _backend = new PushApiServer();
        AndroidHost.useBackend(_backend);
    }

    @After
    public void tearDown() {
        _backend.stop();
    }

    @Test
    public void initRegistersTheTokenOnceAndNeedsAnAuthToken() throws Exception {
        // An empty auth token must send nothing.
        EpiSdk.init(_context, "");
        AndroidHost.runStartedServices();
        assertEquals(0, _backend.getRequests().size());

        EpiSdk.init(_context, AUTH);
        AndroidHost.runStartedServices();
        // The exact list shows that init sent one register request and nothing else.
        assertEquals(Collections.singletonList("POST /rest/push/register/v2?authenticationToken=" + AUTH), _backend.getRequests());
        final JSONObject recipient = _backend.getRecipients(_packageName).get(_token);
        assertEquals(_packageName, recipient.getString("packageName"));
        final JSONObject device = recipient.getJSONObject("additionalRecipientData");
        assertEquals("Android", device.getString("platform"));
        assertEquals(TimeZone.getDefault().getID(), device.getString("timezone"));
        assertFalse(new EpiPreferences(_context).isRegistrationDataDirty());

        // A second init with unchanged data keeps the count at 1, since registration is no longer
        // dirty.
        EpiSdk.init(_context, AUTH);
        AndroidHost.runStartedServices();
        assertEquals(1, _backend.getRequests().size());
    }

    @Test
    public void initWithRecipientIdSendsTheTokenAsBmTokenAndReplacesTheOldId() throws Exception {
        // With a recipient id, the server keys the recipient by "user-1" and the Firebase token
        // travels in bm_token.
        EpiSdk.initWithRecipientId(_context, AUTH, "user-1");
        AndroidHost.runStartedServices();
        assertEquals(_token, _backend.getRecipients(_packageName).get("user-1")
            .getJSONObject("additionalRecipientData").getString("bm_token"));

        // Both calls run before any service, and the server ends up holding only user-2 because
        // the register body carries oldRecipientId "user-1", which the server removes.
        EpiSdk.initWithRecipientId(_context, AUTH, "user-2");
        EpiSdk.updateRecipientData(_context, Collections.singletonMap("plan", "gold"));
        AndroidHost.runStartedServices();
        final Map<String, JSONObject> recipients = _backend.getRecipients(_packageName);
        assertEquals(Collections.singleton("user-2"), recipients.keySet());
        assertEquals("user-1", recipients.get("user-2").getString("oldRecipientId"));
        final JSONObject data = recipients.get("user-2").getJSONObject("additionalRecipientData");
        assertEquals(_token, data.getString("bm_token"));
        assertEquals("gold", data.getString("plan"));
    }

    @Test
    public void updateRecipientDataRefusesReservedKeysAndSendsOnlyChanges() throws Exception {
        EpiSdk.init(_context, AUTH);
        AndroidHost.runStartedServices();
        // Each key must throw IllegalArgumentException and leave the stored data empty: '#' is
        // refused in keys, yet a value holding '#' is accepted below.
        for (String key : new String[] {"a#b", "language", "bm_token"}) {
            try {
                EpiSdk.updateRecipientData(_context, Collections.singletonMap(key, "x"));
                fail(key);
            } catch (IllegalArgumentException expected) {
                assertTrue(new EpiPreferences(_context).getAdditionalRecipientData().isEmpty());
            }
        }

        assertTrue(EpiSdk.updateRecipientData(_context, Collections.singletonMap("plan", "gold#1")));
        AndroidHost.runStartedServices();
        assertEquals("gold#1", _backend.getRecipients(_packageName).get(_token)
            .getJSONObject("additionalRecipientData").getString("plan"));

        // Storing the same value again returns false and sends nothing, so the count stays at 2,
        // init plus the first update.
        assertFalse(EpiSdk.updateRecipientData(_context, Collections.singletonMap("plan", "gold#1")));
        AndroidHost.runStartedServices();
        assertEquals(2, _backend.getRequests().size());
    }

    @Test
    public void acceptNotificationsUnregistersAndRegistersAgain() throws Exception {
        EpiSdk.init(_context, AUTH);
        AndroidHost.runStartedServices();

        EpiSdk.acceptNotifications(_context, false);
        AndroidHost.runStartedServices();
        // Index 1 because index 0 is init's register request.
        assertEquals("POST /rest/push/unregister?authenticationToken=" + AUTH, _backend.getRequests().get(1));
        // The server drops every recipient whose recipientId or bm_token equals the token.
        assertTrue(_backend.getRecipients(_packageName).isEmpty());

        EpiSdk.acceptNotifications(_context, true);
        AndroidHost.runStartedServices();
        assertTrue(_backend.getRecipients(_packageName).containsKey(_token));
    }

    @Test
    public void registrationStaysDirtyWhileTheBackendIsUnreachable() throws Exception {
        // With the server stopped, the register request fails and the data stays dirty.
        _backend.stop();
        EpiSdk.init(_context, AUTH);
        AndroidHost.runStartedServices();
        assertTrue(new EpiPreferences(_context).isRegistrationDataDirty());

        // The new server listens on a new port, so useBackend must run again; init then sends
        // because the data is still dirty.
        _backend = new PushApiServer();
        AndroidHost.useBackend(_backend);
        EpiSdk.init(_context, AUTH);
        AndroidHost.runStartedServices();
        assertTrue(_backend.getRecipients(_packageName).containsKey(_token));
        assertFalse(new EpiPreferences(_context).isRegistrationDataDirty());
    }

    @Test
    public void trackOpenGetsTheUrlOverHttps() throws Exception {
        // The http URL still reaches the HTTPS-only server, so the SDK fetches it over https; the
        // empty URL and the message with no extras send nothing, so exactly two GETs arrive.
        EpiSdk.trackOpen(_context, _backend.getUrl("/track?id=1").replace("https://", "http://"));
        EpiSdk.trackOpen(_context, "");
        EpiSdk.trackOpen(_context, new PushMessage(null));
        EpiSdk.trackOpen(_context, new PushMessage(push("/track?id=2")));
        AndroidHost.runStartedServices();
        assertEquals(Arrays.asList("GET /track?id=1", "GET /track?id=2"), _backend.getRequests());
    }

    @Test
    public void receivedPushReachesTheReceiver() {
        EpiSdk.init(_context, AUTH);
        final AppReceiver receiver = AppReceiver.register(_context);

        AndroidHost.deliverPush(push("/track?id=3"));
        assertEquals(1, receiver._received.size());
        assertEquals(_backend.getUrl("/track?id=3"), receiver._received.get(0).getTrackingUrl());

        // An intent with an unrelated action adds to neither list, so the total stays at 1.
        receiver.onReceive(_context, new Intent("other.ACTION"));
        assertEquals(1, receiver._received.size() + receiver._clicked.size());
    }

    @Test
    public void tappedPushReachesTheReceiverAndFinishes() {
        EpiSdk.init(_context, AUTH);
        final AppReceiver receiver = AppReceiver.register(_context);

        // A tap finishes the activity and is reported as a click, never as a receipt.
        assertTrue(AndroidHost.tapPush(push("/track?id=4")).isFinishing());
        assertEquals(_backend.getUrl("/track?id=4"), receiver._clicked.get(0).getTrackingUrl());
        assertEquals(0, receiver._received.size());
    }

    @Test
    public void sdkVersion() {
        assertEquals("6.0", EpiSdk.getSdkVersion());
    }

    /**
     * track_url is the extra that PushMessage reads; the gcm.n.title extra makes RemoteMessage
     * treat the push as a notification.
     */
    private Bundle push(final String trackingPath) {
        final Bundle extras = new Bundle();
        extras.putString("track_url", _backend.getUrl(trackingPath));
        extras.putString("gcm.n.title", "Hello");
        return extras;
    }
}
