package app.core.util;

import android.view.View;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * The one-ad button: plays a rewarded ad instead of subscribing.
 */
public class AdsClickListener implements View.OnClickListener {
    private final SubscribeActivity activity;

    public AdsClickListener(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openAds();
    }
}
