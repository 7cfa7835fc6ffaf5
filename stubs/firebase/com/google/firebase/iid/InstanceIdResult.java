/*
 * Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId).
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String _token;

    InstanceIdResult(String token) {
        _token = token;
    }

    public String getToken() {
        return _token;
    }
}
