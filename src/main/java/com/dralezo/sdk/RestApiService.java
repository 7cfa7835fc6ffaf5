/*
 * Sends device push registration and unregistration to a REST endpoint from a background
 * IntentService. Callers use startActionRegister or startActionUnregister, which queue an intent,
 * and onHandleIntent then dispatches by action on the worker thread. Each handler reads the
 * authentication token from EpiPreferences and appends it to a URL prefix. It builds a JSON body
 * and passes both to a RestRequestHandler, which performs the POST. Registration sends recipient
 * ids, the package name and a nested object of device details merged with caller-supplied
 * recipient data, and it clears the registration-dirty flag once the request completes.
 */
package com.dralezo.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous
 * calls to the push REST API in a background thread using
 * the action {@link #ACTION_REGISTER} and the {@link #ACTION_UNREGISTER}.
 */
public final class RestApiService extends IntentService {

    /**
     * RestRequestHandler also logs under this class's name, so its request logs appear under the
     * same tag.
     */
    private static final String TAG = RestApiService.class.getName();

    static final String BASE_URL = "https://push-api.mailer.example/rest/push";

    /**
     * These prefixes are non-final and volatile, so a new prefix assigned from any thread is seen
     * by the worker thread when it builds the next URL. Each prefix ends with the token query
     * parameter, so the handlers only append the token.
     */
    static volatile String c_registerUrlPrefix = BASE_URL + "/register/v2?authenticationToken=";
    static volatile String c_unregisterUrlPrefix = BASE_URL + "/unregister?authenticationToken=";

    static final String ACTION_REGISTER = "com.dralezo.sdk.action.REGISTER";
    static final String ACTION_UNREGISTER = "com.dralezo.sdk.action.UNREGISTER";

    static final String ADDITIONAL_PARAM_LANGUAGE = "language";
    static final String ADDITIONAL_PARAM_PLATFORM = "platform";
    static final String ADDITIONAL_PARAM_OS_VERSION = "osVersion";
    static final String ADDITIONAL_PARAM_OS_SDK = "osSdk";
    static final String ADDITIONAL_PARAM_APP_VERSION = "appVersion";
    static final String ADDITIONAL_PARAM_APP_SDK = "appSdk";
    static final String ADDITIONAL_PARAM_MANUFACTURER = "manufacturer";
    static final String ADDITIONAL_PARAM_MODEL = "model";
    static final String ADDITIONAL_PARAM_BRAND = "brand";
    static final String ADDITIONAL_PARAM_PRODUCT = "product";
    static final String ADDITIONAL_PARAM_TIMEZONE = "timezone";

    /**
     * These are the keys the register payload fills with device details itself, plus bm_token,
     * which is listed here without being written by this class.
     */
    private static final List<String> ADDITIONAL_DATA_STATIC_PARAMS  = Arrays.asList(
            ADDITIONAL_PARAM_LANGUAGE, ADDITIONAL_PARAM_PLATFORM,
            ADDITIONAL_PARAM_OS_VERSION, ADDITIONAL_PARAM_OS_SDK,
            ADDITIONAL_PARAM_APP_VERSION, ADDITIONAL_PARAM_APP_SDK,
            ADDITIONAL_PARAM_MANUFACTURER, ADDITIONAL_PARAM_MODEL,
            ADDITIONAL_PARAM_BRAND, ADDITIONAL_PARAM_PRODUCT, ADDITIONAL_PARAM_TIMEZONE,
            "bm_token"
    );

    /**
     * Returns false for any name in the list above, so callers can refuse keys that would collide
     * with device fields. For example, timezone gives false and customerSegment gives true. The
     * check is case-sensitive because List.contains uses String.equals.
     */
    static boolean isValidRecipientDataParameterName(String parameterName) {
        return !ADDITIONAL_DATA_STATIC_PARAMS.contains(parameterName);
    }

    /**
     * Starts {@link RestApiService} service with an action to call the push REST API
     * for registering the current device to be notified via Push Notifications.
     */
    static void startActionRegister(Context context) {
        // startService only queues the intent; the request itself runs later in onHandleIntent on
        // the worker thread.
        Intent intent = new Intent(context, RestApiService.class);
        intent.setAction(ACTION_REGISTER);
        context.startService(intent);
    }

    /**
     * Starts {@link RestApiService} service with an action to call the push REST API
     * for unregistering the current device from being notified via Push Notifications.
     */
    static void startActionUnregister(Context context) {
        Intent intent = new Intent(context, RestApiService.class);
        intent.setAction(ACTION_UNREGISTER);
        context.startService(intent);
    }

    /**
     * Android creates services through this no-argument constructor, and the string becomes the
     * worker thread's name.
     */
    public RestApiService() {
        super("RestApiService");
    }

    /**
     * IntentService handles queued intents one at a time on a single worker thread, so a register
     * and an unregister started back to back are sent in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        switch(action) {
            case ACTION_REGISTER: {
                handleActionRegister();
                break;
            }
            case ACTION_UNREGISTER: {
                handleActionUnregister();
                break;
            }
            // Any other action is only logged, and nothing is sent.
            default: {
                Log.e(TAG, "Received unknown intent action: " + action);
            }
        }
    }

    /**
     * The network step is kept in this field so setRestRequestHandler can swap it without changing
     * how URLs and payloads are built.
     */
    private RestRequestHandler _restRequestHandler = new RestRequestHandler();

    void setRestRequestHandler(RestRequestHandler restRequestHandler) {
        _restRequestHandler = restRequestHandler;
    }

    /**
     * Handles the register action on the service's background thread.
     */
    private void handleActionRegister() {
        final EpiPreferences dralezoPreferences = getDralezoPreferences();
        final String authToken = dralezoPreferences.getAuthenticationToken();

        // With a stored token abc, the URL is the register prefix followed directly by abc.
        final String url = c_registerUrlPrefix + authToken;

        final String requestPayload;
        try {
            // A JSON encoding error ends the action before any request is made, and the dirty flag
            // stays as it was.
            requestPayload = getJsonParametersRegister().toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error encoding JSON parameters", e);
            return;
        }

        // handleRequest returns true once any HTTP status code comes back, error statuses
        // included, and false on an I/O error. The registration is marked clean only on true, so a
        // send that fails with an I/O error leaves it dirty for a later attempt.
        final boolean success = _restRequestHandler.handleRequest(url, requestPayload);
        if(success) {
            dralezoPreferences.setRegistrationDataDirty(false);
        }
    }

    /**
     * Handles the unregister action on the service's background thread.
     */
    private void handleActionUnregister() {
        final EpiPreferences dralezoPreferences = getDralezoPreferences();
        final String authToken = dralezoPreferences.getAuthenticationToken();

        final String url = c_unregisterUrlPrefix + authToken;

        final String requestPayload;
        try {
            requestPayload = getJsonParametersUnregister().toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error encoding JSON parameters", e);
            return;
        }

        // The result is not checked here, because unregistration has no flag to clear.
        _restRequestHandler.handleRequest(url, requestPayload);
    }

    private JSONObject getJsonParametersRegister() throws JSONException {
        final EpiPreferences dralezoPreferences = getDralezoPreferences();

        final JSONObject params = new JSONObject();
        // The resulting body has the shape {oldRecipientId, recipientId, packageName,
        // additionalRecipientData: {...}}.
        params.put("oldRecipientId", dralezoPreferences.getOldRecipientIdValue());
        params.put("recipientId", dralezoPreferences.getRecipientIdValue());
        params.put("packageName", dralezoPreferences.getPackageName());

        final JSONObject additionalData = new JSONObject();
        additionalData.put(ADDITIONAL_PARAM_LANGUAGE, Locale.getDefault().getLanguage());
        additionalData.put(ADDITIONAL_PARAM_PLATFORM, "Android");
        additionalData.put(ADDITIONAL_PARAM_OS_VERSION, Build.VERSION.RELEASE);
        additionalData.put(ADDITIONAL_PARAM_OS_SDK, Build.VERSION.SDK_INT);
        additionalData.put(ADDITIONAL_PARAM_APP_VERSION, getAppVersion());
        additionalData.put(ADDITIONAL_PARAM_APP_SDK, EpiSdk.getSdkVersion());
        additionalData.put(ADDITIONAL_PARAM_MANUFACTURER, Build.MANUFACTURER);
        additionalData.put(ADDITIONAL_PARAM_MODEL, Build.MODEL);
        additionalData.put(ADDITIONAL_PARAM_BRAND, Build.BRAND);
        additionalData.put(ADDITIONAL_PARAM_PRODUCT, Build.PRODUCT);
        additionalData.put(ADDITIONAL_PARAM_TIMEZONE, TimeZone.getDefault().getID());

        // Caller-supplied entries are copied after the device fields, and JSONObject.put replaces
        // an existing key. So an entry language=fr would overwrite the locale's value, such as en.
        // isValidRecipientDataParameterName lets callers keep such names out.
        final Map<String, String> additionalParams = dralezoPreferences.getAdditionalRecipientData();
        for(Map.Entry<String, String> additionalParam: additionalParams.entrySet()) {
            additionalData.put(additionalParam.getKey(), additionalParam.getValue());
        }

        params.put("additionalRecipientData", additionalData);

        return params;
    }

    /**
     * The unregister body identifies the device by its registration token and package name only,
     * with no device details.
     */
    private JSONObject getJsonParametersUnregister() throws JSONException {
        final EpiPreferences dralezoPreferences = getDralezoPreferences();

        final JSONObject params = new JSONObject();
        params.put("registrationToken", dralezoPreferences.getRegistrationToken());
        params.put("packageName", dralezoPreferences.getPackageName());

        return params;
    }

    /**
     * Reads versionName from this app's own package. If the lookup throws NameNotFoundException,
     * the empty string is sent as appVersion instead.
     */
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return "";
    }

    /**
     * Each call builds a new EpiPreferences over the application context, so a handler and its
     * payload builder each hold their own instance.
     */
    private EpiPreferences getDralezoPreferences() {
        return new EpiPreferences(getApplicationContext());
    }
}
