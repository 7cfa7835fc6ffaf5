package com.dralezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Activity that is called when the user taps on a push notification.
 * Register this activity in your application's AndroidManifest.xml file in the following way:
 * <code>
 * 	<activity
 *           android:label=""
 *           android:name="com.dralezo.sdk.PushNotificationClickedActivity"
 *           android:exported="true"
 *           android:theme="@android:style/Theme.Translucent" />
 * </code>
 */
public final class PushNotificationClickedActivity extends Activity {

    private static final String TAG = PushNotificationClickedActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        Context applicationContext = getApplicationContext();
        Bundle extras = getIntent().getExtras();
        String packageName = new EpiPreferences(applicationContext).getPackageName();
        String action = packageName + ".NOTIFICATION_CLICKED";
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setPackage(packageName);

        if (EpiSdk.isDebugLoggingEnabled()) {
            Log.d(TAG, "Sending broadcast to " + action + " with package " + packageName);
        }

        sendBroadcast(intent);

        finish();
    }

}
