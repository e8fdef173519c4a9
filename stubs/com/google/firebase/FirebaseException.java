// Stand-in for Firebase (a cloud service; not served by any registry): the base of its errors.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
