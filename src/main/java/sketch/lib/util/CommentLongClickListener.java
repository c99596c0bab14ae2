/*
 * Long-press handler bound to one comment: passes the pressed view and that comment's map to the
 * activity's showCommentMenu.
 */
package sketch.lib.util;

import android.view.View;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import java.util.HashMap;

/**
 * Long-press on a comment's text: opens the comment menu for that comment.
 */
public class CommentLongClickListener implements View.OnLongClickListener {

    private final SharedViewsDetailActivity activity;
    private final HashMap<String, Object> comment;

    public CommentLongClickListener(SharedViewsDetailActivity activity, HashMap<String, Object> comment) {
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.showCommentMenu(v, comment);
        // True marks the long click as consumed, so no further click handling follows it.
        return true;
    }
}
