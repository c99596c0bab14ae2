/*
 * Click handler for a bookmark card: it records the tapped position in the adapter, then picks the
 * detail screen from the list's collection number, opening it only when that kind's permission
 * check passes.
 */
package app.common.util;

import android.view.View;

import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;

/**
 * Card click of the bookmark list: after the permission check opens the detail of the row's kind
 * (465 views, 466 blocks, 467 more blocks).
 */
public class ItemClickListener implements View.OnClickListener {
    private final SharedCollectionBookmarkListActivity.BookmarkAdapter.BookmarkViewHolder holder;
    private final SharedCollectionBookmarkListActivity.BookmarkAdapter adapter;

    public ItemClickListener(SharedCollectionBookmarkListActivity.BookmarkAdapter.BookmarkViewHolder holder,
            SharedCollectionBookmarkListActivity.BookmarkAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // -1 means the row has no adapter position, so the tap is dropped.
        int position = holder.getAdapterPosition();
        if (position == -1) {
            return;
        }
        // Recorded before the permission check, so it is set whether or not a detail screen opens.
        adapter.selectedPosition = position;
        // The cast requires the card's context to be the bookmark list screen; any other context
        // throws ClassCastException.
        SharedCollectionBookmarkListActivity activity = (SharedCollectionBookmarkListActivity) v.getContext();
        // 3, 4 and 5 pick the views, blocks and more-blocks detail screens, each with its own
        // permission code; any other value does nothing.
        if (activity.collectionNum == 3) {
            if (activity.checkPermission(465)) activity.startViewsDetail();
        } else if (activity.collectionNum == 4) {
            if (activity.checkPermission(466)) activity.startBlocksDetail();
        } else if (activity.collectionNum == 5) {
            if (activity.checkPermission(467)) activity.startMoreBlocksDetail();
        }
    }
}
