package app.sketch.core;

import android.widget.ImageView;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

/**
 * Puts a sound's embedded album picture into its row's thumbnail.
 */
public class AlbumArtTarget extends GlideDrawableImageViewTarget {

    public AlbumArtTarget(IncludedCollectionDetailActivity activity, ImageView imageView) {
        super(imageView);
    }
}
