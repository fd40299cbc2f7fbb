/*
 * Stand-in for Firebase's FirebaseInstanceId: holds the push token that FCM's server would issue
 * (null until one is given, as before registration).
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * This only returns a set token, while Firebase's getToken also starts fetching a token when
     * none exists.
     */
    public String getToken() {
        return token;
    }

    /** What FCM's server does on registration or rotation; the FCM client then calls onTokenRefresh. */
    public void setToken(String token) {
        this.token = token;
    }
}
