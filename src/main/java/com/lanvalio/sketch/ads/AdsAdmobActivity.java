package com.lanvalio.sketch.ads;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.common.util.ToastUtil;

import com.google.android.gms.ads.RewardedAd;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseActivity;

/**
 * Plays one rewarded ad. A watched ad returns RESULT_OK with the extra "reward" = "one_time"; an ad
 * that does not load is told in a toast and the screen returns without a reward.
 */
public class AdsAdmobActivity extends BaseActivity implements RewardedAd.RewardedAdListener {
    public RewardedAd rewardedAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        rewardedAd = new RewardedAd(this);
        rewardedAd.load(this);
    }

    @Override
    public void onAdLoaded() {
        rewardedAd.show();
    }

    @Override
    public void onAdFailedToLoad(String error) {
        ToastUtil.makeText(getApplicationContext(), R.string.ads_message_no_ad, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onRewarded() {
        Intent data = new Intent();
        data.putExtra("reward", "one_time");
        setResult(RESULT_OK, data);
        finish();
    }
}
