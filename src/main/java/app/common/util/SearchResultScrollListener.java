package app.common.util;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanvalio.sketch.SearchResultActivity;

/**
 * Scroll paging of the search results: the next page of the shown kind comes from LoadMoreTask.
 */
public class SearchResultScrollListener extends ScrollLoader {
    private final SearchResultActivity activity;

    public SearchResultScrollListener(SearchResultActivity activity, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        if (!activity.isLoading && NetworkUtil.isNetworkAvailable(activity.getApplicationContext())) {
            activity.new LoadMoreTask(activity.getApplicationContext()).execute();
        }
    }
}
