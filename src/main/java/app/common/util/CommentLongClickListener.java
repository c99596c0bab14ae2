/*
 * Binds one comment map to its row. A long press passes the pressed view and that comment to the
 * activity's showCommentMenu.
 */
package app.common.util;

import android.view.View;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

import java.util.HashMap;

/**
 * Long press on a shared block's comment: opens the comment menu.
 */
public class CommentLongClickListener implements View.OnLongClickListener {
    private final SharedBlocksDetailActivity activity;
    private final HashMap<String, Object> comment;

    public CommentLongClickListener(SharedBlocksDetailActivity activity, HashMap<String, Object> comment) {
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.showCommentMenu(v, comment);
        // Returning true consumes the press, so no click fires after the menu opens.
        return true;
    }
}
