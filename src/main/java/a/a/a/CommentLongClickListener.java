/*
 * Bound to one comment's map, it hands the pressed view and that map to the detail screen, which
 * builds the comment's options.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

import java.util.HashMap;

/**
 * Long-press on a comment of the more-block detail: opens the comment's options.
 */
public class CommentLongClickListener implements View.OnLongClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final HashMap<String, Object> comment;

    public CommentLongClickListener(SharedMoreBlocksDetailActivity activity, HashMap<String, Object> comment) {
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.showCommentOptions(v, comment);
        // Returning true consumes the long press, so no ordinary click fires on the same view
        // afterwards.
        return true;
    }
}
