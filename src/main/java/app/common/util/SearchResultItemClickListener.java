/*
 * Turns a tap on a result card into a request to open that result's detail. It records the tapped
 * row on the adapter and lets the activity's permission check decide whether the detail opens at
 * once.
 */
package app.common.util;

import android.view.View;

import com.lanvalio.sketch.SearchResultActivity;

/**
 * Card click of the search results: after the permission check opens the detail of the shown kind
 * (465 views, 466 blocks, 467 more blocks).
 */
public class SearchResultItemClickListener implements View.OnClickListener {
    private final SearchResultActivity.ResultAdapter.ItemViewHolder holder;
    private final SearchResultActivity.ResultAdapter adapter;

    public SearchResultItemClickListener(SearchResultActivity.ResultAdapter.ItemViewHolder holder,
            SearchResultActivity.ResultAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // Read at click time rather than when the holder was made, because a recycled holder moves
        // between rows.
        int position = holder.getAdapterPosition();
        // -1 means the holder has no row at the moment, so the tap is dropped.
        if (position == -1) {
            return;
        }
        // Recorded before the permission check, so it is set even when the check returns false.
        adapter.clickedPosition = position;
        SearchResultActivity activity = (SearchResultActivity) view.getContext();
        // The tab position is added to REQUEST_VIEW; for example, position 1 gives REQUEST_VIEW +
        // 1.
        int requestCode = SearchResultActivity.REQUEST_VIEW + activity.category;
        // When the check returns false, this listener does nothing more.
        if (activity.checkPermission(requestCode)) {
            activity.onPermissionGranted(requestCode);
        }
    }
}
