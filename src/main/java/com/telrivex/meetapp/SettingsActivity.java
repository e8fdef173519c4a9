/*
 * Builds the settings screen from pref_main and attaches a listener to each entry that needs
 * behaviour. The reminder offset is kept two ways: as a list index in the default preferences, and
 * as milliseconds in the private meetapp_sp file. SplashActivity reads the same meetapp_sp file
 * for its routing flag. The activity binds to MeetAppService in onResume and unbinds in onPause.
 * meetAppService is filled in only once onServiceConnected runs, and account deletion needs it
 * bound with a connected socket.
 */
package com.telrivex.meetapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.Toast;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends BasePreferenceActivity {

    /**
     * Builds the delete-account request and reports whether MeetAppService is already running
     * before onResume starts it.
     */
    private MeetAppHelper serviceHelper;
    private MeetAppService meetAppService;
    /**
     * Holds bindService's result from onResume, so onPause knows whether there is a binding to
     * release.
     */
    private boolean bound = false;
    /**
     * The private meetapp_sp file, which is separate from the default preferences the preference
     * entries write to.
     */
    private SharedPreferences preferences;
    private Preference appInfoPreference;
    /**
     * One editor is shared for the activity's lifetime by updateSharedPref and the delete-account
     * dialog, and onDestroy applies it once more.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper so the Calligraphy library can
        // apply its font handling to views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_main);

        serviceHelper = new MeetAppHelper(this);
        // Only the activity's own editor writes here; the offset list's index is persisted by the
        // preference framework in the default preferences instead.
        preferences = getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
        editor = preferences.edit();

        SharedPreferences defaultPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        appInfoPreference = findPreference(getResources()
                .getString(R.string.pref_app_info));

        // Stays "Version" if the package lookup throws, so the summary always has a second line.
        String versionName = "Version";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appInfoPreference.setSummary("MeetApp\n" + versionName);

        Preference reminderPreference = findPreference(getResources()
                .getString(R.string.pref_reminder_notification_key));
        final Preference offsetPreference = findPreference(getResources()
                .getString(R.string.pref_offset_time_key));

        // if the reminder notification is disabled offsetPreference will be disabled
        reminderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // parseBoolean ignores case, so only the text "true" enables the offset entry, and
                // every other value disables it.
                if (Boolean.parseBoolean(newValue.toString())) {
                    offsetPreference.setEnabled(true);
                } else {
                    offsetPreference.setEnabled(false);
                }
                // Returning true lets the framework persist the new switch value.
                return true;
            }
        });

        // Reads the stored list index as a string, falling back to "1" when nothing has been saved
        // yet.
        String preferenceValue = defaultPrefs
                .getString(getResources().getString(R.string.pref_offset_time_key), "1");

        String displayedMinutes;
        // Turns the index into the minutes shown: "0" to "4" give 5, 10, 15, 30 and 60, and any
        // other value shows 10. A stored "3", for example, gives "Remind 30 minutes before
        // meeting".
        switch (preferenceValue) {
            case "0":
                displayedMinutes = "5";
                break;
            case "1":
                displayedMinutes = "10";
                break;
            case "2":
                displayedMinutes = "15";
                break;
            case "3":
                displayedMinutes = "30";
                break;
            case "4":
                displayedMinutes = "60";
                break;
            default:
                displayedMinutes = "10";
                break;
        }
        offsetPreference.setSummary("Remind " + displayedMinutes + " minutes before meeting");

        offsetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String valString = newValue.toString();
                // newValue is the chosen list index as text, such as "2".
                int val = Integer.parseInt(valString);

                // Turns the index into milliseconds, so "2" becomes 15 * 60 * 1000 = 900000.
                switch (val) {
                    case 0:
                        val = 5 * 60 * 1000;
                        break;
                    case 1:
                        val = 10 * 60 * 1000;
                        break;
                    case 2:
                        val = 15 * 60 * 1000;
                        break;
                    case 3:
                        val = 30 * 60 * 1000;
                        break;
                    case 4:
                        val = 60 * 60 * 1000;
                        break;
                }
                Log.d("SettingsActivity", "OFFSET changed to: " + Integer.toString(val));
                // Saves the milliseconds to meetapp_sp, while the framework stores the index
                // itself once this listener returns true.
                updateSharedPref(val);
                // Turns the value back into minutes for the summary: 900000 / 60000 = 15.
                offsetPreference.setSummary("Remind "
                        + Integer.toString(val / (60 * 1000))
                        + " minutes before meeting");
                return true;
            }
        });

        Preference termsNcond = findPreference(getResources()
                .getString(R.string.pref_terms_condtions_key));
        termsNcond.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent openTermsNcond = new Intent(SettingsActivity.this, SoftwareLicenseActivity.class);
                // SoftwareLicenseActivity chooses its page from this action: action_terms_cond
                // loads legal.html and action_software_lic loads license.html.
                openTermsNcond.setAction("action_terms_cond");
                startActivity(openTermsNcond);
                return true;
            }
        });


        Preference softwareLicense = findPreference(getResources()
                .getString(R.string.pref_software_license));
        softwareLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent openSoftwareLicense = new Intent(SettingsActivity.this, SoftwareLicenseActivity.class);
                openSoftwareLicense.setAction("action_software_lic");
                startActivity(openSoftwareLicense);
                return true;
            }
        });

        Preference introActivity = findPreference(getResources()
                .getString(R.string.pref_app_intro));
        introActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent openIntroActivity = new Intent(SettingsActivity.this, IntroActivity.class);
                // Tags the intent with an action different from the splash screen's
                // from_splash_screen.
                openIntroActivity.setAction("from_settings_activity");
                startActivity(openIntroActivity);
                return true;
            }
        });

        Preference contactUs = findPreference(getResources()
                .getString(R.string.pref_contact_us));
        contactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Any exception from sendEmail is printed and swallowed, so the click is still
                // reported as handled.
                try {
                    sendEmail(new String[]{"feedback@mail.example"},
                            "MeetApp feedback");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        Preference rateUs = findPreference(getResources()
                .getString(R.string.pref_rate_us));
        rateUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAppStore();
                return true;
            }
        });

        Preference deleteAccount = findPreference(getResources()
                .getString(R.string.pref_delete_account));
        deleteAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Deletion is offered only once the service is bound and reports a connected
                // socket. Otherwise a toast is shown and nothing is sent.
                if (meetAppService != null && meetAppService.socketConnected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setIcon(R.drawable.warning_icon_vector);
                    builder.setTitle("Delete your account?");
                    builder.setMessage("This will delete your account information permanently from MeetApp server. You can recreate new account at any time in future. Are you sure?");

                    // Cancel
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    // Okay
                    builder.setPositiveButton("DELETE MY ACCOUNT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flag is written before the request is sent, so that on the next
                            // launch SplashActivity routes to IntroActivity instead of
                            // MapsActivity.
                            editor.putBoolean("goToRegistrationActivity", true);
                            editor.apply();
                            // The helper builds the request object, and its string form is what
                            // goes to the server.
                            String deleteAccountMessage = serviceHelper.buildDeleteAccountRequest().toString();
                            // Sent through the bound service's socket, which the check above found
                            // connected.
                            meetAppService.sendMessage(deleteAccountMessage);
                            dialogInterface.dismiss();
                            // Closes this activity together with the activities below it in the
                            // task that share its affinity.
                            finishAffinity();
                        }
                    });

                    builder.show();
                } else {
                    Toast.makeText(getBaseContext(), "Failed to reach MeetApp server", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        Preference scheduleAutoSync = findPreference(getResources()
                .getString(R.string.pref_auto_sync));
        scheduleAutoSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

        Preference changeLog = findPreference(getResources()
                .getString(R.string.pref_changelog));
        changeLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent because the dialog supplies the container once
                // setView attaches it.
                ChangeLogRecyclerView chgList = (ChangeLogRecyclerView) inflater.inflate
                        (R.layout.activity_changelog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle("Change Log:");
                builder.setView(chgList);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return true;
            }
        });
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI leaves only apps that handle mailto links; the
     * recipients and subject are passed as extras.
     */
    private void sendEmail(String[] recipients, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // If no app resolves the intent, the method returns without starting anything and without
        // telling the user.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web listing when no installed app
     * handles that scheme.
     */
    private void openAppStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Stores the reminder offset in milliseconds under sp_notify_offset in meetapp_sp.
     */
    private void updateSharedPref(int offsetMillis) {
        editor.putInt("sp_notify_offset", offsetMillis);
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow finishes the activity through onBackPressed, and the item
            // is still passed on to super afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back handling and simply finishes the activity.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Applies the shared editor once more, which commits any edits still pending on it.
        editor.apply();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bind with MeetApp service here
        Intent intent = new Intent(this, MeetAppService.class);

        // Starting the service before binding keeps it running after onPause unbinds, whereas
        // BIND_AUTO_CREATE alone would keep it alive only while bound.
        if (!(serviceHelper.isServiceRunning(MeetAppService.class))) {
            startService(intent);
        }

        // Bound on every resume and unbound on every pause, so bound is true from here to the
        // next pause, whether or not onServiceConnected has run.
        bound = this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Checked because unbinding a connection that is not bound throws.
        if (bound) {
            // Unbind from MeetApp service here
            unbindService(serviceConnection);
            bound = false;
        }
        super.onPause();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) iBinder;
            // LocalBinder hands back the service object itself, so this only works while the
            // service runs in the same process.
            meetAppService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service's process goes away; clearing bound makes onPause skip its
            // unbind.
            bound = false;
        }
    };
}
