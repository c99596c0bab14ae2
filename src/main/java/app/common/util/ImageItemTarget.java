package app.common.util;

import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanvalio.sketch.shared.views.ShareViewSelectRequiredImages;

/**
 * Puts a loaded project image into its thumbnail.
 */
public class ImageItemTarget extends BitmapImageViewTarget {

    public ImageItemTarget(ShareViewSelectRequiredImages.ImageAdapter adapter, ImageView view) {
        super(view);
    }
}
