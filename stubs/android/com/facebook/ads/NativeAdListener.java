// Stand-in for Facebook Audience Network's NativeAdListener: the two callbacks the lists use.
package com.facebook.ads;

public interface NativeAdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);
}
