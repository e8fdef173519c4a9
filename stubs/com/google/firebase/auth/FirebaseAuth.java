// Stand-in for Firebase Auth (a sign-in service; not served by any registry): signs in with a
// phone credential when its code is the one PhoneAuthProvider issued for that verification id.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The code is checked and the task finished before this returns, whereas Firebase checks it on
     * its servers and completes the task later.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.getInstance()
                .verifiedNumber(credential.verificationId(), credential.smsCode());
        if (phoneNumber == null) {
            Log.d(TAG, "Wrong code for verification " + credential.verificationId());
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid for this verification id"));
        }
        FirebaseUser user = new FirebaseUser(phoneNumber);
        synchronized (this) {
            currentUser = user;
        }
        Log.d(TAG, "Signed in " + phoneNumber);
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized void signOut() {
        if (currentUser != null) {
            Log.d(TAG, "Signed out " + currentUser);
        }
        currentUser = null;
    }
}
