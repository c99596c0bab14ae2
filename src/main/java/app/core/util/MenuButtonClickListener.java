package app.core.util;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * A tap on a screenshot's menu mark of the more-block describe step: asks before removing it.
 */
public class MenuButtonClickListener implements View.OnClickListener {
    private final ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder;

    public MenuButtonClickListener(ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder, ShareMoreBlockInform.ImageAdapter adapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.showImageMenu();
    }
}
