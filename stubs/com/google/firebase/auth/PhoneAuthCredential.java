// Stand-in for Firebase Auth (a sign-in service; not served by any registry): a verification id
// with the code the user typed.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    private final String verificationId;
    private final String smsCode;

    /**
     * Apps build this directly in this stub, while Firebase hands it out through
     * PhoneAuthProvider.getCredential.
     */
    public PhoneAuthCredential(String verificationId, String smsCode) {
        if (verificationId == null || verificationId.isEmpty()) {
            throw new IllegalArgumentException("A verification id is needed");
        }
        if (smsCode == null || smsCode.isEmpty()) {
            throw new IllegalArgumentException("A verification code is needed");
        }
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    String verificationId() {
        return verificationId;
    }

    String smsCode() {
        return smsCode;
    }
}
