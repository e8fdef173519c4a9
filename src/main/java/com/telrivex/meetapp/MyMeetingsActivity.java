/*
 * Shows one row per contact stored in the meeting database, each with that contact's latest
 * request timestamp, and lets the user open a conversation or delete meetings. loadMeetings
 * rebuilds the shared meetings list from MeetAppDatabaseHelper and sets up the RecyclerView again.
 * It runs in onCreate, on every onResume, after each delete and after a swipe refresh. Row clicks
 * read the same meetings list by position, so the list and the adapter must stay in step. While
 * resumed, the activity starts MeetAppService if it is not running, binds to it and releases the
 * binding in onPause.
 */
package com.telrivex.meetapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyMeetingsActivity extends AppCompatActivity {

    private static String TAG = "MyMeetingsActivity";
    private RecyclerView meetingsRecycler;
    private MeetingsAdapter adapter;
    /**
     * Refilled in place by loadMeetings and handed to the adapter; the click handlers index it by
     * adapter position, so it must not change without the adapter being set up again.
     */
    private ArrayList<MeetingRequest> meetings = new ArrayList<>();
    private MeetAppHelper helper;
    private MeetAppDatabaseHelper meetingStore;

    private MeetAppService meetAppService; //MeetApp service
    /**
     * True from a successful bindService call until onPause unbinds or the connection drops, so
     * the connection is never unbound twice.
     */
    private boolean serviceBound = false;

    private AdView bannerAd;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_meetings);

        helper = new MeetAppHelper(MyMeetingsActivity.this);

        meetingStore = new MeetAppDatabaseHelper(MyMeetingsActivity.this);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the touch listener is added, because loadMeetings is what assigns
        // meetingsRecycler; until then the field is still null.
        loadMeetings();

        meetingsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getBaseContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens the conversation for the tapped contact, passing its name and the latest
                // request timestamp shown in that row.
                Intent i = new Intent(getBaseContext(), MessagingActivity.class);
                i.putExtra("contact_name", meetings.get(position).getContactName());
                i.putExtra("req_timestamp", meetings.get(position).getRequestDate());
                startActivity(i);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Kept in fields so the DELETE callback, which runs later, knows which contact was
                // long-pressed.
                selectedContactName = meetings.get(position).getContactName();
                selectedRequestTimestamp = meetings.get(position).getRequestDate();
                AlertDialog.Builder dialog = new AlertDialog.Builder(MyMeetingsActivity.this);
                dialog.setIcon(R.drawable.delete_icon_vector);
                dialog.setTitle("Delete meeting");
                dialog.setMessage("Are you sure? Scheduled meetings will be canceled.");
                dialog.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes every stored meeting for this contact, not only the latest
                        // request, then reloads so the row disappears.
                        meetingStore.deleteMeetingsByContact(selectedContactName);
                        loadMeetings();
                    }
                });
                dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            }
        }));

        bannerAd = (AdView) findViewById(R.id.MyMeetingsActivityBannerAd);
        final AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * Set on each long-press and read when DELETE is confirmed; a later long-press overwrites
     * them.
     */
    private String selectedContactName;
    private String selectedRequestTimestamp;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_meetings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the Up arrow opens the clear-all confirmation, and every item still
        // falls through to the superclass handler.
        if (item.getItemId() != android.R.id.home) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Are you sure?");
            dialog.setTitle("Delete?");
            dialog.setIcon(R.drawable.delete_icon_vector);
            dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the whole meetings table, after which loadMeetings finds no contacts
                    // and shows the empty-state text.
                    meetingStore.resetMeetingsTable();
                    loadMeetings();
                }
            });
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadMeetings() {

        TextView noMeetingsText = (TextView) findViewById(R.id.noMeetingsAvailableTextview);

        ArrayList<String> distinctContacts = meetingStore.getDistinctContacts();
        ArrayList<String> lastMeetingsTimestamps = new ArrayList<>();
        ArrayList<ArrayList<String>> allTimestamps = new ArrayList<>();
        // Cleared before refilling so that repeated loads do not duplicate rows.
        meetings.clear();
        for (int i = 0; i < distinctContacts.size(); i++) {
            // A meeting with no contact name gets no row.
            if (distinctContacts.get(i).equals("")) continue;
            // Gathers all request timestamps for this contact and keeps the last element of the
            // sorted list as the row date; a contact with three requests gives one row showing
            // whichever timestamp sortDateStrings puts last.
            ArrayList<String> thistimestamps = meetingStore.getRequestTimestamps(distinctContacts.get(i));
            ArrayList<String> sortedTimestamps = helper.sortDateStrings(thistimestamps);
            lastMeetingsTimestamps.add(sortedTimestamps.get(sortedTimestamps.size() - 1));

            MeetingRequest m = new MeetingRequest();
            m.setType(0);
            m.setContactName(distinctContacts.get(i));
            m.setStatus("Pending");
            m.setRequestDate(sortedTimestamps.get(sortedTimestamps.size() - 1));
            meetings.add(m);
        }

        // The recycler and its layout manager are looked up and set on every load, and a new
        // adapter is attached whenever the list is not empty.
        meetingsRecycler = (RecyclerView) findViewById(R.id.my_meetings_recycler_view);
        meetingsRecycler.setHasFixedSize(true);
        meetingsRecycler.setLayoutManager(new LinearLayoutManager(this));

        // With no rows, the list is hidden and the empty-state text is shown; the refresh listener
        // is attached only in the non-empty branch.
        if (meetings.isEmpty()) {
            meetingsRecycler.setVisibility(View.GONE);
            noMeetingsText.setVisibility(View.VISIBLE);
        } else {
            meetingsRecycler.setVisibility(View.VISIBLE);
            noMeetingsText.setVisibility(View.GONE);

            adapter = new MeetingsAdapter(this, meetings);
            meetingsRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.Purple_darken1));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The reload runs after a 1250 ms delay, which keeps the spinner visible
                    // briefly; the Handler is created on the main thread where onRefresh runs, so
                    // loadMeetings updates views on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMeetings();
                            swipeRefresh.setRefreshing(false);
                        }
                    }, 1250);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(MyMeetingsActivity.this, MeetAppService.class);
        // Starting the service before binding keeps it running after onPause unbinds; a service
        // only bound with BIND_AUTO_CREATE stops once its last client unbinds.
        if (!helper.isServiceRunning(MeetAppService.class))
            startService(intent);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Reloads on every resume so meetings stored while this screen was hidden appear on
        // return.
        loadMeetings();
    }

    @Override
    protected void onPause() {
        // serviceBound is set by bindService, so a binding whose callback has not run yet is
        // released too.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onPause();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            // Keeps the service instance from the local binder so it can be called directly while
            // bound.
            meetAppService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
}
