/*
 * Plain holder of a contact's name and phone number, filled through its setters. Both fields stay
 * null until they are set.
 */
package com.telrivex.meetapp;

/**
 * Model class that represents a synced contact: its name and its phone number.
 */

public class ContactItem {

    private String contactName;
    private String number;

    public String getName() {
        return contactName;
    }

    public void setName(String contactName) {
        this.contactName = contactName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
