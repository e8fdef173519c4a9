/*
 * Checks the meetings list screen, which shows one row per named contact from the meetings table.
 * meetings registers the phone, starts the service and seeds four meeting rows: an unnamed one,
 * two for one contact and one for another. The first test reads the rows and opens messaging; the
 * second deletes by long press, reloads through the pull-to-refresh listener and deletes
 * everything until the empty text shows.
 */
package com.telrivex.meetapp;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.telrivex.meetapp.MeetingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyMeetingsTest {

    private static MeetAppDatabaseHelper meetings(String me) throws Exception {
        Host.registered(me, "ASHA");
        Host.meetAppService();
        // Consumes the relay's onOpen so it is not left for later takes.
        Host.relay.takeMessage("onOpen", 5000);
        MeetAppDatabaseHelper db = new MeetAppDatabaseHelper(Host.app());
        // A request from a number that is no contact: it has no name and gets no row.
        db.insertMeeting("", 1, "10/03/2024 10:00:00", "", "28.7", "77.2", "", 0, "Pending", "");
        // Ravi's latest request is the March one, though "20/02" sorts after "05/03" as text.
        db.insertMeeting("Ravi", 0, "20/02/2024 11:00:00", "", "28.7", "77.2", "", 0, "Rejected", "");
        db.insertMeeting("Ravi", 1, "05/03/2024 10:00:00", "", "28.7", "77.2", "", 0, "Pending", "");
        db.insertMeeting("Meena", 0, "01/02/2024 08:00:00", "", "28.7", "77.2", "", 0, "Accepted", "");
        return db;
    }

    private static String row(RecyclerView list, int position, int id) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    @Test
    public void oneRowPerContactWithItsLatestRequestOpensMessaging() throws Exception {
        meetings("+919813000041");
        MyMeetingsActivity activity = Robolectric.buildActivity(MyMeetingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_meetings_recycler_view);
        // Position 1 binding shows both rows are laid out before they are read.
        assertTrue(Host.await(() -> list.findViewHolderForAdapterPosition(1) != null, 2000));
        assertEquals(2, list.getAdapter().getItemCount());
        // Two rows, not three: the unnamed request is left out, and the contact with two requests
        // appears once.
        assertEquals(2, list.getChildCount());
        assertEquals("Ravi", row(list, 0, R.id.contactNameRecycler));
        // The date shown is the later of that contact's two requests.
        assertTrue(row(list, 0, R.id.requestDateRecycler).startsWith("05/03/2024 10:00"));
        assertEquals("Meena", row(list, 1, R.id.contactNameRecycler));

        // Tapping a row opens messaging with that row's contact name as the extra.
        touch(list, 0, false);
        Intent messaging = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), messaging.getComponent().getClassName());
        assertEquals("Ravi", messaging.getStringExtra("contact_name"));
    }

    @Test
    public void rowsAreDeletedReloadedOnPullAndTheEmptyTextShown() throws Exception {
        MeetAppDatabaseHelper db = meetings("+919813000042");
        MyMeetingsActivity activity = Robolectric.buildActivity(MyMeetingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_meetings_recycler_view);
        // A held touch on position 1, then confirming the prompt, deletes that contact's meetings
        // only.
        touch(list, 1, true);
        confirm();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(db.getMeetingsForContact("Meena").isEmpty());
        assertEquals(2, db.getMeetingsForContact("Ravi").size());

        // Pulling the list down shows a request that came meanwhile.
        db.insertMeeting("Meena", 1, "06/03/2024 09:00:00", "", "28.7", "77.2", "", 0, "Pending", "");
        // The widget calls this once the pull is let go (its spinner animation isn't run here).
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout, so reflection reads it to call onRefresh
        // directly.
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(activity.findViewById(R.id.swipeRefresh))).onRefresh();
        // Two seconds of looper time let the reload finish before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The newly inserted request brings the deleted contact's row back, from 1 to 2.
        assertEquals(2, list.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.deleteAllMeetings);
        confirm();
        assertTrue(db.getDistinctContacts().isEmpty());
        // After deleting all, the list is expected hidden and the empty-state text shown.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(activity.findViewById(R.id.noMeetingsAvailableTextview).isShown());
    }
}
