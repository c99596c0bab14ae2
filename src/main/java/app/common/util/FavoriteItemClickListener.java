/*
 * Click handler for a row of the favourite-view list: it finds the step view that owns the
 * favourites, makes the tapped bean the only selected one, records the old and new positions in
 * the adapter and redraws the list.
 */
package app.common.util;

import android.view.View;

import com.lanvalio.sketch.beans.WidgetCollectionBean;
import com.lanvalio.sketch.shared.views.ShareViewSelectFavoriteView;

import java.util.ArrayList;

/**
 * A tap on a favourite view's row: that row becomes the one chosen row.
 */
public class FavoriteItemClickListener implements View.OnClickListener {
    private final ShareViewSelectFavoriteView.FavoriteAdapter.FavoriteViewHolder holder;
    private final ShareViewSelectFavoriteView.FavoriteAdapter adapter;

    public FavoriteItemClickListener(ShareViewSelectFavoriteView.FavoriteAdapter.FavoriteViewHolder holder,
                                     ShareViewSelectFavoriteView.FavoriteAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // -1 means the row has no adapter position, and a null step means the row is not inside a
        // ShareViewSelectFavoriteView; either way the tap is dropped.
        int position = holder.getAdapterPosition();
        ShareViewSelectFavoriteView step = ParentFinder.find(holder.itemView, ShareViewSelectFavoriteView.class);
        if (position == -1 || step == null) {
            return;
        }
        // One chosen row: every row's mark is cleared before the tapped row is marked.
        ArrayList<WidgetCollectionBean> favorites =
                ShareViewSelectFavoriteView.getFavorites(step);
        for (WidgetCollectionBean bean : favorites) {
            bean.isSelected = false;
        }
        favorites.get(position).isSelected = true;
        // The previous choice moves to lastIndex before selectedPosition changes, e.g. tapping row
        // 2 with row 0 chosen gives lastIndex 0 and selectedPosition 2.
        adapter.lastIndex = adapter.selectedPosition;
        adapter.selectedPosition = position;
        // The whole list is redrawn because both the old and the new row change their marks.
        adapter.notifyDataSetChanged();
    }
}
