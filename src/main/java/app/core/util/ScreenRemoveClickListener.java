package app.core.util;

import android.view.View;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * A tap on a screenshot's remove mark: asks before removing it.
 */
public class ScreenRemoveClickListener implements View.OnClickListener {
    private final ShareBlockInform.ScreenAdapter.ScreenViewHolder holder;

    public ScreenRemoveClickListener(ShareBlockInform.ScreenAdapter.ScreenViewHolder holder, ShareBlockInform.ScreenAdapter adapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.showImageOptions();
    }
}
