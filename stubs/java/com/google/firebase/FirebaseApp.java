// Stand-in for com.google.firebase.FirebaseApp (firebase-common). This build initializes no
// Firebase app, so there is no default instance to hand out.
package com.google.firebase;

public class FirebaseApp {
    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public <T> T get(Class<T> type) {
        return null;
    }
}
