/*
 * Confirms the user's phone number with a Firebase phone-auth SMS code and then completes
 * registration. onCreate enables the OTPReceiver component, requests a code for the phoneNumber
 * saved in meetapp_sp and registers a listener that copies a received code into the input box.
 * Sign-in happens either automatically in onVerificationCompleted or when the verify button
 * combines the typed code with verificationId from onCodeSent or the timeout callback. On success
 * it sends a registration request and a contact sync through MeetAppService, saves setup
 * preferences and moves to MapsActivity; the service binding is held between onResume and onPause.
 */
package com.telrivex.meetapp;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VerificationActivity extends AppCompatActivity {

    private EditText otpInput;
    private ProgressDialog progressDialog;
    private Button verifyButton;
    private Button resendButton;

    private FirebaseAuth firebaseAuth;
    /**
     * Set by onCodeSent and onCodeAutoRetrievalTimeOut; the verify button builds its credential
     * from it.
     */
    private String verificationId;
    /**
     * Null on the first request; after onCodeSent it is passed to verifyPhoneNumber so a later
     * request can force a resend.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;

    /**
     * The SMS receiver is switched on only while a code is expected: enabled in onCreate, disabled
     * after the first code and in onDestroy.
     */
    private ComponentName otpComponent;
    private PackageManager packageManager;

    private MeetAppService meetAppService;
    private boolean serviceBound = false;
    private MeetAppHelper serviceHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        serviceHelper = new MeetAppHelper(this);
        verifyButton = (Button) findViewById(R.id.verifyButton);
        resendButton = (Button) findViewById(R.id.resendOtpButton);
        otpInput = (EditText) findViewById(R.id.otpCodeInput);
        packageManager = getPackageManager();
        otpComponent = new ComponentName(this, OTPReceiver.class);

        // DONT_KILL_APP keeps the running app alive while the component state changes.
        packageManager.setComponentEnabledSetting(otpComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Log.d("VerificationActivity", "Enabling OTP broadcast rx...");

        firebaseAuth = FirebaseAuth.getInstance();

        // Shows the progress dialog and starts verification before any button is pressed.
        sendVerificationCode();

        OTPReceiver.setListener(new OTPReceiver.OtpListener() {
            @Override
            public void onOtpReceived(String otpText) {
                try {
                    // The first six characters of the text are taken as the code; a null text
                    // raises NullPointerException, which is reported to Crashlytics with the
                    // value.
                    otpInput.setText(otpText.substring(0, 6));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Crashlytics.log("OTP Exception: Value = " + otpText);
                }
                // Disabled after any received text, so a later SMS is not picked up until the
                // activity is created again.
                packageManager.setComponentEnabledSetting(otpComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                Log.d("VerificationActivity", "Stopping OTP broadcast rx...");
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendVerificationCode shows the progress dialog.
                sendVerificationCode();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showProgressDialog();
                    // verificationId is the ID passed to onCodeSent or
                    // onCodeAutoRetrievalTimeOut, and is null before either runs. Any exception
                    // here only closes the dialog.
                    signInWithCredential(new PhoneAuthCredential(verificationId,
                            otpInput.getText().toString()));
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Each call builds and shows a new dialog in progressDialog, then posts a dismissal 90000 ms
     * (90 s) later; that runnable reads the field when it fires, so it closes whichever dialog is
     * current then.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.MeetAppProgressDialog);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Waiting for OTP.. This may take a minute.");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setCancelable(true);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // Dismissing after the activity's window is gone can throw; it is only logged.
                    Log.d("VerificationActivity", "Unable to close verificationProgressBar");
                }
            }
        }, 90000L);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // Success path: close the dialog, register with the server, save setup flags, open
                // the map.
                if (task.isSuccessful()) {
                    Log.d("VerificationActivity", "Sign in with creds: Success");

                    task.getResult().getUser();

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(getBaseContext(), "Verification completed", Toast.LENGTH_LONG)
                            .show();

                    try {
                        // If the registration message or the sync throws NullPointerException (the
                        // service is not bound yet), finishAffinity closes every activity in this
                        // task.
                        meetAppService.sendMessage(serviceHelper.
                                buildRegisterRequest(serviceHelper.getOwnNumber()).toString());
                        meetAppService.syncContacts();
                    }  catch (NullPointerException e) {
                        e.printStackTrace();
                        finishAffinity();
                    }
                    Answers.getInstance().logCustom(new CustomEvent("Initial contact sync."));

                    SharedPreferences preferences = getSharedPreferences("meetapp_sp",
                            MODE_PRIVATE);
                    final SharedPreferences.Editor sharedPreferences_editor = preferences.edit();
                    // travelling_mode "auto" makes TripService.fetchRouteEstimate take its mode
                    // from auto_travelling_mode; last_sync_time records this initial sync.
                    sharedPreferences_editor.putBoolean("goToRegistrationActivity", false);
                    sharedPreferences_editor.putString("travelling_mode", "auto");
                    sharedPreferences_editor.putString("last_sync_time",
                            serviceHelper.formatDateTime(DateTime.now()));
                    // commit writes synchronously, so the values are saved before MapsActivity
                    // starts.
                    sharedPreferences_editor.commit();

                    Intent mapsIntent = new Intent(VerificationActivity.this,
                            MapsActivity.class);
                    startActivity(mapsIntent);
                    // Finishing runs onDestroy, which signs out of Firebase and disables the SMS
                    // receiver.
                    finish();
                } else {
                    Log.d("VerificationActivity", "Sign in with creds: Failed - ", task.getException());
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Only a wrong code gets a dialog; other failures are logged and just close
                    // the progress dialog.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        Log.d("VerificationActivity", "Invalid verification code entered!!");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerificationActivity.this);
                        alertDialogBuilder.setMessage("You have entered invalid OTP.");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
            }
        });
    }

    private void sendVerificationCode() {
        showProgressDialog();
        SharedPreferences preferences = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
        // A missing phoneNumber is sent as an empty string. The 60-second window bounds
        // auto-retrieval, and passing this activity ties the callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(preferences.getString("phoneNumber", ""), 60, TimeUnit.SECONDS,
                VerificationActivity.this, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                        Log.d("VerificationActivity", "SMS verified.");
                        // Instant or auto-retrieved verification signs in directly, without the
                        // verify button.
                        signInWithCredential(phoneAuthCredential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                        Toast.makeText(getBaseContext(), "Verification failed", Toast.LENGTH_LONG)
                                .show();
                        Log.d("VerificationActivity", "SMS verification failed");
                        Crashlytics.logException(exception);
                        // Closes the dialog for every failure; the branches below only add a
                        // specific toast.
                        progressDialog.dismiss();

                        if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(getBaseContext(), "Invalid request!",
                                    Toast.LENGTH_LONG).show();
                            Log.d("VerificationActivity", "Invalid request");

                        } else if (exception instanceof FirebaseTooManyRequestsException) {
                            Toast.makeText(getBaseContext(), "Quota exceeded!",
                                    Toast.LENGTH_LONG).show();
                            Log.d("VerificationActivity", "Quota exceeded!");
                            Answers.getInstance().logCustom(new CustomEvent("OTP quota exceeded!"));
                        }
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                        // Stored for the verify button and for a later resend.
                        verificationId = id;
                        resendToken = forceResendingToken;
                    }

                    @Override
                    public void onCodeAutoRetrievalTimeOut(String id) {
                        try {
                            AlertDialog.Builder alertDialogBuilder =
                                    new AlertDialog.Builder(VerificationActivity.this);
                            alertDialogBuilder.setMessage("OTP auto retrieval timeout. Enter manually to continue.");
                            alertDialogBuilder.setCancelable(true);
                            alertDialogBuilder.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialogBuilder.show();
                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                        progressDialog.dismiss();
                        progressDialog.setCancelable(true);
                        verificationId = id;
                    }
                }, resendToken);
    }

    @Override
    protected void onDestroy() {
        // Signing out here means the Firebase session does not outlast this screen.
        firebaseAuth.signOut();
        packageManager.setComponentEnabledSetting(otpComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        Log.d("VerificationActivity", "Stopping OTP broadcast rx...");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Starting before binding keeps MeetAppService alive after onPause unbinds.
            Intent serviceIntent = new Intent(this, MeetAppService.class);
            if (!serviceHelper.isServiceRunning(MeetAppService.class)) {
                startService(serviceIntent);
            }
            serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            Log.d("VerificationActivity", "Bounded with MeetAppService");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("VerificationActivity", "Failed to bind with MeetAppService");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The binding lasts only while the activity is resumed; meetAppService keeps its reference
        // after unbinding.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            Log.d("VerificationActivity", "Unbounded from MeetAppService");
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when MeetAppService runs in this process and returns its
            // LocalBinder.
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            meetAppService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
}
