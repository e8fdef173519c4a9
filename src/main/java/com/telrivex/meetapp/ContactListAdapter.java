/*
 * Shows contacts one row each, with name and number, and lets a search change which contacts are
 * shown. getItemCount and onBindViewHolder both read contactItems, so rows follow whatever list
 * that field holds when the view is next laid out. The filter is built once, on the first
 * getFilter call, and is given this adapter and the list current at that moment.
 */
package com.telrivex.meetapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter class used to bind synced contacts with the contact select Recycler view. Searching
 * goes through ContactFilter, which replaces contactItems with the matching contacts.
 */

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> implements Filterable {

    private Context context;

    /**
     * The contacts shown, one row each. ContactFilter sets it to the search results, and the
     * activity reads the tapped contact from it by position.
     */
    public ArrayList<ContactItem> contactItems;

    private ContactFilter contactFilter;

    public ContactListAdapter(ArrayList<ContactItem> contactItems, Context context)
    {
        this.contactItems = contactItems;
        this.context = context;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here, because RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // The position is below getItemCount, which reads this same list, so get stays in range as
        // long as the list is not replaced between count and bind.
        ContactItem contact = contactItems.get(position);
        holder.contactNameView.setText(contact.getName());
        holder.contactNumberView.setText(contact.getNumber());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return (contactItems != null) ? contactItems.size() : 0;
    }

    /**
     * The filter searches the list this adapter shows when the first search starts, so each new
     * search text is matched against all those contacts, not against the previous results.
     */
    @Override
    public Filter getFilter() {
        // Built only once, so later calls return the same filter, which keeps the list it was
        // created with even after contactItems is replaced.
        if (contactFilter == null) {
            contactFilter = new ContactFilter(this, contactItems);
        }
        return contactFilter;
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView contactNameView;
        public TextView contactNumberView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            contactNameView = (TextView) itemView.findViewById(R.id.contactItemName);
            contactNumberView = (TextView) itemView.findViewById(R.id.contactItemNumber);
        }
    }
}
