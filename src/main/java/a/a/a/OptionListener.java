/*
 * Runs the choice picked in a comment's options list, with the comment's author, its text view and
 * its id bound at creation; any other index does nothing.
 */
package a.a.a;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Comment options of the more-block detail: 0 opens the author's shared more blocks, 1 copies the
 * comment text, 2 (author or uploader only) asks to delete the comment.
 */
public class OptionListener implements DialogInterface.OnClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final int userId;
    private final String userAlias;
    private final View commentView;
    private final int commentId;

    public OptionListener(SharedMoreBlocksDetailActivity activity, int userId, String userAlias, View commentView, int commentId) {
        this.activity = activity;
        this.userId = userId;
        this.userAlias = userAlias;
        this.commentView = commentView;
        this.commentId = commentId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.openUserList(userId, userAlias);
        } else if (which == 1) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The view is cast to TextView, so commentView must be the comment's text view; the
            // label "comment" only describes the clip.
            clipboard.setPrimaryClip(ClipData.newPlainText("comment", ((TextView) commentView).getText()));
        } else if (which == 2) {
            // The id is stored on the activity before the confirm dialog opens, because
            // requestDeleteComment, called later by ConfirmListener, takes no id and deletes the
            // comment marked here.
            activity.commentId = commentId;
            activity.showDeleteCommentDialog();
        }
    }
}
