/*
 * Shows the meetings stored for one contact as cards and lets the user accept, reject, cancel or
 * delete them. onCreate loads the contact's rows from MeetAppDatabaseHelper into meetingList, and
 * CardContentAdapter displays them. The adapter calls back onAccept and onRejectOrCancel with a
 * card position; these update the card and the database and send a response through
 * MeetAppService. The service is bound in onResume and unbound in onPause, so meetAppService is
 * set only after a binding connects. A GoogleApiClient connected in onCreate supplies the last
 * known location used to schedule accepted meetings, and it is disconnected in onDestroy.
 */
package com.telrivex.meetapp;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessagingActivity extends AppCompatActivity implements CardContentAdapter.MeetingActionListener
{
    private String contactName;
    private RecyclerView cardRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private List<MeetingRequest> meetingList = new ArrayList<>();
    private CardContentAdapter cardsContentAdapter;
    private ArrayList<ContentValues> storedMeetings = new ArrayList<>();
    private MeetAppDatabaseHelper databaseHelper;
    private MeetAppService meetAppService;
    private MeetAppHelper serviceHelper;
    private boolean serviceBound = false;
    private View parentView;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        parentView = findViewById(R.id.messagingActivityParentView);

        // Get extras from Home Activity
        contactName  = getIntent().getExtras().getString("contact_name");

        // Initialize databaseHelper instance to enable querying & inserts
        databaseHelper = new MeetAppDatabaseHelper(this);
        serviceHelper = new MeetAppHelper(this);

        // Nothing waits for this connection, and onConnected is empty. The accept task reads the
        // last location from the client later, whenever a meeting is accepted.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle connectionHint)
                    {

                    }

                    @Override
                    public void onConnectionSuspended(int i)
                    {
                        Log.d("MessagingActivity", "Failed to connect google API - Error: " + Integer.toString(i));
                    }
                })
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        getSupportActionBar().setTitle(contactName);

        // Fetch all previous stored meetings from DB and display them as cards
        storedMeetings = databaseHelper.getMeetingsForContact(contactName);
        for (int i = 0; i < storedMeetings.size(); i++)
        {
            MeetingRequest meet = new MeetingRequest();
            ContentValues row = storedMeetings.get(i);

            // Fields are filled from columns with other names, and the rest of this class reads
            // them back the same way: getContactName holds place_name, getStatus the schedule
            // time, getRequestDate req_timestamp, getLocation the status, getAddress the agenda,
            // getTimestamp time_to_travel and getType the row _id.
            meet.setContactName(row.getAsString("place_name"));
            meet.setStatus(row.getAsString("schedule_time"));
            meet.setRequestDate(row.getAsString("req_timestamp"));
            meet.setLocation(row.getAsString("status"));
            meet.setLatitude(row.getAsString("lat"));
            meet.setLongitude(row.getAsString("lon"));
            meet.setAddress(row.getAsString("agenda"));
            meet.setTimestamp(row.getAsLong("time_to_travel"));
            meet.setType(row.getAsInteger("_id"));

            // isSeen is true only when sent_or_received is 0. onRejectOrCancel uses it to choose
            // Canceled over Rejected, and onAccept starts an immediate trip only when it is false.
            int sentOrReceived = row.getAsInteger("sent_or_received");
            if(sentOrReceived == 0)
                meet.setSeen(true);
            else
                meet.setSeen(false);

            meetingList.add(meet);
        }

        // Core of this activity, displaying stored info
        cardRecyclerView = (RecyclerView) findViewById(R.id.cardRecyclerView);
        cardsContentAdapter = new CardContentAdapter(meetingList,this,this);
        cardRecyclerView.setAdapter(cardsContentAdapter);
        mLinearLayoutManager = new LinearLayoutManager(this);
        cardRecyclerView.setLayoutManager(mLinearLayoutManager);

        //Scroll view to last item on create
        mLinearLayoutManager.scrollToPosition(meetingList.size()-1);

        // A short tap does nothing; a long press asks for confirmation before the meeting is
        // deleted.
        cardRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getBaseContext(), new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
            }

            @Override
            public void onItemLongClick(View view, final int position)
            {
                // The card is taken from meetingList at press time, and its row id, held in
                // getType, is what the delete uses.
                final MeetingRequest meet = meetingList.get(position);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MessagingActivity.this);
                alertBuilder.setMessage("Delete this meeting?");
                alertBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        try
                        {
                            // If holders has no entry at this position, the exception is thrown
                            // before the database delete, so neither the row nor the card changes.
                            // The database row is deleted before the card leaves the adapter's
                            // list.
                            cardsContentAdapter.holders.get(position).setIsRecyclable(true);
                            databaseHelper.deleteMeeting(meet.getType());
                            cardsContentAdapter.meetings.remove(position);
                            cardsContentAdapter.notifyItemRemoved(position);
                            cardsContentAdapter.notifyItemRangeChanged(0, cardsContentAdapter.getItemCount());
                            cardsContentAdapter.notifyDataSetChanged();
                        }
                        catch (IndexOutOfBoundsException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                alertBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alertBuilder.show();
            }
        }));
    }

    // Whenever user accept the meeting request
    @Override
    public void onAccept(View cardView, int cardPosition)
    {
        // Accepting needs the live socket flag from MeetAppService; without it only an error
        // snackbar appears, and neither the card nor the database changes.
        if(MeetAppService.socketConnected)
        {
            final MeetingRequest item = meetingList.get(cardPosition);
            // As an initial step update the local stored status.
            item.setLocation("Accepted");
            meetingList.set(cardPosition, item);

            // Send a acceptance notification to the server
            meetAppService.sendMessage(serviceHelper.buildMeetingResponse(contactName, item.getLatitude().toString(), item.getLongitude().toString(), item.getStatus() , "Accepted"));
            // The database row is matched by contact and request timestamp, not by row id.
            databaseHelper.updateMeetingStatusByContact(contactName, item.getRequestDate(), "Accepted");

            // A non-empty schedule time means a planned meeting, so the leave time is worked out
            // off the main thread and the alarm is set from it.
            if (!item.getStatus().equals(""))
            {
                //Calculate travel duration and schedule routine
                AsyncTask<Void,Void,String> scheduleReqAcceptAsyncTask = new AsyncTask<Void, Void, String>()
                {
                    // Each task keeps its own leave time, so meetings accepted one after the other
                    // don't overwrite each other's.
                    private String mScheduledTime;

                    @Override
                    protected String doInBackground(Void... params)
                    {
                        try
                        {
                            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            //Calculate diff between estimated arrival time and the scheduled time
                            long secondsToTravel = serviceHelper.fetchTravelDuration(mLastLocation, item.getLatitude().toString(), item.getLongitude().toString());
                            DateTime reachDestTime = serviceHelper.parseDateTime(item.getStatus());
                            // Leave time is arrival time minus the travel seconds; for example, a
                            // meeting at 18:00 with 1500 seconds of travel gives 17:35.
                            DateTime leaveTime = reachDestTime.minusSeconds((int) secondsToTravel);
                            mScheduledTime = serviceHelper.formatDateTime(leaveTime);
                            Log.d("MessagingActivity","scheduleReqAcceptAsyncTask - Background COMPLETED");
                        }
                        catch (SecurityException f)
                        {
                            f.printStackTrace();
                            Log.d("MessagingActivity","scheduleReqAcceptAsyncTask - Location permission exception");
                            // Without location permission, travel time is unknown, so the leave
                            // time is the schedule time minus sp_notify_offset milliseconds,
                            // defaulting to MeetAppDatabaseHelper.TEN_MINUTES_MS.
                            DateTime reachDestTime = serviceHelper.parseDateTime(item.getStatus());
                            SharedPreferences meetAppSP = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
                            DateTime leaveTime = reachDestTime.minusMillis(meetAppSP.getInt("sp_notify_offset", MeetAppDatabaseHelper.TEN_MINUTES_MS));
                            mScheduledTime = serviceHelper.formatDateTime(leaveTime);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result)
                    {
                        // This runs on the main thread after doInBackground, so either branch
                        // above has already set this task's mScheduledTime.
                        databaseHelper.insertSchedule(item.getStatus(), item.getLatitude().toString(), item.getLongitude().toString(), contactName);
                        // The leave time is saved before scheduleAlarm runs, and scheduleAlarm
                        // gets its time from getScheduledTimeParts rather than from mScheduledTime
                        // directly.
                        serviceHelper.saveScheduledTime(mScheduledTime);
                        databaseHelper.getScheduleCount();
                        serviceHelper.scheduleAlarm(serviceHelper.getScheduledTimeParts(), item.getTimestamp(), item.getLatitude().toString(), item.getLongitude().toString(), contactName);
                        Log.d("MessagingActivity","scheduleReqAcceptAsyncTask - PostExecute COMPLETED");
                        super.onPostExecute(result);
                    }
                };

                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing behind them on the serial executor.
                scheduleReqAcceptAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            //Immidiet trip upon accept
            if(item.getStatus().equals("") && !(item.isSeen()))
            {
                SharedPreferences meetAppSP = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
                SharedPreferences.Editor editor = meetAppSP.edit();
                editor.putString("sp_latitude",item.getLatitude().toString());
                editor.putString("sp_longitude",item.getLongitude().toString());
                // commit writes synchronously, so the destination is stored before TripService is
                // started below.
                editor.commit();

                Intent trackerIntent = new Intent(this,TripService.class);
                trackerIntent.setAction("com.telrivex.meetapp.START_TRIP_IMMIDIET");
                // TripService gets the number looked up for this contact's name, and the place
                // name held in getContactName.
                trackerIntent.putExtra("send_location_updates_to", serviceHelper.getContactNumber(contactName));
                trackerIntent.putExtra("location_name",item.getContactName());
                startService(trackerIntent);

                // The meeting is marked Done by row id, and the activity closes, since the trip
                // has already begun.
                databaseHelper.setMeetingStatusById(item.getType(),"Done");
                finish();
            }
            Snackbar.make(parentView, Html.fromHtml("<font color=\"#43a047\"><b>Request accepted</b></font>"), Snackbar.LENGTH_LONG).show();
        }
        else
        {
            Snackbar.make(parentView, Html.fromHtml("<font color=\"#f44336\"><b>Failed to reach MeetApp server</b></font>"), Snackbar.LENGTH_LONG).show();
        }

    }

    // Whenever user reject the meeting request
    @Override
    public void onRejectOrCancel(View cardView, int cardPosition)
    {
        if (MeetAppService.socketConnected)
        {
            MeetingRequest item = meetingList.get(cardPosition);

            // && binds tighter than ||, so Canceled applies only to a seen card whose status is
            // Accepted or Pending. Any other card, for example an unseen Pending one, becomes
            // Rejected.
            if (item.getLocation().equals("Accepted") && item.isSeen() || item.getLocation().equals("Pending") && item.isSeen())
            {
                item.setLocation("Canceled");
                Snackbar.make(parentView, Html.fromHtml("<font color=\"#f44336\"><b>Request canceled</b></font>"), Snackbar.LENGTH_LONG).show();
                databaseHelper.updateMeetingStatusByContact(contactName, item.getRequestDate(), "Canceled");
            }
            else
            {
               item.setLocation("Rejected");
                Snackbar.make(parentView, Html.fromHtml("<font color=\"#f44336\"><b>Request rejected</b></font>"), Snackbar.LENGTH_LONG).show();
                databaseHelper.updateMeetingStatusByContact(contactName, item.getRequestDate(), "Rejected");
            }

            meetingList.set(cardPosition,item);
            // The response sends the status just set, read back from getLocation, with the
            // schedule time from getStatus.
            meetAppService.sendMessage(serviceHelper.buildMeetingResponse(contactName, item.getLatitude().toString(), item.getLongitude().toString(), item.getStatus(), item.getLocation()));
        }
        else
        {
            Snackbar.make(parentView, Html.fromHtml("<font color=\"#f44336\"><b>Failed to reach MeetApp server</b></font>"), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Finishing directly closes this screen without running the default back handling.
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Bind with MeetAppService
        Intent service = new Intent(this, MeetAppService.class);
        // The service is started before binding when it isn't running, so it keeps running after
        // onPause unbinds.
        if(!serviceHelper.isServiceRunning(MeetAppService.class))
            startService(service);
        // bindService only reports that a binding was requested; meetAppService stays unset until
        // onServiceConnected runs.
        serviceBound = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause()
    {
        // Unbind with service
        if (serviceBound)
        {
            // Unbinding here matches the bind in onResume, so each resume makes exactly one
            // binding.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onPause();
    }


    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // On successful service connection
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            meetAppService = binder.getService();
            serviceBound = true;
        }

        // When the service connection is lost unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag keeps onPause from unbinding a connection that is already gone.
            serviceBound = false;
        }
    };

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Both calls only ask the runtime to collect; neither forces a collection.
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the connect in onCreate; the helper and service references are then dropped with
        // the activity.
        mGoogleApiClient.disconnect();
        serviceHelper = null;
        meetAppService = null;
    }
}
