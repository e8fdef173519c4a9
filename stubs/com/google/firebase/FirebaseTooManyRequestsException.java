// Stand-in for Firebase (a cloud service; not served by any registry): too many requests from
// this device or for this number.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
