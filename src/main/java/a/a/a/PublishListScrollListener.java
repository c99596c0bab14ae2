package a.a.a;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.publish.ManagePublishActivity;

/** Hides the FAB while the list scrolls down and shows it again when it scrolls up. */
public class PublishListScrollListener extends RecyclerView.OnScrollListener {
    private final ManagePublishActivity activity;

    public PublishListScrollListener(ManagePublishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            activity.fab.hide();
        } else if (dy < 0) {
            activity.fab.show();
        }
    }
}
