/*
 * Click handler for a thumbnail in the required-images step: it finds the owning step view, flips
 * the tapped image's tick and redraws just that row.
 */
package app.common.util;

import android.view.View;

import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.shared.views.ShareViewSelectRequiredImages;

import java.util.ArrayList;

/**
 * A tap on a project image's thumbnail: ticks or unticks that image.
 */
public class ImageItemClickListener implements View.OnClickListener {
    private final ShareViewSelectRequiredImages.ImageAdapter.ImageViewHolder holder;
    private final ShareViewSelectRequiredImages.ImageAdapter adapter;

    public ImageItemClickListener(ShareViewSelectRequiredImages.ImageAdapter.ImageViewHolder holder,
                                  ShareViewSelectRequiredImages.ImageAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // A tap is ignored when the row has no adapter position (-1) or no
        // ShareViewSelectRequiredImages above it.
        int position = holder.getAdapterPosition();
        ShareViewSelectRequiredImages step = ParentFinder.find(holder.itemView, ShareViewSelectRequiredImages.class);
        if (position == -1 || step == null) {
            return;
        }
        ArrayList<ProjectResourceBean> images =
                ShareViewSelectRequiredImages.getImages(step);
        // Each tap flips only this bean, so any number of images can be ticked at once.
        images.get(position).isSelected = !images.get(position).isSelected;
        // lastIndex is the tapped row itself, e.g. tapping row 4 sets it to 4, and only that row
        // is redrawn.
        adapter.lastIndex = position;
        adapter.notifyItemChanged(position);
    }
}
