package com.google.android.gms.ads;

// Stand-in for AdMob's rewarded ad (ad services are not rebuilt here): an ad never fills, so
// load() answers with the listener's failure and no reward is ever earned.

import android.app.Activity;

public class RewardedAd {

    public RewardedAd(Activity activity) {
    }

    public void load(RewardedAdListener listener) {
        listener.onAdFailedToLoad("No fill");
    }

    public void show() {
    }

    public interface RewardedAdListener {
        void onAdLoaded();

        void onAdFailedToLoad(String error);

        void onRewarded();
    }
}
