/*
 * Shows the contacts stored by the last sync in a searchable list, and sends a meeting request to
 * the one the user taps, through a bound MeetAppService, after a bottom confirmation dialog that
 * takes a reason. The "INTENT_FIRE_TYPE" value picks the flow. "SCHEDULED" opens a date picker and
 * then a time picker first, and their values feed the confirmation text. "IMMIDIET" sends at once
 * and can then offer an Uber ride to the meeting place. Both flows store a "Pending" meeting row.
 * The service is bound on every resume and unbound on every pause, and broadcasts from outside end
 * a sync or reject a schedule.
 */
package com.telrivex.meetapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pchmn.materialchips.ChipView;
import com.uber.sdk.android.core.UberSdk;
import com.uber.sdk.android.rides.RideParameters;
import com.uber.sdk.android.rides.RideRequestButton;
import com.uber.sdk.android.rides.RideRequestButtonCallback;
import com.uber.sdk.core.auth.Scope;
import com.uber.sdk.rides.client.ServerTokenSession;
import com.uber.sdk.rides.client.SessionConfiguration;
import com.uber.sdk.rides.client.error.ApiError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.joda.time.DateTime;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ContactSelectActivity extends AppCompatActivity {
    /**
     * Tag for the Log.d calls in dismissSyncDialog and in the broadcast receiver.
     */
    private static String logTag = "ContactSelectActivity";
    /**
     * Set only by the picker callbacks in showDateTimePicker. scheduleMonth is 1-based and
     * scheduleHour runs 0 to 23. Until a time is picked they keep their default 0, and
     * showConfirmDialog builds its DateTime from them.
     */
    private int scheduleYear, scheduleMonth, scheduleDay, scheduleHour, scheduleMinute;
    private View contentLayout;
    private TextView noContactsTextView;
    private SharedPreferences prefs;
    /**
     * Assigned only inside onTimeSet, and set back to null in onDestroy.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Created in onCreate on the main thread. It delays syncTimeoutRunnable, and dismissSyncDialog
     * removes that callback again.
     */
    private Handler handler;

    private MeetAppHelper helper;
    private ContactListAdapter contactAdapter;
    /**
     * Loaded once in onCreate. A later sync replaces contactAdapter.contactItems, not this field, so
     * after a sync this list and the displayed one can differ.
     */
    public ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();

    /**
     * Built once in onCreate and reused for every sync. startSync resets its message, style and
     * cancelability each time, so a message left by an earlier timeout does not stay.
     */
    private ProgressDialog syncDialog;

    private MeetAppDatabaseHelper meetingStore;
    /**
     * intentFireType is compared without regard to case against "SCHEDULED" and "IMMIDIET". It is
     * null when the launching intent has no extras. intentAction holds the literal text "null"
     * when reading the action throws.
     */
    private String intentFireType = null, scheduleAmPm, intentAction = null;
    private NotificationHelper requestHelper;
    private RecyclerView contactList;
    private AdView bannerAd;
    /**
     * Null until onServiceConnected has run at least once. It is not cleared on disconnect or
     * unbind, only in onDestroy.
     */
    private MeetAppService meetService;
    /**
     * Holds the result of bindService. onPause unbinds only when it is true.
     */
    private boolean serviceBound = false;

    /**
     * Written from the background thread of an immediate request and read by showUberDialog as the
     * drop-off name.
     */
    private String meetingAddress = null;

    private Runnable syncTimeoutRunnable;
    /**
     * Delay in milliseconds (30 seconds) between showing the sync dialog and making it cancelable.
     */
    private int syncTimeoutMillis = 30000;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated by this activity get the
        // library's custom font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        helper = new MeetAppHelper(ContactSelectActivity.this);
        meetingStore = new MeetAppDatabaseHelper(ContactSelectActivity.this);
        requestHelper = new NotificationHelper(this);

        // A fresh launch reads the type from the intent extras, and a recreated activity reads it
        // from the bundle written in onSaveInstanceState. With no extras the lookup throws, the
        // exception is caught as a RuntimeException, and intentFireType stays null.
        try {
            if (savedInstanceState == null) {
                intentFireType = this.getIntent().getExtras().getString("INTENT_FIRE_TYPE");
            } else {
                intentFireType = (String) savedInstanceState.getSerializable("INTENT_FIRE_TYPE");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            intentAction = getIntent().getAction();
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Stores the text "null" rather than null, so the later intentAction.equals check
            // cannot throw on it. That value matches no action.
            intentAction = "null";
        }

        contentLayout = findViewById(R.id.contactSelectLayout);
        noContactsTextView = (TextView) findViewById(R.id.noContactsAvailableTextview);
        // Loaded unsorted here, while dismissSyncDialog sorts the list it loads by name.
        contacts = meetingStore.getSyncEntries();

        contactList = (RecyclerView) findViewById(R.id.contact_list);
        // Tells the RecyclerView that changes to the adapter's contents do not change the list's
        // own size.
        contactList.setHasFixedSize(true);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactList.setLayoutManager(mLinearLayoutManager);
        contactAdapter = new ContactListAdapter(contacts, ContactSelectActivity.this);
        contactList.setAdapter(contactAdapter);

        FastScroller fastScroller = (FastScroller) findViewById(R.id.fastscroll);
        // The fast scroller drags through the same RecyclerView, so it also follows any list the
        // search filter swaps in.
        fastScroller.setRecyclerView(contactList);
        fastScroller.setBubbleColor(getResources().getColor(R.color.hintColor));

        // Rows are resolved through contactAdapter.contactItems, because sync and the search filter
        // change the adapter's list rather than the contacts field.
        contactList.addOnItemTouchListener(new RecyclerItemClickListener(getBaseContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showConfirmDialog(contactAdapter.contactItems.get(position).getName());
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));


        // Opens the pickers right away for scheduled launches. With a null intentFireType this
        // throws a NullPointerException, which is swallowed, so no picker is shown.
        try {
            if (intentFireType.equalsIgnoreCase("SCHEDULED")) {
                showDateTimePicker();
            }
        }catch (NullPointerException e){}


        // Same empty-state switch as in dismissSyncDialog. Either the list or the "no contacts"
        // text is visible, never both.
        if (contacts.isEmpty()) {
            contactList.setVisibility(View.GONE);
            noContactsTextView.setVisibility(View.VISIBLE);
        } else {
            contactList.setVisibility(View.VISIBLE);
            noContactsTextView.setVisibility(View.GONE);
        }

        // Only constructed here. It is shown by startSync.
        syncDialog = new ProgressDialog(ContactSelectActivity.this, R.style.MeetAppProgressDialog);

        bannerAd = (AdView) findViewById(R.id.contactSelectBannerAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Starts loading the banner. The ad's resume, pause and destroy calls follow the
        // activity's onResume, onPause and onDestroy.
        bannerAd.loadAd(adRequest);

        handler = new Handler();
        // Lets the user cancel the sync dialog once syncing takes longer than expected
        syncTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Until this runs the dialog cannot be closed, because startSync made it
                    // non-cancelable. Failures are caught so that a late run cannot crash the
                    // activity.
                    syncDialog.setCancelable(true);
                    syncDialog.setMessage(Html.fromHtml("<font color=red><b>This is taking too longer than usual, Press back to cancel</b></font>"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Registered here and unregistered in onDestroy, so both broadcasts are still handled
        // while the activity is paused.
        IntentFilter intentFilter = new IntentFilter("com.telrivex.meetapp.DISSMISS_SYNC_DIALOG");
        intentFilter.addAction("com.telrivex.meetapp.SHOW_SCHEDULE_NOT_POSSIBLE_DIALOG");
        registerReceiver(receiver, intentFilter);

    }


    /**
     * Not cancelable, so only the cancel button closes it. meetingAddress holds the address last
     * stored by an immediate request's background lookup.
     */
    public void showUberDialog() {
        // The sheet holds a cancel button and the Uber ride button, and is anchored to the bottom
        // on a transparent window background.
        View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_uber, null);
        final Dialog uberDialog = new Dialog(ContactSelectActivity.this);
        uberDialog.setContentView(dialogView);
        uberDialog.setCancelable(false);
        uberDialog.getWindow().setGravity(Gravity.BOTTOM);
        uberDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        uberDialog.show();


        Button cancelButton = (Button) dialogView.findViewById(R.id.uberCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uberDialog.dismiss();
            }
        });

        // Passes meetingAddress as the drop-off label. On the immediate path it is called after
        // the background lookup has finished.
        setupUberButton(dialogView, meetingAddress);
    }


    /**
     * Builds the bottom confirmation sheet for one contact. It holds a free-text reason, preset
     * reason chips, and the request text. When the slide button is pressed, the request is sent
     * through meetService and a "Pending" row is stored, with the steps depending on
     * intentFireType. Throws if intentFireType is null, because it is dereferenced without a
     * check.
     */
    public void showConfirmDialog(final String contactName) {
        View dialogView = getLayoutInflater().inflate(R.layout.swipe_to_confirm_dialog, null);
        final TextView requestText = (TextView) dialogView.findViewById(R.id.requestConfirmTextView);
        final TextView connectionFailText = (TextView) dialogView.findViewById(R.id.confirmDialogConnectionFailText);
        connectionFailText.setVisibility(View.GONE);
        final HorizontalScrollView chipScrollView = (HorizontalScrollView) dialogView.findViewById(R.id.confirmDialogHorizontalScrollView);
        chipScrollView.setHorizontalScrollBarEnabled(false);
        chipScrollView.setVerticalScrollBarEnabled(false);

        final EditText reasonEditText = (EditText) dialogView.findViewById(R.id.meetingReasonEditText);

        // Each chip overwrites the reason field with its own label, so the last chip tapped wins,
        // and the user can still edit the text afterwards.
        final ChipView workChip = (ChipView) dialogView.findViewById(R.id.workChip);
        workChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(workChip.getLabel());
            }
        });

        final ChipView partyChip = (ChipView) dialogView.findViewById(R.id.partyChip);
        partyChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(partyChip.getLabel());
            }
        });

        final ChipView hangoutChip = (ChipView) dialogView.findViewById(R.id.hangoutChip);
        hangoutChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(hangoutChip.getLabel());
            }
        });

        final ChipView dateChip = (ChipView) dialogView.findViewById(R.id.dateChip);
        dateChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(dateChip.getLabel());
            }
        });

        final ChipView studyChip = (ChipView) dialogView.findViewById(R.id.studyChip);
        studyChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(studyChip.getLabel());
            }
        });

        final ChipView casualChip = (ChipView) dialogView.findViewById(R.id.casualChip);
        casualChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(casualChip.getLabel());
            }
        });

        final ChipView foodChip = (ChipView) dialogView.findViewById(R.id.foodChip);
        foodChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(foodChip.getLabel());
            }
        });

        final ChipView drinksChip = (ChipView) dialogView.findViewById(R.id.drinksChip);
        drinksChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(drinksChip.getLabel());
            }
        });

        final ChipView funChip = (ChipView) dialogView.findViewById(R.id.funChip);
        funChip.setOnChipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonEditText.setText(funChip.getLabel());
            }
        });


        // The picked fields become a Joda DateTime with seconds set to 0. It is then formatted,
        // parsed back and formatted for the locale. For example, picking 5 March at 14:30 gives
        // scheduleMonth 3, scheduleDay 5, scheduleHour 14 and scheduleMinute 30.
        if (intentFireType.equalsIgnoreCase("SCHEDULED")) {
            DateTime dt = (new DateTime()).withYear(scheduleYear).withMonthOfYear(scheduleMonth).withDayOfMonth(scheduleDay)
                    .withHourOfDay(scheduleHour).withMinuteOfHour(scheduleMinute).withSecondOfMinute(0);
            String displayDateTime = helper.formatDateTimeLocale(
                    helper.parseDateTime(helper.formatDateTime(dt))
            );
            requestText.setText("Send meeting request to\n" + contactName.toUpperCase() + "\nDETAILS: " + displayDateTime);
        } else {
            requestText.setText("Send meeting request to\n" + contactName.toUpperCase());
        }


        Button acceptButton = (Button) dialogView.findViewById(R.id.acceptSlide), cancelButton = (Button) dialogView.findViewById(R.id.cancelSlide);

        // Cancelable, so back or a tap outside closes it without sending anything.
        final Dialog confirmDialog = new Dialog(ContactSelectActivity.this);
        confirmDialog.setContentView(dialogView);
        confirmDialog.setCancelable(true);
        confirmDialog.getWindow().setGravity(Gravity.BOTTOM);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        // While the socket is down, or the service is not bound yet, both slide buttons are disabled
        // and faded to 25% alpha. The dialog can still be closed with back because it is cancelable.
        if (meetService == null || !meetService.socketConnected) {
            acceptButton.setEnabled(false);
            acceptButton.setAlpha(0.25f);
            cancelButton.setEnabled(false);
            cancelButton.setAlpha(0.25f);
            connectionFailText.setText("Failed to reach MeetApp server. Please check your network!");
            connectionFailText.setVisibility(View.VISIBLE);
        }


        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "IMMIDIET" is matched without regard to case. Any other non-null type,
                // "SCHEDULED" included, takes the else branch.
                if (intentFireType.equalsIgnoreCase("IMMIDIET")) {
                    // executeOnExecutor with THREAD_POOL_EXECUTOR runs the address lookup off the
                    // main thread and in parallel with other AsyncTasks, not on the serial default
                    // executor.
                    new AsyncTask() {
                        private String locationAddress = "";

                        @Override
                        protected Object doInBackground(Object[] params) {
                            locationAddress = helper.getAddressFromLatLng(MeetAppHelper.meetingLatLng.latitude, MeetAppHelper.meetingLatLng.longitude);
                            meetingAddress = locationAddress;
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            // onPostExecute runs on the main thread after the lookup. The row
                            // stores the current time as the creation time, an empty scheduled
                            // time, the coordinates as text, the looked-up address and status
                            // "Pending".
                            meetingStore.insertMeeting(contactName, 0, helper.formatDateTime(DateTime.now()),
                                    "", Double.toString(MeetAppHelper.meetingLatLng.latitude), Double.toString(MeetAppHelper.meetingLatLng.longitude),
                                    locationAddress, MeetAppHelper.lastUpdateTime, "Pending", reasonEditText.getText().toString());
                            // Request type 1L is used for an immediate meeting, and the scheduled
                            // branch sends 2L.
                            meetService.sendMessage(helper.buildMeetingRequest(helper.getOwnNumber(), helper.getContactNumber(contactName), 1L, helper.getMeetLocation(), reasonEditText.getText().toString()).toString());
                            SharedPreferences.Editor editor = getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit();
                            // The meeting place is saved as text under sp_latitude and sp_longitude
                            // in "meetapp_sp".
                            editor.putString("sp_latitude", Double.toString(MeetAppHelper.meetingLatLng.latitude));
                            editor.putString("sp_longitude", Double.toString(MeetAppHelper.meetingLatLng.longitude));
                            editor.apply();
                            // Sets a flag on the service instance bound at the time of the tap.
                            meetService.awaitingImmediateTrip = true;
                            Answers.getInstance().logCustom(new CustomEvent("Immediate meeting set."));

                            // onPostExecute already runs on the UI thread, so runOnUiThread runs
                            // this at once. The snackbar is shown and the dialog closed before any
                            // Uber sheet opens.
                            ContactSelectActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(contentLayout, "Request sent to " + contactName, Snackbar.LENGTH_LONG).show();
                                    confirmDialog.dismiss();
                                }
                            });

                            try {
                                // The Uber dialog opens once the address lookup above has set
                                // meetingAddress, and only for the "request_an_uber" action.
                                if (intentAction.equals("request_an_uber")) {
                                    showUberDialog();
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else { //SCHEDULED
                    meetingStore.getScheduleCount();
                    // MeetAppHelper.schedulePossible is read straight after this call. When it is
                    // false nothing is sent or stored, but the dialog still closes.
                    helper.checkScheduleFeasible(helper.getScheduledTimeParts(), MeetAppHelper.lastUpdateTime,
                            Double.toString(MeetAppHelper.meetingLatLng.latitude), Double.toString(MeetAppHelper.meetingLatLng.longitude),
                            contactName);

                    if (MeetAppHelper.schedulePossible) {
                        // Unlike the immediate path, the request is sent before the address
                        // lookup, and the meeting row is stored only when the lookup finishes.
                        meetService.sendMessage(helper.buildMeetingRequest(helper.getOwnNumber(), helper.getContactNumber(contactName), 2L, helper.getMeetLocation(), reasonEditText.getText().toString()).toString());
                        new AsyncTask() {
                            private String locationAddress = "";

                            @Override
                            protected Object doInBackground(Object[] params) {
                                locationAddress = helper.getAddressFromLatLng(MeetAppHelper.meetingLatLng.latitude, MeetAppHelper.meetingLatLng.longitude);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                // The scheduled row stores helper.getScheduledTimeString() in the
                                // slot that the immediate path leaves empty.
                                meetingStore.insertMeeting(contactName, 0, helper.formatDateTime(DateTime.now()),
                                        helper.getScheduledTimeString(), Double.toString(MeetAppHelper.meetingLatLng.latitude), Double.toString(MeetAppHelper.meetingLatLng.longitude),
                                        locationAddress, MeetAppHelper.lastUpdateTime, "Pending", reasonEditText.getText().toString());

                                ContactSelectActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Answers.getInstance().logCustom(new CustomEvent("Scheduled meeting set"));
                                        Snackbar.make(contentLayout, "Request sent to " + contactName, Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Runs whether or not the schedule was possible.
                    confirmDialog.dismiss();
                }
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // Clears focus from the reason field after the dialog has closed.
                reasonEditText.clearFocus();
            }
        });
    }



    /**
     * Sets up the Uber ride button inside root. Each call builds a new server-token session
     * limited to the RIDE_WIDGETS scope from string resources, and initializes the SDK again with
     * it.
     */
    public void setupUberButton(View root, String locationName) {
        SessionConfiguration config = new SessionConfiguration.Builder()
                .setClientId(getResources().getString(R.string.uber_cli_id))
                .setServerToken(getResources().getString(R.string.uber_server_token))
                .setScopes(Arrays.asList(Scope.RIDE_WIDGETS))
                .build();

        UberSdk.initialize(config);

        final ServerTokenSession uberServerClient = new ServerTokenSession(config);

        RideRequestButton uberButton = (RideRequestButton) root.findViewById(R.id.uberButton);
        // The pickup is the user's position (deviceLatLng) with this looked-up address; the
        // drop-off is the meeting place (meetingLatLng) with locationName.
        String pickupLocationAddress = helper.getAddressFromLatLng(MeetAppHelper.deviceLatLng.latitude, MeetAppHelper.deviceLatLng.longitude);
        RideParameters.Builder builder = new RideParameters.Builder();
        RideParameters rideParams = builder
                .setPickupLocation(MeetAppHelper.deviceLatLng.latitude, MeetAppHelper.deviceLatLng.longitude, pickupLocationAddress, null)
                .setDropoffLocation(MeetAppHelper.meetingLatLng.latitude, MeetAppHelper.meetingLatLng.longitude, locationName, null)
                .build();


        RideRequestButtonCallback rideRequestCallback = new RideRequestButtonCallback() {
            @Override
            public void onRideInformationLoaded() {

            }

            @Override
            public void onError(ApiError rideError) {

            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }
        };


        // Ride parameters and the session are set before loadRideInformation asks for ride
        // details. The callback is attached after that call.
        uberButton.setRideParameters(rideParams);
        uberButton.setSession(uberServerClient);
        uberButton.loadRideInformation();
        uberButton.setCallback(rideRequestCallback);

    }





    /**
     * Chains two dialogs: choosing a date opens the time picker, and choosing a time stores all
     * fields. Cancelling either dialog finishes the activity, so a scheduled launch never reaches
     * the contact list without a time.
     */
    public void showDateTimePicker() {
        final Calendar currentDate = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.MeetAppDateTimePicker, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                scheduleYear = year;
                // DatePicker months run from 0 to 11. For example, March arrives as 2 and is
                // stored as 3.
                scheduleMonth = monthOfYear + 1;
                scheduleDay = dayOfMonth;
                TimePickerDialog timePickerDialog = new TimePickerDialog(ContactSelectActivity.this, R.style.MeetAppDateTimePicker, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        scheduleHour = hourOfDay;
                        scheduleMinute = minute;
                        // The hour stays in 24-hour form, and only the label changes. 12 (noon)
                        // gives "PM" and 0 (midnight) gives "AM".
                        if (scheduleHour >= 12) {
                            scheduleAmPm = "PM";
                        } else {
                            scheduleAmPm = "AM";
                        }

                        // Stores the pick in "meetapp_sp" under year, month, day, hour, minute and
                        // ampm. apply() writes asynchronously.
                        prefs = getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
                        prefsEditor = prefs.edit();
                        prefsEditor.putInt("year", scheduleYear);
                        prefsEditor.putInt("month", scheduleMonth);
                        prefsEditor.putInt("day", scheduleDay);
                        prefsEditor.putInt("hour", scheduleHour);
                        prefsEditor.putInt("minute", scheduleMinute);
                        prefsEditor.putString("ampm", scheduleAmPm);
                        prefsEditor.apply();
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false);

                timePickerDialog.setCancelable(true);
                timePickerDialog.show();
                timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                        ContactSelectActivity.this.finish();
                    }
                });
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE));
        datePickerDialog.setCancelable(true);
        // One second before now, so days before today are disabled while today stays selectable.
        // Times earlier today are not blocked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                ContactSelectActivity.this.finish();
            }
        });
    }


    /**
     * Only shows the sync dialog, and only when the service is bound and its socket is connected.
     * The sync request itself is sent by onOptionsItemSelected, which calls syncContacts even when
     * this branch shows the failure snackbar.
     */
    public void startSync() {
        if (meetService != null && meetService.socketConnected) {
            syncDialog.setMessage(Html.fromHtml("<b>Syncing contacts.. Please wait.</b>"));
            syncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            syncDialog.setIndeterminate(true);
            syncDialog.setCancelable(false);
            syncDialog.setProgress(0);
            syncDialog.show();
            // After 30000 ms without a DISSMISS_SYNC_DIALOG broadcast, the runnable makes the
            // dialog cancelable and changes its message.
            handler.postDelayed(syncTimeoutRunnable, syncTimeoutMillis);
        } else {
            Snackbar.make(contentLayout, Html.fromHtml("<font color=\"#f44336\"><b>Failed to reach MeetApp server</b></font>"), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Runs on the sync-done broadcast. It reloads the synced contacts, sorts them by name, swaps
     * them into the adapter (the contacts field is left alone), switches the empty state, closes
     * the dialog and cancels the timeout. Any exception is printed and logged, so a failed reload
     * leaves the old list shown.
     */
    public void dismissSyncDialog() {
        try {
            contactAdapter.contactItems = meetingStore.getSyncEntries();
            helper.sortByName(contactAdapter.contactItems);
            contactAdapter.notifyDataSetChanged();

            if (contactAdapter.contactItems.isEmpty()) {
                contactList.setVisibility(View.GONE);
                noContactsTextView.setVisibility(View.VISIBLE);
            } else {
                contactList.setVisibility(View.VISIBLE);
                noContactsTextView.setVisibility(View.GONE);
            }

            if (syncDialog.isShowing()) {
                syncDialog.dismiss();
            }

            // Removing the callback means a timeout cannot change a later sync's dialog after this
            // sync has finished.
            handler.removeCallbacks(syncTimeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "Exception in dissmisProgressDialog");
        }
    }


    /**
     * Shown on the SHOW_SCHEDULE_NOT_POSSIBLE_DIALOG broadcast. It cannot be cancelled, and its
     * only button finishes the activity.
     */
    public void showScheduleNotPossibleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactSelectActivity.this);
        builder.setIcon(R.drawable.error_icon_vector);
        builder.setTitle("Well, this is weired!");
        builder.setCancelable(false);
        builder.setMessage("You can't reach the destination in scheduled time. Either go back and use 'Heading now' or schedule with some delayed time.");
        builder.setPositiveButton("GO BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ContactSelectActivity.this.finish();
            }
        });
        builder.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_select, menu);

        // Every change to the query text filters the adapter, which swaps contactItems, so row
        // taps always resolve against the filtered list. Submitting only clears focus.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuSearchButton));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                contactAdapter.getFilter().filter(newText);
                return true;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        // Consumes home and sync. Any other item falls through to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.syncButton:
                startSync();
                // Sends the sync whenever a service instance is known, even if startSync found the
                // socket down and showed only the failure snackbar.
                if (meetService != null) meetService.syncContacts();
                Answers.getInstance().logCustom(new CustomEvent("Contacts synced."));
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);

        }
        return returnVal;
    }


    /**
     * Both actions are checked without regard to case. Any exception, such as a null action, is
     * only logged.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    if (intent.getAction().equalsIgnoreCase("com.telrivex.meetapp.SHOW_SCHEDULE_NOT_POSSIBLE_DIALOG")) {
                        showScheduleNotPossibleDialog();
                    }

                    if (intent.getAction().equalsIgnoreCase("com.telrivex.meetapp.DISSMISS_SYNC_DIALOG")) {
                        dismissSyncDialog();
                    }

                } catch (Exception e) {
                    Log.d(logTag, "BroadcastRx exception");
                }
            }
        }
    };


    /**
     * onServiceDisconnected clears serviceBound but leaves meetService pointing at the old
     * instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            meetService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only intentFireType. The picked schedule fields are not put in the bundle.
        super.onSaveInstanceState(outState);
        // Read back by onCreate when the activity is recreated.
        outState.putSerializable("INTENT_FIRE_TYPE", intentFireType);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(ContactSelectActivity.this, MeetAppService.class);
        // Starts the service first when it is not running, so that it can outlive this binding.
        // Binding alone with BIND_AUTO_CREATE would tie its life to the connection.
        if (!helper.isServiceRunning(MeetAppService.class)) {
            startService(intent);
        }
        // Binds on every resume and unbinds on every pause, also when onServiceConnected has not
        // run yet. meetService is set only once it has.
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        bannerAd.resume();
    }


    @Override
    protected void onPause() {
        // Unbinds only when the last bindService call returned true. The flag is reset so that a
        // second pause does not unbind twice.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        bannerAd.pause();
        super.onPause();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Both calls only ask the runtime to collect garbage, and neither is guaranteed to free
        // anything.
        System.gc();
        Runtime.getRuntime().gc();
    }


    @Override
    protected void onDestroy() {
        // Drops references to helpers, the service, the dialog and the adapter before the banner
        // is destroyed and the receiver unregistered.
        helper = null;
        meetService = null;
        intentFireType = null;
        prefs = null;
        prefsEditor = null;
        syncDialog = null;
        contactAdapter = null;
        bannerAd.destroy();
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
