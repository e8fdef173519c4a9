/*
 * Shows a seven-slide product tour with AppIntro2, with its text in the Calligraphy default font.
 * The action of the launching intent is read in onCreate and kept in launchAction. When Done is
 * pressed, onDonePressed uses that action to decide whether the registration screen comes next.
 * The activity finishes after Done in either case.
 */
package com.telrivex.meetapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IntroActivity extends AppIntro2
{
    /**
     * Stays null when the intent has no action or reading it fails; null never matches in
     * onDonePressed, so no registration screen follows.
     */
    private String launchAction = null;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply the default font set up in FontChanger
        // to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // A failure here is only printed, and the tour still runs with launchAction left null.
            launchAction = getIntent().getAction();
        }catch (Exception e)
        {
            e.printStackTrace();
        }


        //Hello
        addSlide(AppIntroFragment.newInstance("Welcome!", "Let's take a short product tour", R.drawable.meetapp_logo_vector, getResources().getColor(R.color.Purple_darken4)));
        //Registration
        addSlide(AppIntroFragment.newInstance("Hassel free login", "Tired of remembering username and password?\nRegister with your phone number & sync with your contacts!", R.drawable.security_icon_vector, getResources().getColor(R.color.Purple_darken4)));
        //Meeting management
        addSlide(AppIntroFragment.newInstance("Manage your meetings", "Corporate meeting or Coffee-talks,\nMeetApp can handle it all!", R.drawable.people_icon_vector, getResources().getColor(R.color.Purple_darken4)));
        //Smart Scheduler
        addSlide(AppIntroFragment.newInstance("Meet people,\nJust-In-Time", "Reach your meeting destination, just in time.\nSmart Schedular is here!", R.drawable.clock_icon_vector, getResources().getColor(R.color.Purple_darken4)));
        //Trip session(real time location updates)
        addSlide(AppIntroFragment.newInstance("Location tracking", "Get real time location updates during trip sessions!", R.drawable.run_icon_vector, getResources().getColor(R.color.Purple_darken4)));
        //Privacy & Enhancements
        addSlide(AppIntroFragment.newInstance("Privacy", "Full control over location sharing & secure link with MeetApp server!", R.drawable.lock_icon_vector, getResources().getColor(R.color.Purple_darken4)));
        //And more...
        addSlide(AppIntroFragment.newInstance("And much more!", "Tap on the tick to start using MeetApp", R.drawable.all_set_icon_vector, getResources().getColor(R.color.Purple_darken4)));

        // With no skip button the user can only leave by moving to the last slide and pressing
        // Done, or by going back.
        showSkipButton(false);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);
        // The constant comes first in equals, so a null action is safe. Only a launch with action
        // "from_splash_screen" goes on to RegistrationActivity; any other launch just closes the
        // tour.
        if("from_splash_screen".equals(launchAction))
        {
            Intent regIntent = new Intent(IntroActivity.this,RegistrationActivity.class);
            startActivity(regIntent);
        }
        // Finishing in both branches keeps the tour out of the back stack, so Back from
        // registration doesn't return to it.
        finish();
    }
}
