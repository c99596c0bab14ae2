package app.common.util;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.lanvalio.sketch.SearchResultActivity;

/**
 * The one native ad after a short first page of search results; the list is shown either way.
 */
public class SearchResultFirstAdListener implements NativeAdListener {
    private final SearchResultActivity activity;
    private final NativeAd ad;

    public SearchResultFirstAdListener(SearchResultActivity activity, NativeAd ad) {
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    public void onError(Ad failed, AdError adError) {
        activity.updateList(0);
    }

    @Override
    public void onAdLoaded(Ad loaded) {
        activity.items.add(ad);
        activity.updateList(0);
    }
}
