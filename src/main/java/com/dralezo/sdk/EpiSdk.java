package com.dralezo.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Map;

/**
 * This class provides the global API of the Dralezo Push SDK.
 *
 */
public final class EpiSdk {

    private static final String VERSION = "6.0";
    private static final String TAG = EpiSdk.class.getName();

    /**
     * This method initializes the Dralezo SDK.<br/>
     * It needs the authentication token that is sent to the Dralezo backend on registration.<br/>
     * <br/>
     * The method needs to be called each time the application is started, e.g. in the Application or
     * in the main Activity's onCreate().
     *
     * @param applicationContext the applications (!) context
     * @param authenticationToken the authentication token that has been provided by the Dralezo backend
     */
    public static void init(final Context applicationContext, final String authenticationToken) {
        EpiPreferences epiPreferences = getDralezoPreferences(applicationContext);

        epiPreferences.setRecipientIdentifierType(EpiPreferences.RecipientIdentifierType.TOKEN);
        epiPreferences.setBaseInformation(applicationContext.getPackageName(), authenticationToken);

        startFirebaseRegistration(applicationContext);
    }

    /**
     * Works similar to {@link EpiSdk#init(Context, String)} but allows configuring a custom recipient id value.
     * It is the responsibility of the user to ensure that recipient id values are unique in his system. Recipients
     * with the same id value would be treated as the same recipient and would receive push notifications as one.
     * Therefore it is discouraged to use this method unless you know what you are doing.
     *
     * @param applicationContext the applications (!) context
     * @param authenticationToken the authentication token that has been provided by the Dralezo backend
     * @param newRecipientIdValue any string data you want to use as recipient id value
     */
    public static void initWithRecipientId(final Context applicationContext, final String authenticationToken, final String newRecipientIdValue) {
        EpiPreferences epiPreferences = getDralezoPreferences(applicationContext);

        epiPreferences.setRecipientIdentifierType(EpiPreferences.RecipientIdentifierType.RECIPIENT_ID);
        epiPreferences.setRecipientIdValueAndUpdateOldIfNecessary(newRecipientIdValue);
        epiPreferences.setBaseInformation(applicationContext.getPackageName(), authenticationToken);

        startFirebaseRegistration(applicationContext);
    }

    /**
     * Updates the recipient data that can be used for additional targeting filters.<br/>
     * The data set is managed per device/recipient/app. Therefore the complete set of key-/value-pairs needs to
     * be transferred in the single call. Only this set of data is available for targeting filters.<br/>
     * <br/>
     * The data is only transferred back to the backend if the registration data is marked as changed.
     * If no data has been changed there is no network transfer.<br/>
     * This method can be called any time, e.g. in the Application's onCreate() when the application starts up,
     * or just when needed.<br/>
     * <br/>
     * All keys must <em>not</em> contain '#' as it is reserved as internal separator character.<br/>
     * Several keys must not be used as parameter names as these are reserved by the Dralezo SDK.
     *
     * @param applicationContext the applications (!) context
     * @param recipientData the data as key-/value-pairs that can be used for additional targeting filters
     * @return true, if the additional data has been changed and stored, false, if it is unchanged
     * @throws IllegalArgumentException if any of the parameter names in the given parameters is a forbidden ones
     * @throws NullPointerException if either the context is null, the recipientData is null or a given key is null
     */
    public static boolean updateRecipientData(final Context applicationContext, final Map<String, String> recipientData) {
        for (Map.Entry<String, String> recipientDataParameter : recipientData.entrySet()) {
            // reject invalid or reserved keys before anything is stored
            preventCollision(recipientDataParameter.getKey());
        }

        EpiPreferences epiPreferences = getDralezoPreferences(applicationContext);
        boolean didUpdateData = epiPreferences.setAdditionalRecipientData(recipientData);

        if (epiPreferences.isRegistrationDataDirty()) {
            startFirebaseRegistration(applicationContext);
        }

        return didUpdateData;
    }

