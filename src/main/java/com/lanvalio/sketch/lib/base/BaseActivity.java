package com.lanvalio.sketch.lib.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lanvalio.sketch.R;

/**
 * Root of the app's screens: holds the analytics tracker that each screen reports its views to.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
    }
}
