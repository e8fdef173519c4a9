// Stand-in for Firebase Auth (a sign-in service; not served by any registry): the user signed in
// with a verified phone number.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "FirebaseUser{" + phoneNumber + "}";
    }
}
