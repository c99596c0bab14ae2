package app.common.util;

import android.view.View;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Tap on a screenshot page of a shared block: opens the screenshots full screen at that page. The
 * page is inflated with the application context, so the screen is its pager's context.
 */
public class ImageClickListener implements View.OnClickListener {
    private final int position;

    public ImageClickListener(SharedBlocksDetailActivity.ImagePagerAdapter adapter, int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ((SharedBlocksDetailActivity) ((View) v.getParent()).getContext()).openFullscreenImage(position);
    }
}
