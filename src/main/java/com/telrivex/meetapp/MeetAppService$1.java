package com.telrivex.meetapp;

import android.widget.Toast;

class MeetAppService$1 implements Runnable{
    String message;
    MeetAppService service;

    @Override
    public void run() {
        Toast.makeText(service.getBaseContext(), message, Toast.LENGTH_LONG).show();
    }
}
