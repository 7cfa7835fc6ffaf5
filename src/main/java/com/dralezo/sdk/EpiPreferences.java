/*
 * Stores the SDK's state in one app-private SharedPreferences file: base data, recipient id
 * values, recipient data, the notification opt-in, and the identifier mode. A REGISTER_SUCCESSFUL
 * flag ties these together. Each setter that actually changes registration-relevant data clears
 * the flag, and EpiSdk reads it through isRegistrationDataDirty to decide whether to register
 * again. Where the push registration token is stored depends on RecipientIdentifierType: the token
 * itself, or the bm_token entry of the recipient data. Every instance reads the file directly, and
 * every write commits synchronously.
 */
package com.dralezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Access class for the shared preferences.
 */
class EpiPreferences {

    private static final String TAG = EpiPreferences.class.getName();
    
    private static final String PREFS_NAME = "com.dralezo.sdk.PUSH";
    static final String PREFS_KEY_REGISTER_SUCCESSFUL = "DRALEZO_PUSH_REGISTER_SUCCESSFUL";
    private static final String PREFS_KEY_PACKAGE_NAME = "DRALEZO_PUSH_PACKAGE_NAME";
    private static final String PREFS_KEY_AUTHENTICATION_TOKEN = "DRALEZO_PUSH_AUTH_TOKEN";
    private static final String PREFS_KEY_RECIPIENT_ID_VALUE = "DRALEZO_PUSH_RECIPIENT_VALUE";
    private static final String PREFS_KEY_RECIPIENT_ID_VALUE_OLD = "DRALEZO_PUSH_RECIPIENT_VALUE_OLD";
    private static final String PREFS_KEY_RECIPIENT_DATA = "DRALEZO_PUSH_RECIPIENT_DATA";
    private static final String PREFS_KEY_ACCEPT_NOTIFICATIONS = "DRALEZO_ACCEPT_NOTIFICATIONS";
    private static final String PREFS_KEY_RECIPIENT_IDENTIFIER = "DRALEZO_RECIPIENT_IDENTIFIER";

    static final String PREFS_KEY_BM_TOKEN = "bm_token";
    static final String SEPARATOR = "#";
    
    /**
     * Chooses where setRegistrationToken and getRegistrationToken keep the push token, based on
     * the mode EpiSdk.init or initWithRecipientId stored.
     */
    enum RecipientIdentifierType {
        TOKEN {
            @Override
            void setRegistrationToken(String registrationToken, EpiPreferences dralezoPreferences) {
                // In TOKEN mode the push token is the recipient id, so a new token moves the
                // previous one into the OLD key and marks the data dirty.
                dralezoPreferences.setRecipientIdValueAndUpdateOldIfNecessary(registrationToken);
            }

            @Override
            String getRegistrationToken(EpiPreferences dralezoPreferences) {
                return dralezoPreferences.getRecipientIdValue();
            }
        },
        /**
         * In RECIPIENT_ID mode the app supplies the recipient id, so the push token travels as the
         * bm_token entry of the additional recipient data.
         */
        RECIPIENT_ID {
            @Override
            void setRegistrationToken(String registrationToken, EpiPreferences dralezoPreferences) {
                // get from preferences
                Map<String, String> result = dralezoPreferences.getAdditionalRecipientData();
                String tokenFromPrefs = result.get(PREFS_KEY_BM_TOKEN);

                if (EpiSdk.isDebugLoggingEnabled()) {
                    Log.d(TAG, this + ": registrationToken=" + registrationToken + ", additionalRecipientData=" + result + ", tokenFromPrefs=" + tokenFromPrefs);
                }

                // Writes only when the token changed, so an unchanged token leaves the
                // registration clean. When it does change, setAdditionalRecipientData clears the
                // success flag.
                if (!Utils.equals(tokenFromPrefs, registrationToken)) {
                    // token differs -> store updated
                    result.put(PREFS_KEY_BM_TOKEN, registrationToken);
                    dralezoPreferences.setAdditionalRecipientData(result);
                }
            }

            @Override
            String getRegistrationToken(EpiPreferences dralezoPreferences) {
                return dralezoPreferences.getAdditionalRecipientData().get(PREFS_KEY_BM_TOKEN);
            }
        };

        abstract void setRegistrationToken(String registrationToken, EpiPreferences dralezoPreferences);
        abstract String getRegistrationToken(EpiPreferences dralezoPreferences);
    }

    /**
     * Holds the file handle that all accessors share; values are never cached in fields.
     */
    private SharedPreferences _sharedPreferences;

    EpiPreferences(Context context) {
        _sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
    }

    /**
     * Package name and authentication token are written together and only when either one differs.
     * For example, calling init on every start with the same values writes nothing and keeps an
     * earlier successful registration valid.
     */
    void setBaseInformation(String packageName, String authenticationToken) {
        String oldPackageName = getPackageName();
        String oldAuthToken = getAuthenticationToken();
        SharedPreferences.Editor editor = _sharedPreferences.edit();

        if (!Utils.equals(packageName, oldPackageName) || !Utils.equals(authenticationToken, oldAuthToken)) {
            editor.putBoolean(PREFS_KEY_REGISTER_SUCCESSFUL, false);
            editor.putString(PREFS_KEY_PACKAGE_NAME, packageName);
            editor.putString(PREFS_KEY_AUTHENTICATION_TOKEN, authenticationToken);
        }

        editor.commit();
    }

    /**
     * The flag defaults to false, so a fresh install, or one that has never completed
     * registration, counts as dirty.
     */
    boolean isRegistrationDataDirty() {
        return !_sharedPreferences.getBoolean(PREFS_KEY_REGISTER_SUCCESSFUL, false);
    }

