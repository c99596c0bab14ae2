package com.lanvalio.sketch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * A home-screen entry that opens one screen.
 */
public class HomeEntryListener implements View.OnClickListener {
    private final Activity activity;
    private final Class<? extends Activity> screen;

    public HomeEntryListener(Activity activity, Class<? extends Activity> screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, screen));
    }
}
