package app.core.util;

import android.view.View;

import com.lanvalio.sketch.shared.SharedSearchCollectionListActivity;

/**
 * Card click of the collection search list: after the permission check opens the detail of the
 * chosen kind (465 views, 466 blocks, 467 more blocks).
 */
public class CardClickListener implements View.OnClickListener {
    private final SharedSearchCollectionListActivity.SearchResultAdapter.SearchViewHolder holder;
    private final SharedSearchCollectionListActivity.SearchResultAdapter adapter;

    public CardClickListener(SharedSearchCollectionListActivity.SearchResultAdapter.SearchViewHolder holder,
            SharedSearchCollectionListActivity.SearchResultAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getAdapterPosition();
        if (position == -1) {
            return;
        }
        adapter.selectedPosition = position;
        SharedSearchCollectionListActivity activity = (SharedSearchCollectionListActivity) view.getContext();
        // Kinds 3, 4 and 5 ask with 465, 466 and 467.
        int requestCode = activity.collectionNum + 462;
        if (activity.checkPermission(requestCode)) {
            activity.onPermissionGranted(requestCode);
        }
    }
}
