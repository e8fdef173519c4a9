/*
 * Application class that, when the process starts, turns on Crashlytics reporting through Fabric
 * and sets Calligraphy's default font to fontPath, with R.attr.fontPath as the per-view font
 * attribute.
 */
package com.telrivex.meetapp;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class FontChanger extends Application
{
    public String fontPath = "fonts/TitilliumWeb.ttf";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric.with(this,new Crashlytics());
        //Initialize my font for all text view
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(fontPath)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
}
