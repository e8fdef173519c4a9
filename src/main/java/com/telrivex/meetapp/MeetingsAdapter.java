/*
 * Feeds a list of MeetingRequest objects into a RecyclerView. onCreateViewHolder inflates one row
 * layout and wraps it in an anonymous MeetingViewHolder, which looks up the row's child views
 * once. onBindViewHolder passes each position to bindMeeting, which fills the name, status,
 * formatted date, letter avatar, direction icon and status colour. The constructor keeps a
 * reference to the caller's list, so removals made during binding change that list too.
 */
package com.telrivex.meetapp;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Adapter class used to bind Meeting items with the meetings Recycler view.
 */

public class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.MeetingViewHolder> {

    private Context context;

    private ArrayList<MeetingRequest> meetings = new ArrayList<>();
    /**
     * Built from the context. bindMeeting uses it to parse the stored request date text and
     * reformat it for display.
     */
    private MeetAppHelper timeFormatter;

    /**
     * avatarStyle and avatarDrawable are reassigned on every bind and used only within that call.
     */
    private ColorGenerator avatarStyle;
    private TextDrawable avatarDrawable;

    public MeetingsAdapter(Context context, ArrayList<MeetingRequest> meetings)
    {
        this.context = context;
        this.meetings = meetings;
        timeFormatter = new MeetAppHelper(context);
    }

    public void bindMeeting(MeetingViewHolder holder, int position)
    {
        try {
            // Visibility and gravity are reset on each bind because a recycled holder keeps
            // whatever the previous row set.
            holder.requestStatusView.setVisibility(View.GONE);
            holder.directionIconView.setVisibility(View.GONE);
            holder.requestDateView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            holder.contactNameView.setGravity(Gravity.CENTER);

            try{
                // An entry with an empty contact name is removed and the view is notified. A null
                // name throws here; the exception is caught and reported to Crashlytics, and
                // binding continues.
                if(meetings.get(position).getContactName().equals("")){
                    meetings.remove(position);
                    notifyItemRemoved(position);
                    notifyDataSetChanged();
                }
            }catch (Exception ex){
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
            holder.contactNameView.setText(meetings.get(position).getContactName());
            holder.requestStatusView.setText(meetings.get(position).getStatus());
            holder.requestDateView.setText(timeFormatter.formatDateTimeLocale(timeFormatter.parseDateTime(meetings.get(position).getRequestDate())));

            String name = meetings.get(position).getContactName();
            avatarStyle = ColorGenerator.MATERIAL;
            // The avatar is the uppercased first letter of the name on a round 100 by 100
            // drawable, so "maria" shows "M". The colour is picked at random on every bind, so a
            // rebound row can change colour. An empty name makes substring throw, and the outer
            // catch ends the bind.
            avatarDrawable = TextDrawable.builder()
                    .beginConfig()
                    .width(100)
                    .height(100)
                    .endConfig()
                    .buildRound(name.substring(0, 1).toUpperCase(), avatarStyle.getRandomColor());
            holder.contactIconView.setImageDrawable(avatarDrawable);

            if (meetings.get(position).getType() == 0) {
                holder.directionIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sent_icon_vector));
            } else {
                holder.directionIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.received_icon_vector));
            }

            // A status outside these five keeps the colour the recycled view already had. A null
            // status throws in the switch, and the outer catch handles it.
            switch (meetings.get(position).getStatus()) {
                case "Pending":
                    holder.requestStatusView.setTextColor(context.getResources().getColor(R.color.Orange_accent4));
                    break;
                case "Accepted":
                    holder.requestStatusView.setTextColor(context.getResources().getColor(R.color.Green_darken1));
                    break;
                case "Rejected":
                    holder.requestStatusView.setTextColor(context.getResources().getColor(R.color.Red_darken1));
                    break;
                case "Canceled":
                    holder.requestStatusView.setTextColor(context.getResources().getColor(R.color.md_pink_400));
                    break;
                case "Missed":
                    holder.requestStatusView.setTextColor(context.getResources().getColor(R.color.Blue_accent3));
                    break;
            }
        }catch (Exception ex){
            // Any failure is swallowed so one bad entry never crashes the list. That row may be
            // left only partly filled.
            ex.printStackTrace();
        }
    }

    public MeetingViewHolder createMeetingViewHolder(ViewGroup parent, int viewType)
    {
        ViewGroup view = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.my_meetings_recyclerview_layout, parent, false);
        // An anonymous subclass is needed because MeetingViewHolder is abstract. Its toString only
        // defers to the parent.
        return new MeetingViewHolder(view) {
            @Override
            public String toString() {
                return super.toString();
            }
        };
    }

    @Override
    public MeetingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMeetingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MeetingViewHolder holder, int position) {
        bindMeeting(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list is counted as empty.
        return (meetings != null)?meetings.size():0;
    }

    /**
     * Keeps references to one row's child views, found once when the row is inflated, so binding
     * avoids repeated findViewById calls. Its own itemView field holds the same view that is
     * passed to the parent constructor.
     */
    public abstract class MeetingViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView contactNameView;
        public ImageView contactIconView;
        public TextView requestDateView;
        public ImageView directionIconView;
        public TextView requestStatusView;

        public MeetingViewHolder(View itemView) {
            super(itemView);
            contactNameView = (TextView) itemView.findViewById(R.id.contactNameRecycler);
            contactIconView = (ImageView) itemView.findViewById(R.id.contactIconRecycler);
            requestDateView = (TextView) itemView.findViewById(R.id.requestDateRecycler);
            requestStatusView = (TextView) itemView.findViewById(R.id.requestStatusRecycler);
            directionIconView = (ImageView) itemView.findViewById(R.id.sentOrReceivedIcon);
            this.itemView = itemView;
        }
    }
}
