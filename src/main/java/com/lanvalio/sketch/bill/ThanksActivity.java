/*
 * Shows the thank-you layout that SubscribeActivity opens after a successful purchase, and reports
 * a screen view under its own class name each time it resumes.
 */
package com.lanvalio.sketch.bill;

import android.os.Bundle;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseActivity;
import com.google.android.gms.analytics.HitBuilders;

public class ThanksActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thanks);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName(ThanksActivity.class.getSimpleName().toString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