    /**
     * This method can be called in cases when no PushNotificationClickedActivity will be called e.g. when
     * it's following a custom <code>clickaction</code>.<br/>
     * In this case, the <code>track_url</code> needs to be taken out of the push's additional data and passed
     * to this method.
     *
     * @param applicationContext the applications (!) context
     * @param trackActionUrl the URL to send the tracking notification to.
     */
    public static void trackOpen(final Context applicationContext, final String trackActionUrl) {
        TrackingUrlService.startActionTracking(applicationContext, trackActionUrl);
    }

    /**
     * Forwards to {@link #trackOpen(Context, String)} with the given message's tracking url.
     *
     * @param applicationContext the applications (!) context.
     * @param pushMessage the push message which track url should be called.
     * @throws NullPointerException if the pushMessage is null
     */
    @SuppressWarnings("WeakerAccess")
    public static void trackOpen(final Context applicationContext, final PushMessage pushMessage) {
        trackOpen(applicationContext, pushMessage.getTrackingUrl());
    }

    /**
     * Returns the version of the SDK.
     *
     * @return the version of the SDK as string
     */
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * Registers if the app accept Notifications.
     * If the value changes, the app is registered again or unregistered.
     *
     * @param applicationContext the applications (!) context.
     * @param acceptNotifications boolean value wether the app should accept notifications or not.
     * @throws NullPointerException if applicationContext is null
     */
    public static void acceptNotifications(final Context applicationContext, final boolean acceptNotifications) {
        EpiPreferences epiPreferences = getDralezoPreferences(applicationContext);

        if (epiPreferences.isAcceptNotifications() != acceptNotifications) {
            if (acceptNotifications) {
                epiPreferences.setAcceptNotifications(true);
                epiPreferences.setRegistrationDataDirty(true);
                startFirebaseRegistration(applicationContext);
            }
            else {
                epiPreferences.setAcceptNotifications(false);
                RestApiService.startActionUnregister(applicationContext);
            }
        }
    }

    static void onRegistrationTokenReceived(final Context applicationContext, final String registrationToken) {
        EpiPreferences epiPreferences = getDralezoPreferences(applicationContext);

        epiPreferences.setRegistrationToken(registrationToken);

        if (epiPreferences.isRegistrationDataDirty()) {
            String authenticationToken = epiPreferences.getAuthenticationToken();

            if (authenticationToken == null || authenticationToken.isEmpty()) {
                Log.w(TAG, "Cannot complete registration without authentication token.");
            } else {
                RestApiService.startActionRegister(applicationContext);
            }
        } else if (isDebugLoggingEnabled()) {
            Log.d(TAG, "Token unchanged, not registering again.");
        }
    }

    static boolean isDebugLoggingEnabled() {
        return false;
    }

    private static void startFirebaseRegistration(final Context applicationContext) {
        EpiPreferences epiPreferences = getDralezoPreferences(applicationContext);
        if (epiPreferences.isAcceptNotifications()) {
            startGetToken(applicationContext);
        }
    }

    private static void startGetToken(final Context applicationContext) {
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w(
                            TAG,
                            "getInstanceId failed",
                            task.getException()
                        );
                        return;
                    }

                    // get new Instance ID token
                    final String registrationToken = task.getResult().getToken();

                    if (isDebugLoggingEnabled()) {
                        Log.d(
                            TAG,
                            "Token received: " + registrationToken
                        );
                    }

                    onRegistrationTokenReceived(applicationContext, registrationToken);
                }
            });
    }

    private static EpiPreferences getDralezoPreferences(final Context applicationContext) {
        return new EpiPreferences(applicationContext);
    }

    private static void preventCollision(String parameterName) throws IllegalArgumentException {
        if (!EpiPreferences.isValidRecipientDataParameterName(parameterName)) {
            throw new IllegalArgumentException("# is not allowed in keys");
        }

        if (!RestApiService.isValidRecipientDataParameterName(parameterName)) {
            throw new IllegalArgumentException("'" + parameterName + "' must not be used as parameter name as it is reserved by the SDK.");
        }
    }

}
