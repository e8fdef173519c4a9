/*
 * Turns a list of meeting records into cards in a RecyclerView. onCreateViewHolder inflates a
 * card, keeps its holder from being recycled and wires the three buttons to the
 * MeetingActionListener, then redraws the position the listener acted on. onBindViewHolder records
 * the holder in holders and sets margins, texts, the status colour and button visibility from the
 * record. Stored times go through MeetAppHelper, which parses the stored text and formats it for
 * the user; text that fails to parse is shown as stored.
 */
package com.telrivex.meetapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class used to bind the meeting requests with one contact as cards in
 * MessagingActivity. Each card shows a meeting's details and the buttons that still apply to it:
 * accept and reject for a received request that is Pending, cancel for a sent one that is
 * Pending, none once it is decided. The buttons hand the card to the MeetingActionListener.
 *
 * MessagingActivity fills MeetingRequest with its own mapping of the database columns, which
 * this adapter reads the same way: getContactName() is the place name, getStatus() the
 * scheduled time ("" for a meeting right away), getLocation() the status, getAddress() the
 * agenda, getTimestamp() the travel time in seconds, and isSeen() is true for a request I sent.
 */

public class CardContentAdapter extends RecyclerView.Adapter<CardContentAdapter.CardViewHolder> {

    /**
     * Receives the button taps of the cards, with the tapped card and its position.
     */
    public interface MeetingActionListener {
        /**
         * The adapter passes the card's current position and redraws that position once the call
         * returns, so a change the listener makes to the meeting shows at once.
         */
        void onAccept(View cardView, int cardPosition);
        /**
         * Called for both the reject and the cancel button, whichever the card shows.
         */
        void onRejectOrCancel(View cardView, int cardPosition);
    }

    private Context context;
    private MeetingActionListener actionListener;
    /**
     * Used to parse and format the stored times and to format travel durations. It is built once
     * per adapter from the same context.
     */
    private MeetAppHelper timeFormatter;

    /**
     * The meetings shown, one card each. It is the caller's list itself, not a copy, so a meeting
     * removed here is gone from the caller's list too.
     */
    public List<MeetingRequest> meetings;

    /**
     * The holder last bound at each position. Holders are made non-recyclable when created, so a
     * caller that removes a card sets its holder recyclable again through this list.
     */
    public ArrayList<CardViewHolder> holders = new ArrayList<>();

