package sketch.common.core;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.language.MySharedLanguageActivity;

/**
 * Pull to refresh of my shared languages: loads the list again; the list shows its own loading
 * panel, so the swipe spinner stops at once.
 */
public class LanguageRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final MySharedLanguageActivity activity;

    public LanguageRefreshListener(MySharedLanguageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.loadLanguages();
        activity.swipeRefreshLayout.setRefreshing(false);
    }
}
