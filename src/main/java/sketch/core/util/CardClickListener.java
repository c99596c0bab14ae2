/*
 * Handles a tap on a card of the shared views list: stores the card's position as the adapter's
 * selectedIndex, then opens the detail only when the activity's permission check with code 465
 * passes.
 */
package sketch.core.util;

import android.view.View;

import com.lanvalio.sketch.shared.views.SharedViewsListActivity;

/**
 * Card click of the shared views list: after the permission check (465) opens the view's detail.
 */
public class CardClickListener implements View.OnClickListener {
    private final SharedViewsListActivity.ViewsAdapter.ViewCardHolder holder;
    private final SharedViewsListActivity.ViewsAdapter adapter;

    public CardClickListener(SharedViewsListActivity.ViewsAdapter.ViewCardHolder holder,
            SharedViewsListActivity.ViewsAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // -1 is RecyclerView's no-position value for a holder not bound to an item; the tap is
        // then ignored.
        if (position == -1) {
            return;
        }
        adapter.selectedIndex = position;
        // The card's context must be the SharedViewsListActivity itself, or this cast throws.
        SharedViewsListActivity activity = (SharedViewsListActivity) v.getContext();
        if (activity.checkPermission(465)) {
            activity.openViewDetail();
        }
    }
}
