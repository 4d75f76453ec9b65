/*
 * Shows the app's preference screen and records a screen view for it first. When the activity is
 * created, it sends an app-view hit named SettingsPage through the application's APP_TRACKER. It
 * then places a PrefsFragment over the window's content area.
 */
package com.belsania.screensprofree.activity;

import android.app.Activity;
import android.os.Bundle;

import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.fragment.PrefsFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the running Application to be an SVApplication, and the hit is sent
        // before the fragment transaction is attempted.
        Tracker tracker = ((SVApplication) getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("SettingsPage");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // The fragment replaces android.R.id.content, the window's root content view, so no layout
        // is inflated here; any exception from the transaction is printed and swallowed, and
        // onCreate still returns normally.
        try {
            // Display the fragment as the main content.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