    /**
     * Keeps the caller's list as given; nothing is bound until the RecyclerView asks for cards.
     */
    public CardContentAdapter(List<MeetingRequest> meetings, Context context, MeetingActionListener actionListener)
    {
        this.meetings = meetings;
        this.context = context;
        this.actionListener = actionListener;
        timeFormatter = new MeetAppHelper(context);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches item views itself.
        View view = LayoutInflater.from(context).inflate(R.layout.card_meeting, parent, false);
        final CardViewHolder holder = new CardViewHolder(view);
        // A holder that is never recycled keeps its own views. This is why holders can hand back
        // the holder for a position until a caller makes it recyclable again.
        holder.setIsRecyclable(false);

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at creation, because inserts and
                // removals above the card shift it. NO_POSITION means the card is being removed or
                // not laid out yet, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    actionListener.onAccept(holder.itemView, position);
                    // The listener changes the meeting in place; show its new status and buttons.
                    notifyItemChanged(position);
                }
            }
        });

        // One listener serves both buttons because a card shows at most one of them: reject on a
        // received pending request, cancel on a sent one.
        View.OnClickListener rejectOrCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    actionListener.onRejectOrCancel(holder.itemView, position);
                    notifyItemChanged(position);
                }
            }
        };
        holder.rejectButton.setOnClickListener(rejectOrCancel);
        holder.cancelButton.setOnClickListener(rejectOrCancel);

        return holder;
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Pads with nulls so that set can reach the position. Binding position 3 into an empty
        // list adds four nulls, then stores the holder at index 3; slots never bound stay null.
        while (holders.size() <= position) {
            holders.add(null);
        }
        holders.set(position, holder);

        MeetingRequest meeting = meetings.get(position);
        boolean sentByMe = meeting.isSeen();
        String status = meeting.getLocation();

        // Sent cards lean to the end of the screen, received ones to the start.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.cardView.getLayoutParams();
        // dp scales by screen density, so at density 2.0 the margins are 16 and 96 pixels.
        int near = dp(8), far = dp(48);
        params.setMarginStart(sentByMe ? far : near);
        params.setMarginEnd(sentByMe ? near : far);
        holder.cardView.setLayoutParams(params);

        holder.directionView.setText(sentByMe ? "Sent" : "Received");
        holder.statusView.setText(status);
        // The colour from the layout is put back first, so a status with no colour of its own does
        // not keep the colour left by an earlier binding of this view.
        holder.statusView.setTextColor(holder.defaultStatusColor);
        // A switch on a null String throws NullPointerException, hence the check. A null status
        // shows as empty text in the default colour.
        if (status != null) {
            switch (status) {
                case "Pending":
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.Orange_accent4));
                    break;
                case "Accepted":
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.Green_darken1));
                    break;
                case "Rejected":
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.Red_darken1));
                    break;
                case "Canceled":
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.md_pink_400));
                    break;
                case "Missed":
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.Blue_accent3));
                    break;
            }
        }

        holder.placeView.setText(meeting.getContactName());

        String scheduledTime = meeting.getStatus();
        if (scheduledTime == null || scheduledTime.equals("")) {
            holder.timeView.setText("Meet now");
        } else {
            holder.timeView.setText("Meet at " + formatTime(scheduledTime));
        }

        String agenda = meeting.getAddress();
        // A blank agenda, including one of only spaces, hides the row instead of showing a bare
        // label.
        if (agenda == null || agenda.trim().equals("")) {
            holder.agendaView.setVisibility(View.GONE);
        } else {
            holder.agendaView.setText("Agenda: " + agenda);
            holder.agendaView.setVisibility(View.VISIBLE);
        }

        // Zero or a negative value hides the row. A positive value is seconds, which
        // formatDuration turns into text.
        if (meeting.getTimestamp() > 0) {
            holder.travelTimeView.setText("Travel time: " + timeFormatter.formatDuration(meeting.getTimestamp()));
            holder.travelTimeView.setVisibility(View.VISIBLE);
        } else {
            holder.travelTimeView.setVisibility(View.GONE);
        }

        String requestDate = meeting.getRequestDate();
        if (requestDate == null || requestDate.equals("")) {
            holder.requestDateView.setVisibility(View.GONE);
        } else {
            holder.requestDateView.setText("Requested " + formatTime(requestDate));
            holder.requestDateView.setVisibility(View.VISIBLE);
        }

        // Only a Pending request can still be answered: the receiver accepts or rejects it, the
        // sender cancels it.
        boolean pending = "Pending".equals(status);
        // A received Pending request shows accept and reject. A sent Pending request shows cancel.
        // Any other status hides all three buttons and, below, their container.
        holder.acceptButton.setVisibility(pending && !sentByMe ? View.VISIBLE : View.GONE);
        holder.rejectButton.setVisibility(pending && !sentByMe ? View.VISIBLE : View.GONE);
        holder.cancelButton.setVisibility(pending && sentByMe ? View.VISIBLE : View.GONE);
        holder.buttonsView.setVisibility(pending ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list shows no cards.
        return (meetings != null) ? meetings.size() : 0;
    }

    /**
     * Shows a stored dd/MM/yyyy HH:mm:ss time in the user's 12 or 24 hour format, or as stored
     * when it does not parse.
     */
    private String formatTime(String storedTime) {
        // Only IllegalArgumentException falls back to the stored text; any other exception from
        // parsing or formatting reaches onBindViewHolder.
        try {
            return timeFormatter.formatDateTimeLocale(timeFormatter.parseDateTime(storedTime));
        } catch (IllegalArgumentException e) {
            return storedTime;
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public View cardView;
        public TextView directionView;
        public TextView statusView;
        public TextView placeView;
        public TextView timeView;
        public TextView agendaView;
        public TextView travelTimeView;
        public TextView requestDateView;
        public View buttonsView;
        public Button acceptButton;
        public Button rejectButton;
        public Button cancelButton;
        private ColorStateList defaultStatusColor;

        public CardViewHolder(View itemView) {
            super(itemView);
            // onBindViewHolder casts this view's layout params to FrameLayout.LayoutParams, so in
            // card_meeting this view must sit directly inside a FrameLayout.
            cardView = itemView.findViewById(R.id.meetingCard);
            directionView = (TextView) itemView.findViewById(R.id.meetingCardDirection);
            statusView = (TextView) itemView.findViewById(R.id.meetingCardStatus);
            placeView = (TextView) itemView.findViewById(R.id.meetingCardPlace);
            timeView = (TextView) itemView.findViewById(R.id.meetingCardTime);
            agendaView = (TextView) itemView.findViewById(R.id.meetingCardAgenda);
            travelTimeView = (TextView) itemView.findViewById(R.id.meetingCardTravelTime);
            requestDateView = (TextView) itemView.findViewById(R.id.meetingCardRequestDate);
            buttonsView = itemView.findViewById(R.id.meetingCardButtons);
            acceptButton = (Button) itemView.findViewById(R.id.meetingCardAcceptButton);
            rejectButton = (Button) itemView.findViewById(R.id.meetingCardRejectButton);
            cancelButton = (Button) itemView.findViewById(R.id.meetingCardCancelButton);
            // Captured before any binding changes the colour, so onBindViewHolder can reset the
            // status text to it.
            defaultStatusColor = statusView.getTextColors();
        }
    }
}
