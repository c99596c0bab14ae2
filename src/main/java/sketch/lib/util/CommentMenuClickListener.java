/*
 * Handles the item picked in a comment's menu, using what the constructor captured: the author's
 * id and alias, the comment's text view and the comment id. Item 0 opens that user's shared views,
 * 1 copies the text, 2 records the id on the activity and asks for confirmation.
 */
package sketch.lib.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * The comment menu: 0 opens the author's shared views, 1 copies the comment text, 2 (author or
 * uploader only) asks to delete the comment.
 */
public class CommentMenuClickListener implements DialogInterface.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final int userId;
    private final String userAlias;
    private final View commentView;
    private final int commentId;

    public CommentMenuClickListener(SharedViewsDetailActivity activity, int userId, String userAlias, View commentView, int commentId) {
        this.activity = activity;
        this.userId = userId;
        this.userAlias = userAlias;
        this.commentView = commentView;
        this.commentId = commentId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any index other than 0, 1 or 2 falls through and does nothing.
        switch (which) {
            case 0:
                activity.openUserViews(userId, userAlias);
                break;
            case 1:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // commentView must be a TextView, or the cast throws; its text becomes the primary
                // clip labelled comment.
                clipboard.setPrimaryClip(ClipData.newPlainText("comment", ((TextView) commentView).getText()));
                break;
            case 2:
                // Neither showDeleteCommentDialog nor startDeleteComment takes an id, so the
                // chosen comment travels in this field.
                activity.commentId = commentId;
                activity.showDeleteCommentDialog();
                break;
        }
    }
}
