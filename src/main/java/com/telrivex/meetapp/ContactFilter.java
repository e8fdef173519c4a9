/*
 * Narrows the contact list for search by a case-insensitive substring match on each contact's
 * name. performFiltering builds the matching list from the source list given to the constructor.
 * publishResults puts that list into the adapter's contactItems and refreshes the view. The filter
 * never modifies the source list, so clearing the query brings back every contact.
 */
package com.telrivex.meetapp;

import android.widget.Filter;

import java.util.ArrayList;

/**
 * A filter used by the Contact search functionality.
 */

public class ContactFilter extends Filter {
    private ContactListAdapter adapter;
    private ArrayList<ContactItem> items;

    public ContactFilter(ContactListAdapter adapter, ArrayList<ContactItem> src) {
        this.adapter = adapter;
        this.items = src;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // A null or empty query returns the source list itself, not a copy. Otherwise both sides
        // are lowercased, so the query "an" matches "Anna" and "DAN" alike.
        if (constraint != null && constraint.length() > 0) {
            constraint = constraint.toString().toLowerCase();
            ArrayList<ContactItem> filterList = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                String contactName = items.get(i).getName();
                if (contactName.toLowerCase().contains(constraint)) {
                    filterList.add(items.get(i));
                }
            }
            filterResults.count = filterList.size();
            filterResults.values = filterList;
        } else {
            filterResults.count = items.size();
            filterResults.values = items;
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The cast assumes values is always an ArrayList of ContactItem, which both branches of
        // performFiltering guarantee.
        adapter.contactItems = (ArrayList<ContactItem>)results.values;
        adapter.notifyDataSetChanged();
    }

}
