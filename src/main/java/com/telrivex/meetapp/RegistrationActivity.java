/*
 * Collects the user's country code, phone number and name, saves them in the "meetapp_sp"
 * preferences and moves on to VerificationActivity. onCreate asks for permissions, fills in the
 * country code from MeetAppHelper and sets up the register button. The button's handler checks the
 * input in order: country code, then full number, then name. While resumed, the activity starts
 * MeetAppService if needed and binds to it, unbinding in onPause. On Xiaomi devices it also asks
 * the user to open the system auto-start settings.
 */
package com.telrivex.meetapp;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegistrationActivity extends AppCompatActivity {

    private static String TAG = "RegistrationActivity";
    private View registrationView;
    private MeetAppHelper helper;
    private EditText phoneNumberBox;
    private EditText countryCodeBox;

    private MeetAppService meetAppService; //MeetApp service
    private boolean serviceBound = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        helper = new MeetAppHelper(getBaseContext());

        registrationView = findViewById(R.id.registrationView);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        TextView terms = (TextView) findViewById(R.id.termsOfService);
        // Html.fromHtml renders the underline so the label reads as a link.
        terms.setText(Html.fromHtml("<u>Terms of Service</u>"));
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, SoftwareLicenseActivity.class);
                intent.setAction("action_terms_cond");
                startActivity(intent);
            }
        });

        // Runs before any input is read, so the permission request and the Xiaomi dialog appear
        // over the form.
        askPermissions();

        countryCodeBox = (EditText) findViewById(R.id.CountryCodeBox);
        phoneNumberBox = (EditText) findViewById(R.id.PhoneNumberBox);
        // If the prefix lookup throws, the code box stays empty and a snackbar stays up with an
        // action that moves focus to the code box; the number-formatting watcher is then not
        // attached.
        try {
            String code = helper.getCountryCodePrefix();
            countryCodeBox.setText(code);

            phoneNumberBox.requestFocus();
            phoneNumberBox.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        } catch (Exception e) {
            Snackbar.make(registrationView, Html.fromHtml("<b>Unable to obtain country code.</b>"), Snackbar.LENGTH_INDEFINITE)
                    .setAction("SET MANUALLY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            countryCodeBox.requestFocus();
                        }
                    }).setActionTextColor(getResources().getColor(R.color.Green_darken1)).show();
            e.printStackTrace();
        }

        Button regButton = (Button) findViewById(R.id.registerButton);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Code and number are joined with no separator, so "+44" and "7700 900123"
                    // become "+447700 900123" before formatPhoneNumber produces the stored form.
                    String phone = countryCodeBox.getText().toString() + phoneNumberBox.getText().toString();
                    String fullNumber = helper.formatPhoneNumber(phone);
                    // A country code that is empty or only "+" is rejected before the number is
                    // checked.
                    if (!countryCodeBox.getText().toString().equalsIgnoreCase("+") && !countryCodeBox.getText().toString().equals("")) {
                        if (fullNumber != null && helper.isValidPhone(fullNumber)) {
                            // The number and the tutorial flag are saved before the name is
                            // checked, so an empty name still leaves them stored; the same editor
                            // later adds the name and applies again.
                            SharedPreferences sp = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("phoneNumber", fullNumber);
                            edit.putBoolean("tutorial_mode", true);
                            edit.apply();
                            EditText userNameBox = (EditText) findViewById(R.id.userNameEditText);
                            String name = userNameBox.getText().toString().toUpperCase();
                            if (name.equals("")) {
                                Toast.makeText(getBaseContext(), "Enter your name", Toast.LENGTH_LONG).show();
                                userNameBox.requestFocus();
                            } else {
                                edit.putString("myName", name);
                                edit.apply();
                                Intent verificationIntent = new Intent(getApplicationContext(), VerificationActivity.class);
                                startActivity(verificationIntent);
                                // finish removes registration from the back stack, so Back from
                                // verification does not return to this form.
                                finish();
                            }
                        } else {
                            Snackbar.make(registrationView, "Given number is not valid!", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "Invalid country code!", Toast.LENGTH_LONG).show();
                        countryCodeBox.requestFocus();
                        // This throw is caught by the catch below, which only logs it; the toast
                        // and the focus change are what the user sees.
                        throw new Exception("Invalid country code.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "Registration Input exception");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // A failure to start or bind is caught and logged, and serviceBound keeps its previous
        // value.
        try {
            super.onResume();
            Intent intent = new Intent(RegistrationActivity.this, MeetAppService.class);
            if (!helper.isServiceRunning(MeetAppService.class))
                startService(intent);
            // The result of bindService is stored at once, so onPause can unbind even before
            // onServiceConnected has run.
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "Bounded with MeetAppService");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Failed to bind with MeetAppService");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag stops onPause from unbinding a connection that was never made.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            Log.d(TAG, "Unbounded from MeetAppService");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these fields drops the references to views, the helper and the service once the
        // activity is gone.
        registrationView = null;
        helper = null;
        phoneNumberBox = null;
        countryCodeBox = null;
        meetAppService = null;
    }

    /**
     * Receives the service once bound; onServiceDisconnected clears only the flag and leaves
     * meetAppService set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            meetAppService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private void askPermissions() {
        try {
            // A request is made when any one of the checked permissions is missing, and it then
            // asks for the whole list; 99 is the request code returned with the result.
            if (ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    ) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                                Manifest.permission.WRITE_SECURE_SETTINGS,
                                Manifest.permission.WRITE_SETTINGS,
                                Manifest.permission.READ_SMS,
                                Manifest.permission.RECEIVE_SMS,
                                Manifest.permission.READ_PHONE_STATE
                        }, 99);
            }
            // Xiaomi devices block auto-start unless the user enables it in the security center
            if (Build.BRAND.equalsIgnoreCase("xiaomi")) {
                // The dialog cannot be closed with Back or an outside tap and has only an ENABLE
                // button; the brand is compared without regard to case.
                AlertDialog.Builder dialog = new AlertDialog.Builder(RegistrationActivity.this);
                dialog.setTitle("Enable Auto-Start");
                dialog.setMessage("As a Xiaomi user, we want you to enable Auto-Start service for MeetApp so that application can work fluently.");
                dialog.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // Opens the auto-start screen by naming the security-center component
                        // directly.
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        startActivity(intent);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "PermissionAsk exception");
        }
    }
}
