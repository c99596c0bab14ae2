package app.sketch.core;

import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

/**
 * Puts an image resource's bitmap into its grid cell.
 */
public class ThumbnailTarget extends BitmapImageViewTarget {

    public ThumbnailTarget(IncludedCollectionDetailActivity.ResourceListAdapter adapter, ImageView imageView) {
        super(imageView);
    }
}
