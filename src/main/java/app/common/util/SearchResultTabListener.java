package app.common.util;

import com.google.android.material.tabs.TabLayout;
import com.lanvalio.sketch.SearchResultActivity;

/**
 * The kind tabs of the search results: the chosen kind's results, fetched by the last search, are
 * shown again from the top.
 */
public class SearchResultTabListener implements TabLayout.OnTabSelectedListener {
    private final SearchResultActivity activity;

    public SearchResultTabListener(SearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        activity.category = tab.getPosition();
        activity.items.clear();
        activity.adapter.notifyDataSetChanged();
        activity.scrollLoader.reset();
        activity.showResults();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
