package app.common.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll paging: asks for the next page once the last row is shown and the list has grown since
 * the last request.
 */
public abstract class ScrollLoader extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    private int requestedCount = -1;

    public ScrollLoader(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Forgets the item count at the last request (the list was reloaded). */
    public void reset() {
        requestedCount = -1;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();
        if (dy > 0 && layoutManager.findLastVisibleItemPosition() == itemCount - 1 && itemCount > requestedCount) {
            requestedCount = itemCount;
            onLoadMore();
        }
    }

    /** Starts loading the next page. */
    public abstract void onLoadMore();
}
