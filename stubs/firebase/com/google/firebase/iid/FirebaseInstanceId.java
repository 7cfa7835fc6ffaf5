/*
 * Stand-in for Firebase's FirebaseInstanceId: issuing a registration token needs Google Play
 * services and Google's servers, which no machine here has. It issues a random token once per
 * install, that is once per process here, and hands it out on every call.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId c_instance = new FirebaseInstanceId();

    private final String _token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return c_instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(_token), null);
    }
}
