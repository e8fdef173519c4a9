/*
 * Holds the data of one meeting request and is filled through setters. A new instance starts
 * unseen, and every other field stays null or zero until it is set.
 */
package com.telrivex.meetapp;

/**
 * Model class that represents a meeting request.
 */

public class MeetingRequest {

    private String contactName;
    private String requestDate;
    private String status;
    private long timestamp;
    private String location;
    /**
     * Boxed and null until setLatitude or setLongitude is called, so callers must check for null
     * before unboxing.
     */
    private Double latitude;
    private Double longitude;
    private String address;
    /**
     * MeetingsAdapter shows the sent icon for 0 and the received icon for any other value.
     */
    private int type;
    private boolean seen;

    public MeetingRequest()
    {
        seen = false;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * Takes text and parses it with Double.parseDouble, so "45.5" is stored as 45.5. Null text
     * throws NullPointerException and non-numeric text throws NumberFormatException; either way
     * the previous value stays.
     */
    public void setLatitude(String latitude) {
        this.latitude = Double.parseDouble(latitude);
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Parses its text the same way as setLatitude, with the same exceptions.
     */
    public void setLongitude(String longitude) {
        this.longitude = Double.parseDouble(longitude);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
