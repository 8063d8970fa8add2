/*
 * Stand-in for firebase-common-ktx's Firebase object (the Kotlin extensions are not served here):
 * the receiver of the Firebase extension functions.
 */
package com.google.firebase.ktx;

public final class Firebase {

    public static final Firebase INSTANCE = new Firebase();

    private Firebase() {
    }
}
