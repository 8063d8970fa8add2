/*
 * Stand-in for firebase-common-ktx's FirebaseKt (the Kotlin extensions are not served here): the
 * app extension, which is the default FirebaseApp.
 */
package com.google.firebase.ktx;

import com.google.firebase.FirebaseApp;

public final class FirebaseKt {

    private FirebaseKt() {
    }

    public static FirebaseApp getApp(Firebase firebase) {
        return FirebaseApp.getInstance();
    }
}
