/*
 * Runs a shared language pack's comment list inside a fragment. setData stores the pack's
 * shared_id and starts LoadCommentsTask, which fetches comments from ServerApi and rebuilds the
 * row views. Posting from the comment button and deleting by long press both go through
 * CommentChangeTask. On a "success" reply it marks the fragment changed and starts a fresh load. A
 * finished load uses commentsLayout and loginSession, which are set only in onCreateView, so the
 * view should exist before setData is called.
 */
package app.common.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanvalio.sketch.R;

import java.util.HashMap;
import java.util.List;

import a.a.a.LoginSession;
import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.util.LoginHelper;
import app.common.util.MapValueReader;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

/**
 * The comments tab of a language pack: lists the pack's comments (oldest first), posts one, and
 * deletes one of the user's own on a long press. The comment count goes to the activity when it
 * is a CommentListener.
 */
public class CommentFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Implemented by the host activity, which receives the comment total after every list rebuild.
     */
    public interface CommentListener {
        void setCommentCount(int count);
    }

    /**
     * Stays -1 until setData. Any request sent before then carries -1 as the pack id.
     */
    private int sharedId = -1;
    /**
     * Set on any successful post or delete and never reset. The host reads it through hasChanges.
     */
    private boolean changed = false;
    private LoginSession loginSession;
    private LinearLayout commentsLayout;
    private EditText commentInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language_comment, container, false);
        loginSession = new LoginSession(inflater.getContext());
        commentsLayout = view.findViewById(R.id.layout_comments);
        commentInput = view.findViewById(R.id.et_comment);
        view.findViewById(R.id.bt_comment).setOnClickListener(this);
        return view;
    }

    /** Keeps the pack's shared_id and loads its comments. */
    public void setData(HashMap<String, Object> detail) {
        sharedId = MapValueReader.getInt(detail, "shared_id", -1);
        new LoadCommentsTask().execute();
    }

    /** True after a comment was posted or deleted. */
    public boolean hasChanges() {
        return changed;
    }

    @Override
    public void onClick(View view) {
        String comment = commentInput.getText().toString();
        // Input that is only whitespace sends nothing. Other input is posted as typed, with its
        // surrounding spaces kept.
        if (comment.trim().isEmpty()) {
            return;
        }
        // Without a login the user is sent to log in, and the typed text stays in the box for a
        // later tap.
        if (!loginSession.isLoggedIn()) {
            LoginHelper.requestLogin(getContext().getApplicationContext());
            return;
        }
        HashMap<String, Object> params = sessionParams();
        params.put("comment", comment);
        new CommentChangeTask("postComment", params).execute();
    }

    @Override
    public boolean onLongClick(View row) {
        HashMap<String, Object> params = sessionParams();
        // The tag is the comment map set in showComments. Only the user's own rows get both the
        // tag and this listener, so a long-pressed row always carries a comment.
        params.put("comment_id", MapValueReader.getInt((HashMap<String, Object>) row.getTag(), "comment_id"));
        new CommentChangeTask("deleteComment", params).execute();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Builds the base parameters shared by posting and deleting: the pack id plus the session's
     * login id and session id.
     */
    private HashMap<String, Object> sessionParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("shared_id", sharedId);
        params.put("login_id", loginSession.getLoginId());
        params.put("session_id", loginSession.getSessionId());
        return params;
    }

    private void showComments(List<Object> comments) {
        // The rows are rebuilt from scratch on each load, so after a post or delete they match the
        // list the server returned.
        commentsLayout.removeAllViews();
        for (Object item : comments) {
            HashMap<String, Object> comment = (HashMap<String, Object>) item;
            View row = LayoutInflater.from(getContext()).inflate(R.layout.item_comment, commentsLayout, false);
            ((TextView) row.findViewById(R.id.tv_comment_alias)).setText(MapValueReader.getString(comment, "user_alias"));
            ((TextView) row.findViewById(R.id.tv_comment_date)).setText(MapValueReader.getString(comment, "reg_dt"));
            ((TextView) row.findViewById(R.id.tv_comment_text)).setText(MapValueReader.getString(comment, "comment"));
            // Only comments whose user_id equals the logged-in user's id can be long-pressed for
            // deletion.
            if (MapValueReader.getInt(comment, "user_id") == loginSession.getUserId()) {
                row.setTag(comment);
                row.setOnLongClickListener(this);
            }
            commentsLayout.addView(row);
        }
        // getActivity() is null once the fragment is detached, and instanceof is false for null,
        // so a detached fragment skips the count.
        if (getActivity() instanceof CommentListener) {
            ((CommentListener) getActivity()).setCommentCount(comments.size());
        }
    }

    public class LoadCommentsTask extends ProgressTask {
        private List<Object> comments;

        public LoadCommentsTask() {
            // getContext() is null once the fragment is detached, so this task has to be created
            // while it is attached.
            super(getContext().getApplicationContext());
        }

        @Override
        public void doWork() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            // A load sends only shared_id, without the session parameters used for changes.
            comments = new ServerApi().getComments(params);
        }

        @Override
        public void onSuccess() {
            // The reply can arrive after the fragment has been removed. isAdded stops rows being
            // built for a fragment that is no longer shown.
            if (isAdded()) {
                showComments(comments);
            }
        }

        /**
         * A failed load leaves the current rows as they are and shows no message.
         */
        @Override
        public void onFailure(String message) {
        }
    }

    /** Posts or deletes a comment ("postComment" / "deleteComment"), then reloads the list. */
    public class CommentChangeTask extends ProgressTask {
        private final String action;
        private final HashMap<String, Object> params;
        /**
         * Holds the server's reply text, where only "success" counts as done.
         */
        private String result;

        public CommentChangeTask(String action, HashMap<String, Object> params) {
            super(getContext().getApplicationContext());
            this.action = action;
            this.params = params;
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            // Any action other than "postComment" is sent as a delete.
            result = action.equals("postComment") ? dataSource.postComment(params) : dataSource.deleteComment(params);
        }

        @Override
        public void onSuccess() {
            // Calling equals on the constant means a null reply also falls through to onFailure.
            if ("success".equals(result)) {
                changed = true;
                if (action.equals("postComment")) {
                    // Only a post clears the input box. The reload that follows shows the new
                    // comment.
                    commentInput.setText("");
                }
                new LoadCommentsTask().execute();
            } else {
                // A reply other than "success" shows the same toast as a request that failed
                // outright.
                onFailure(result);
            }
        }

        @Override
        public void onFailure(String message) {
            // The toast always shows the fixed language_comment_failed text, whatever message was
            // passed in.
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.language_comment_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