    void setRegistrationDataDirty(boolean dirty) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        // The stored flag means success, so it is the inverse of dirty.
        editor.putBoolean(PREFS_KEY_REGISTER_SUCCESSFUL, !dirty);
        editor.commit();
    }

    String getPackageName() {
        return _sharedPreferences.getString(PREFS_KEY_PACKAGE_NAME, null);
    }

    String getAuthenticationToken() {
        return _sharedPreferences.getString(PREFS_KEY_AUTHENTICATION_TOKEN, null);
    }
    
    /**
     * Uses the stored mode, so init or initWithRecipientId must have set it for the token to land
     * in the intended place.
     */
    String getRegistrationToken() {
        return getRecipientIdentifierType().getRegistrationToken(this);
    }

    void setRegistrationToken(String registrationToken) {
        getRecipientIdentifierType().setRegistrationToken(registrationToken, this);
    }

    /**
     * Keys may not contain '#', because the stored set joins each key and value with it; a null
     * name throws NullPointerException here.
     */
    static boolean isValidRecipientDataParameterName(String parameterName) {
        return !parameterName.contains(SEPARATOR);
    }

    String getRecipientIdValue() {
        return _sharedPreferences.getString(PREFS_KEY_RECIPIENT_ID_VALUE, null);
    }

    String getOldRecipientIdValue() {
        return _sharedPreferences.getString(PREFS_KEY_RECIPIENT_ID_VALUE_OLD, null);
    }

    RecipientIdentifierType getRecipientIdentifierType() {
        // Falls back to TOKEN when no mode has been stored; valueOf accepts only the enum names
        // that setRecipientIdentifierType writes.
        return RecipientIdentifierType.valueOf(_sharedPreferences.getString(PREFS_KEY_RECIPIENT_IDENTIFIER, RecipientIdentifierType.TOKEN.name()));
    }

    void setRecipientIdentifierType(RecipientIdentifierType identifier) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString(PREFS_KEY_RECIPIENT_IDENTIFIER, identifier.name());
        editor.commit();
    }

    /**
     * Example: with "A" stored, setting "B" stores B, keeps A as the old value and marks the data
     * dirty; setting "B" again changes nothing.
     */
    void setRecipientIdValueAndUpdateOldIfNecessary(String value) {
        String oldValue = getRecipientIdValue();
        if (!Utils.equals(oldValue, value)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putBoolean(PREFS_KEY_REGISTER_SUCCESSFUL, false);
            editor.putString(PREFS_KEY_RECIPIENT_ID_VALUE, value);
            editor.putString(PREFS_KEY_RECIPIENT_ID_VALUE_OLD, oldValue);
            editor.commit();
        }
    }

    /**
     * Returns a new HashMap on each call, and RECIPIENT_ID.setRegistrationToken relies on being
     * able to modify it. An absent set yields an empty map.
     */
    Map<String, String> getAdditionalRecipientData() {
        Set<String> recipientData = _sharedPreferences.getStringSet(PREFS_KEY_RECIPIENT_DATA, Collections.<String>emptySet());
        return convertRecipientDataFromSet(recipientData);
    }

    boolean setAdditionalRecipientData(Map<String, String> recipientData) {
        // Works on a copy so that adding bm_token never changes the caller's map.
        Map<String, String> newRecipientData = new HashMap<>(recipientData);
        Map<String, String> oldRecipientData = getAdditionalRecipientData();

        // keep a stored bm_token if the new data does not provide one
        String token = oldRecipientData.get(PREFS_KEY_BM_TOKEN);
        // Without this, an updateRecipientData call from the app would drop the token that
        // RECIPIENT_ID mode stored.
        if (token != null && newRecipientData.get(PREFS_KEY_BM_TOKEN) == null) {
            newRecipientData.put(PREFS_KEY_BM_TOKEN, token);
        }

        // Map.equals compares contents, so identical data returns false, writes nothing and leaves
        // the success flag as it is.
        if (!oldRecipientData.equals(newRecipientData)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putBoolean(PREFS_KEY_REGISTER_SUCCESSFUL, false);
            editor.putStringSet(PREFS_KEY_RECIPIENT_DATA, convertRecipientDataFromMap(newRecipientData));
            editor.commit();
            return true;
        }

        return false;
    }

    boolean isAcceptNotifications() {
        // Notifications count as accepted until setAcceptNotifications(false) is stored.
        return _sharedPreferences.getBoolean(PREFS_KEY_ACCEPT_NOTIFICATIONS, true);
    }

    void setAcceptNotifications(boolean acceptNotifications) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_ACCEPT_NOTIFICATIONS, acceptNotifications);
        editor.commit();
    }

    /**
     * Flattens each pair into one "key#value" string, because SharedPreferences stores only string
     * sets, not maps; for example, {age=30} becomes {"age#30"}.
     */
    private static Set<String> convertRecipientDataFromMap(Map<String, String> recipientData) {
        Set<String> recipientDataAsSet = new HashSet<>(recipientData.size());

        for (Map.Entry<String, String> entry : recipientData.entrySet()) {
            recipientDataAsSet.add(entry.getKey() + SEPARATOR + entry.getValue());
        }

        return recipientDataAsSet;
    }

    private static Map<String, String> convertRecipientDataFromSet(Set<String> recipientData) {
        Map<String, String> recipientDataAsMap = new HashMap<>(recipientData.size());

        for (String entry : recipientData) {
            // Limit 2 splits only at the first '#', so a value may itself contain '#': "tag#a#b"
            // gives key "tag" and value "a#b".
            String[] splitted = entry.split(SEPARATOR, 2);
            String key = splitted[0];
            String value = splitted[1];
            recipientDataAsMap.put(key, value);
        }

        return recipientDataAsMap;
    }
}
