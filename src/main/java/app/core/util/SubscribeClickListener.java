package app.core.util;

import android.view.View;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * The subscribe button: login, the account permission, then the purchase.
 */
public class SubscribeClickListener implements View.OnClickListener {
    private final SubscribeActivity activity;

    public SubscribeClickListener(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.checkSubscription();
    }
}
