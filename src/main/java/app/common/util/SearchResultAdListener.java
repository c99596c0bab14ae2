package app.common.util;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.lanvalio.sketch.SearchResultActivity;

/**
 * A native ad of the search results: a filled ad goes in at its position (the next one is placed
 * after it); the list is shown either way.
 */
public class SearchResultAdListener implements NativeAdListener {
    private final SearchResultActivity activity;
    private final int position;
    private final int mode;
    private final NativeAd ad;

    public SearchResultAdListener(SearchResultActivity activity, int position, int mode, NativeAd ad) {
        this.activity = activity;
        this.position = position;
        this.mode = mode;
        this.ad = ad;
    }

    @Override
    public void onError(Ad failed, AdError adError) {
        activity.updateList(mode);
    }

    @Override
    public void onAdLoaded(Ad loaded) {
        activity.items.add(position, ad);
        activity.adPosition = position;
        activity.updateList(mode);
    }
}
