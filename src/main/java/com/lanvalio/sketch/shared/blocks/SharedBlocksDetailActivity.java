/*
 * Shows one shared block collection (title, uploader, screenshot pager, comments and related
 * items) and lets the user like, bookmark, comment on, edit, delete, preview and download it.
 * Button and menu handlers either act at once or pass a request code to requireLogin or
 * checkLogin; onAction and onRequestResult map those same codes back to the actions. Each action
 * runs one of the inner ProgressTask subclasses, which makes its network call in doWork and then,
 * in onSuccess, updates fields kept in the superclass such as liked, bookmarked, comments,
 * dataChanged and pendingRefresh. Downloading writes block_data and any flagged resource zips into
 * a folder. Importing unzips those zips, renames the resources and stores the blocks.
 */
package com.lanvalio.sketch.shared.blocks;

import app.common.util.NetworkUtil;
import a.a.a.ZipUtil;
import a.a.a.ProgressTask;
import app.common.util.BlockCollectionManager;
import app.common.util.InputValidator;
import app.common.util.FontManager;
import app.common.util.ImageManager;
import a.a.a.FileDownloader;
import app.common.util.SoundManager;
import a.a.a.AppDialog;
import app.common.util.ToastUtil;
import app.common.util.ClickGuard;
import app.common.util.ImportConfirmListener;
import app.common.util.DateFormatter;
import app.common.util.ImportCancelListener;
import a.a.a.FileUtil;
import app.common.util.DeleteDialogListener;
import app.common.util.CancelDialogListener;
import app.common.util.CommentMenuListener;
import a.a.a.ServerApi;
import app.common.util.CommentLongClickListener;
import app.common.util.DeleteConfirmListener;
import app.common.util.DownloadCancelListener;
import app.common.util.BlockDownloadProgressRunnable;
import app.common.util.DialogViewInflater;
import app.common.util.ImageClickListener;
import a.a.a.AdConfig;
import app.common.util.StringResolver;
import app.common.util.LoginHelper;
import a.a.a.ProgressCallback;
import app.common.util.MapValueReader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.common.FullscreenImageActivity;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Detail screen for a shared block collection. Most of its state (sharedData, sharedId,
 * imageNames, comments, liked, bookmarked, pendingRefresh) lives in SharedCollectionDetailActivity
 * and is read and written here by the tasks.
 */
public class SharedBlocksDetailActivity extends SharedCollectionDetailActivity {
    /**
     * Created in onCreate. bindDetail calls notifyDataSetChanged on it, so it must exist before
     * the first DetailLoadTask reaches onSuccess.
     */
    public ImagePagerAdapter pagerAdapter;

    /**
     * Rebuilds commentsLayout from the comments list, turning each entry into a row through
     * addCommentView. A null list shows the empty message and returns before the count is set, so
     * the count text keeps its old value. An empty list shows the message and sets the count to
     * "0".
     */
    public final void updateCommentList() {
        super.commentsLayout.removeAllViews();

        if (super.comments == null) {
            showEmptyMessage();
            return;
        }
        if (super.comments.size() > 0) {
            for (Object comment : super.comments) {
                addCommentView((HashMap<String, Object>) comment);
            }
        } else {
            showEmptyMessage();
        }
        super.commentCountText.setText(String.valueOf(super.comments.size()));
    }

    /**
     * Request 5 runs BookmarkRemoveTask, which removes the bookmark. Request 3 runs BookmarkAddTask,
     * which adds it.
     */
    public void onBookmarkClick() {
        if (super.bookmarked) {
            requireLogin(5);
        } else {
            requireLogin(3);
        }
    }

    /**
     * Request 4 runs SharedBlockUnlikeTask when the block is already liked; request 2 runs
     * LikeTask otherwise.
     */
    public void onLikeClick() {
        if (super.liked) {
            requireLogin(4);
        } else {
            requireLogin(2);
        }
    }

    /**
     * Asks before deleting the whole shared block. Back and outside taps can't close this dialog,
     * so the user must choose OK or cancel, and each choice goes to its own listener along with
     * the dialog.
     */
    public final void showDeleteDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_delete_title));
        dialog.setIcon(R.drawable.ic_block_collection);
        dialog.setCancelable(false);
        dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_delete_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok),
                new DeleteDialogListener(this, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel),
                new CancelDialogListener(this, dialog));
        dialog.show();
    }

    /**
     * Opens the edit screen with the current detail map and tags. Request code 454 is checked in
     * onActivityResult, where an OK result reloads the detail.
     */
    public final void openShareBlock() {
        Intent intent = new Intent(getApplicationContext(), ShareBlockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("shared_block_data", super.sharedData);
        intent.putStringArrayListExtra("shared_block_tags", getTags());
        startActivityForResult(intent, 454);
    }

    /**
     * Opens the preview for this sharedId; no result is expected back.
     */
    public final void openPreview() {
        Intent intent = new Intent(getApplicationContext(), SharedBlockPreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("shared_id", super.sharedId);
        startActivity(intent);
    }

    /**
     * Code 6 reaches the comment branch of onAction, which checks the input length before posting.
     */
    public final void requestComment() {
        requireLogin(6);
    }

    /**
     * Runs the action for a request code. The codes match those passed to requireLogin in this
     * class: 2 like, 3 add bookmark, 4 unlike, 5 remove bookmark, 6 post comment and 7 delete
     * comment. Codes 0 and 1 refresh the like and bookmark state. loginId is not read here.
     */
    @Override
    public void onAction(int requestCode, String loginId) {
        switch (requestCode) {
            case 0:
                new LikeStateRefreshTask(getApplicationContext()).execute();
                return;
            case 1:
                new BookmarkStateRefreshTask(getApplicationContext()).execute();
                return;
            case 2:
                new LikeTask(getApplicationContext()).execute();
                return;
            case 3:
                new BookmarkAddTask(getApplicationContext()).execute();
                return;
            case 4:
                new SharedBlockUnlikeTask(getApplicationContext()).execute();
                return;
            case 5:
                new BookmarkRemoveTask(getApplicationContext()).execute();
                return;
            case 6:
                // The trimmed length decides the outcome. A length of 0, meaning blank or only
                // spaces, just focuses the input. A length of 200 or more focuses the input and
                // shows the limit. A length from 1 to 199 posts. For example, "  hi  " trims to 2
                // and is posted, while CommentPostTask sends the text untrimmed.
                int length = super.commentInput.getText().toString().trim().length();
                if (length <= 0) {
                    super.commentInput.requestFocus();
                    return;
                } else if (length >= 200) {
                    super.commentInput.requestFocus();
                    ToastUtil.makeText(getApplicationContext(),
                            StringResolver.getInstance().getFormattedString(getApplicationContext(),
                                    R.string.comment_error_too_long,
                                    200),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    new CommentPostTask(getApplicationContext()).execute();
                    return;
                }
            case 7:
                // After the delete task starts, control falls into default and returns.
                new SharedBlocksDetailActivity.CommentDeleteTask(getApplicationContext()).execute();
            default:
                return;
        }
    }

    /**
     * Repeats an action for codes 8, 454 and 460, the codes passed to checkLogin for preview, edit
     * and download; the superclass handles the code first. Preview and download check the network
     * again before they start, because time may have passed since the button was pressed.
     */
    @Override
    public void onRequestResult(int requestCode) {
        super.onRequestResult(requestCode);
        switch (requestCode) {
            case 8:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                } else {
                    openPreview();
                }
                break;
            case 454:
                openShareBlock();
                break;
            case 460:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                } else {
                    downloadBlock();
                }
                break;
            default:
        }
    }

    /**
     * Builds the long-press menu for one comment. The delete item is added only when the signed-in
     * user wrote the comment or owns the shared block (sharedData "user_id"), so the list has
     * three items in that case and two otherwise. CommentMenuListener receives the user id, alias,
     * anchor view and comment id, and acts on the chosen index.
     */
    public final void showCommentMenu(View view, HashMap<String, Object> comment) {
        int ownerId = MapValueReader.getInt(super.sharedData, "user_id");
        int commentUserId = MapValueReader.getInt(comment, "user_id");
        int commentId = MapValueReader.getInt(comment, "comment_id");
        String commentUserAlias = MapValueReader.getString(comment, "user_alias");
        AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(this);

        String userBlocksItem = commentUserAlias + "'s shared blocks";
        String copyItem = StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_menu_copy);
        String deleteItem = StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_menu_delete);

        String[] menus;
        if ((commentUserId == loginSession.getUserId()) || ownerId == loginSession.getUserId()) {
            menus = new String[]{
                    userBlocksItem, copyItem, deleteItem};
        } else {
            menus = new String[]{
                    userBlocksItem, copyItem};
        }

        listDialogBuilder.setItems(menus,
                new CommentMenuListener(this, commentUserId, commentUserAlias, view, commentId));

        Dialog listDialog = listDialogBuilder.create();
        listDialog.setCanceledOnTouchOutside(true);
        listDialog.show();
    }

    /**
     * Registers every file in dir as a project resource of the given type and rewrites references
     * to it in blocks. Each file is renamed to its name without the last extension, plus "_block_"
     * and a yyyyMMddHHmmss timestamp, so "photo.png" becomes "photo_block_" followed by 14 digits;
     * that old name is then replaced by the new one inside blocks. A missing folder does nothing,
     * and an unknown type skips every file.
     */
    public final void importResources(String dir, String type, ArrayList<BlockBean> blocks) {
        File folder = new File(dir);
        if (folder.exists()) {
            for (File resourceFile : folder.listFiles()) {
                // The timestamp is taken for each file, so files handled in different seconds get
                // different suffixes.
                DateFormatter dateFormatter = new DateFormatter();
                String timestamp;
                timestamp = dateFormatter.formatNow("yyyyMMddHHmmss");
                int dotIndex = resourceFile.getName().lastIndexOf(".");
                String fileName = resourceFile.getName().substring(0, dotIndex);
                String newName = fileName + "_block_" + timestamp;
                // The resource points at the unzipped file's absolute path, so that file must
                // still exist when the manager adds it.
                ProjectResourceBean resource = new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, newName, resourceFile.getAbsolutePath());
                resource.savedPos = 1;

                try {
                    switch (type) {
                        case "image":
                            ImageManager imageManager = ImageManager.getInstance();
                            imageManager.addResource(null, resource);

                            replaceImageName(blocks, fileName, newName);
                            continue;
                        case "font":
                            FontManager fontManager = FontManager.getInstance();
                            fontManager.addResource(null, resource);

                            replaceFontName(blocks, fileName, newName);
                            continue;
                        case "sound":
                            SoundManager soundManager = SoundManager.getInstance();
                            soundManager.addResource(null, resource);

                            replaceSoundName(blocks, fileName, newName);
                            continue;
                        default:
                            continue;
                    }
                } catch (Exception e) {
                    // The first failure ends the import, and the import task reports it.
                    throw e;
                }
            }
        }
    }

    /**
     * Fills the title and uploader line from the detail map after the superclass's bindDetail has
     * run.
     */
    @Override
    public void bindDetail(HashMap<String, Object> map) {
        super.bindDetail(map);
        super.titleText.setText(MapValueReader.getString(map, "block_name"));

        String userAlias = MapValueReader.getString(map, "user_alias");
        super.uploaderText.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.shared_block_uploader, userAlias));

        // The old pages are dropped before the refresh. Because getItemPosition returns
        // POSITION_NONE, notifyDataSetChanged rebuilds every page from imageNames.
        super.imagePager.removeAllViews();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the list of blocks shared by one user, with show_type 2 and the user's id and alias as
     * extras; any result comes back under request 451.
     */
    public void openUserBlocks(int userId, String userName) {
        Intent intent = new Intent(getApplicationContext(), SharedBlocksListActivity.class);
        intent.putExtra("show_type", 2);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_alias", userName);
        startActivityForResult(intent, 451);
    }

    /**
     * Adds one comment row. Aliases longer than 10 characters are cut to 10 plus "..", so
     * "abcdefghijkl" shows as "abcdefghij..". The full alias is still used for the own-name check,
     * so truncation can't break it. The date is reformatted from reg_dt with the given pattern.
     */
    public final void addCommentView(HashMap<String, Object> map) {
        SharedCollectionDetailActivity.CommentItemView itemView =
                new SharedCollectionDetailActivity.CommentItemView(getApplicationContext());

        String alias = MapValueReader.getString(map, "user_alias");
        String shownAlias = (alias.length() > 10) ?
                (alias.substring(0, 10) + "..") :
                alias;
        String comment = MapValueReader.getString(map, "comment");
        String date = super.dateFormatter.formatDate(MapValueReader.getString(map, "reg_dt"), "yyyy-MM-dd HH:mm:ss");

        itemView.aliasText.setText(shownAlias);
        // Level 8 or 9 gets blue text and the visible badge. Otherwise, the signed-in user's own
        // comments are orange and all others are gray, and in both of those cases the badge is
        // hidden.
        if (MapValueReader.getInt(map, "level") == 8
                || MapValueReader.getInt(map, "level") == 9) {
            itemView.aliasText.setTextColor(0xFF008DCD);
            itemView.adminBadge.setVisibility(View.VISIBLE);
        } else {
            if (loginSession.getUserAlias().equals(alias)) {
                itemView.aliasText.setTextColor(0xFFFFA726);
                itemView.adminBadge.setVisibility(View.GONE);
            } else {
                itemView.aliasText.setTextColor(0xFF404040);
                itemView.adminBadge.setVisibility(View.GONE);
            }
        }

        itemView.dateText.setText(date);
        itemView.commentText.setText(comment);
        itemView.commentText.setOnLongClickListener(new CommentLongClickListener(this, map));
        super.commentsLayout.addView(itemView);
    }

    /**
     * Asks for the name under which the downloaded block will be stored. The validator is given
     * the existing block names from BlockCollectionManager. Confirm passes downloadPath, the text
     * field, the validator and the dialog to ImportConfirmListener; cancel passes the path and a
     * FileUtil to ImportCancelListener. Neither back nor an outside tap closes the dialog, so one
     * of the two buttons must handle the downloaded folder.
     */
    public final void showInputDialog(String downloadPath) {
        AppDialog dialog = new AppDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        FileUtil fileUtil = new FileUtil();

        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_import_title));
        dialog.setIcon(R.drawable.ic_dialog_import);

        View inputView = DialogViewInflater.inflate(this, R.layout.dialog_text_input);
        TextView messageText = inputView.findViewById(R.id.tv_message);
        messageText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_import_name_label));

        EditText inputEditText = inputView.findViewById(R.id.content);
        // A single-line text field with no suggestions and a Done action key.
        inputEditText.setPrivateImeOptions("defaultInputmode=english;");
        inputEditText.setLines(1);
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        TextInputLayout inputLayout = inputView.findViewById(R.id.input_wrapper);
        InputValidator inputValidator = new InputValidator(getApplicationContext(), inputLayout, BlockCollectionManager.getInstance().getBlockNames());

        dialog.setView(inputView);
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_import_button),
                new ImportConfirmListener(this, inputValidator, downloadPath, inputEditText, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel),
                new ImportCancelListener(this, fileUtil, downloadPath, dialog));
        dialog.show();
    }

    /**
     * Starts the download for any requestCode, without the login check that downloadBlock makes.
     */
    @Override
    public void startDownload(int requestCode) {
        new BlockDownloadTask(getApplicationContext()).execute();
    }

    /**
     * Builds the full URL of every image, in pager order, and opens the viewer at position. The
     * URLs follow the same pattern as ImagePagerAdapter: for sharedId 1234 and image "a.png", the
     * path is shared_block/4/1234/a.png.
     */
    public final void openFullscreenImage(int position) {
        Intent intent = new Intent(getApplicationContext(), FullscreenImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ArrayList<String> imageUrls = new ArrayList<>();
        for (String imageName : super.imageNames) {
            imageUrls.add(ServerApi.baseUrl() + "shared_block/"
                    + (super.sharedId % 10)
                    + "/" + super.sharedId
                    + "/" + imageName);
        }
        intent.putStringArrayListExtra("images", imageUrls);
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    /**
     * An OK result from the edit screen (454) changes the image signature, so Glide won't reuse
     * cached screenshots stored under the same URLs. It then empties imageNames, reloads
     * everything and sets dataChanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 454 && resultCode == RESULT_OK) {
            SharedCollectionDetailActivity.refreshImageSignature();
            super.imageNames.clear();
            new DetailLoadTask(getApplicationContext()).execute();
            super.dataChanged = true;
        }
    }

    /**
     * Handles the screen's buttons after ClickGuard drops rapid repeats. Download and preview
     * first need the network and then checkLogin. When checkLogin returns false, this method
     * returns without acting, and onRequestResult handles codes 460 and 8.
     */
    @Override
    public void onClick(View view) {
        if (ClickGuard.isDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.bt_comment:
                requestComment();
                return;
            case R.id.bt_download:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                } else if (checkLogin(460)) {
                    downloadBlock();
                    return;
                } else {
                    return;
                }
            case R.id.bt_preview_deploy:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                } else if (checkLogin(8)) {
                    openPreview();
                    return;
                } else {
                    return;
                }
            case R.id.bt_report_shared_block:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // A file_seq of "000" flags none of the three resource zips, so there is
                    // nothing to list and a toast is shown instead.
                    if (!MapValueReader.getString(super.sharedData, "file_seq").equals("000")) {
                        openIncludedResources(1);
                        return;
                    } else {
                        ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_no_resources), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            case R.id.iv_account_image:
                // Opens the uploader's shared blocks using uploader_id and user_alias from the
                // detail map.
                openUserBlocks(MapValueReader.getInt(super.sharedData, "uploader_id"), MapValueReader.getString(super.sharedData, "user_alias"));
                return;
        }
    }

    /**
     * imagePager and tabLayout are used right after super.onCreate, which must have created them.
     * collectionType is set to 1 for this screen. The offscreen page limit is taken from the image
     * count at this moment and is not set again when images load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.collectionType = 1;
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_detail_title));

        pagerAdapter = new ImagePagerAdapter();
        super.imagePager.setAdapter(pagerAdapter);
        super.imagePager.setOffscreenPageLimit(pagerAdapter.getCount());
        super.imagePager.setOnClickListener(this);
        super.tabLayout.setupWithViewPager(super.imagePager);
    }

    /**
     * Edit opens only when checkLogin(454) passes. Every item, handled or not, then reaches the
     * superclass handler, and its return value is what this method returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_add_view:
                onBookmarkClick();
                break;
            case R.id.menu_detail_delete:
                showDeleteDialog();
                break;
            case R.id.menu_detail_like:
                onLikeClick();
                break;
            case R.id.menu_detail_edit:
                if (checkLogin(454)) {
                    openShareBlock();
                    break;
                }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The first detail load starts here, after onCreate has made the pagerAdapter that bindDetail
     * will refresh.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new DetailLoadTask(getApplicationContext()).execute();
    }

    /**
     * Adds a centered gray placeholder row with 16 dp of padding on each side, converted to pixels
     * for the device.
     */
    public final void showEmptyMessage() {
        TextView emptyText = new TextView(getApplicationContext());
        emptyText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_empty));
        emptyText.setTextColor(0xFF999999);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        int paddingSize = (int) DialogViewInflater.dpToPx(
                getApplicationContext(), 16.0f);
        emptyText.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        super.commentsLayout.addView(emptyText);
    }

    /**
     * Asks before deleting a single comment; DeleteConfirmListener and CancelDialogListener each
     * get the dialog.
     */
    public final void confirmDelete() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_delete));
        dialog.setIcon(R.drawable.ic_dialog_delete);
        dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_delete_confirm));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_delete),
                new DeleteConfirmListener(this, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel),
                new CancelDialogListener(this, dialog));
        dialog.show();
    }

    /**
     * Code 7 makes onAction run CommentDeleteTask, which deletes the comment whose id is held in
     * the activity's commentId.
     */
    public final void requestDelete() {
        requireLogin(7);
    }

    /**
     * Starts the download only when a session is logged in. Otherwise, LoginHelper asks for a
     * login and nothing else happens.
     */
    public void downloadBlock() {
        if (loginSession.isLoggedIn()) {
            new BlockDownloadTask(getApplicationContext()).execute();
        } else {
            LoginHelper.requestLogin(getApplicationContext());
        }
    }

    /**
     * Reloads only the comments. With no network, it does nothing and shows no message.
     */
    public final void loadComments() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            new CommentsLoadTask(getApplicationContext()).execute();
        }
    }

    /**
     * Adds a bookmark for sharedId using the session's login and session ids. The constructor
     * registers the task and shows the progress view, which both onSuccess and onFailure hide.
     */
    public class BookmarkAddTask extends ProgressTask {
        public String result;

        public BookmarkAddTask(Context context) {
            super(context);
            addTask(BookmarkAddTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            // Both "success" and "already_exist" leave bookmarked true, but only a newly added
            // bookmark sets dataChanged. Any other reply, including null, sets bookmarked to
            // false. invalidateOptionsMenu then redraws the menu from the new flag.
            if ("success".equals(result)) {
                SharedBlocksDetailActivity.this.bookmarked = true;
                SharedBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(super.context,
                        StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_added),
                        Toast.LENGTH_SHORT).show();
            } else if ("already_exist".equals(result)) {
                SharedBlocksDetailActivity.this.bookmarked = true;
                ToastUtil.makeText(super.context,
                        StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_already_added),
                        Toast.LENGTH_SHORT).show();
            } else {
                SharedBlocksDetailActivity.this.bookmarked = false;
                ToastUtil.makeText(super.context,
                        StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_add_failed),
                        Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();

            // If a refresh was flagged while this task ran, it is done once here: the like state
            // is fetched again and the comment list is redrawn from the current comments.
            if (pendingRefresh) {
                pendingRefresh = false;
                new LikeStateRefreshTask(getApplicationContext()).execute();
                updateCommentList();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            result = dataSource.addBookmark(map);
        }
    }

    /**
     * Downloads block_data and each resource zip flagged in file_seq into downloadDir while
     * showing a horizontal progress dialog. onPreExecute creates the dialog, doWork downloads on
     * the background thread, and FileDownloader reports bytes through reportProgress. onSuccess
     * then either opens the naming dialog for import or deletes the folder.
     */
    public class BlockDownloadTask extends ProgressTask implements ProgressCallback {
        /**
         * Outcome of doWork. It is false when the folder couldn't be resolved, a file failed, or
         * completeDownload failed.
         */
        public boolean success;
        public ProgressDialog progressDialog;
        /**
         * Ends with a separator, for example "<download path>/MyBlocks/". It is null when the
         * block name doesn't resolve to a folder inside the download path.
         */
        public String downloadDir;
        public final FileUtil fileUtil;

        public BlockDownloadTask(Context context) {
            super(context);
            this.fileUtil = new FileUtil();

            addTask(BlockDownloadTask.this);

            String blockName = MapValueReader.getString(SharedBlocksDetailActivity.this.sharedData,
                    "block_name");
            // The folder is resolved on the thread that constructs the task. A null downloadDir
            // here is what doWork and the cleanup paths check for.
            downloadDir = resolveDownloadDir(blockName);
        }

        /**
         * Builds base/blockName/ and returns it only if its canonical form lies strictly inside
         * the canonical base. A name such as "../x" resolves beside the base and gives null. A
         * name that resolves to the base folder itself also gives null, because the target must be
         * longer than the base. An IOException gives null too.
         */
        private String resolveDownloadDir(String blockName) {
            String base = AdConfig.getDownloadPath() + File.separator;
            String target = base + blockName + File.separator;
            try {
                String basePath = new File(base).getCanonicalPath();
                // Adding the separator stops a sibling such as "/a/dl2" from passing a prefix test
                // against "/a/dl".
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                String targetPath = new File(target).getCanonicalPath();
                if (targetPath.startsWith(basePath) && targetPath.length() > basePath.length()) {
                    return target;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public final void dismissDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onSuccess() {
            dismissDialog();
            if (success) {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_detail_download_success), Toast.LENGTH_SHORT).show();

                // The folder is kept on success and handed to the naming dialog; on failure it is
                // removed.
                showInputDialog(downloadDir);
            } else {
                if (downloadDir != null) {
                    fileUtil.deletePath(downloadDir);
                }
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_detail_download_failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String message) {
            dismissDialog();
            if (downloadDir != null) {
                fileUtil.deletePath(downloadDir);
            }
            ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_detail_download_failed), Toast.LENGTH_SHORT).show();
        }

        /**
         * The first update switches the dialog from indeterminate to a 0 to 100 bar. values[0] is
         * the percent string sent by reportProgress.
         */
        @Override
        public void onProgressUpdate(String... values) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Clears any earlier folder of the same name and recreates it before downloading. file_seq
         * must have at least three characters: positions 0, 1 and 2 flag the image, font and sound
         * zips. So "101" downloads block_data, res_image.zip and res_sound.zip, in that order.
         */
        @Override
        public void doWork() {
            if (downloadDir == null) {
                success = false;
                return;
            }
            HashMap<String, Object> map = new HashMap<>();
            fileUtil.deletePath(downloadDir);
            fileUtil.makeDirectories(downloadDir);
            ArrayList<String> fileNames = new ArrayList<>();
            fileNames.add("block_data");

            String fileSeq = MapValueReader.getString(SharedBlocksDetailActivity.this.sharedData, "file_seq");
            for (int seq = 0; seq < 3; seq++) {
                String zipName;
                switch (seq) {
                    case 0:
                        zipName = "res_image.zip";
                        break;
                    case 1:
                        zipName = "res_font.zip";
                        break;
                    case 2:
                        zipName = "res_sound.zip";
                        break;
                    default:
                        zipName = "";
                }

                if (fileSeq.charAt(seq) == '1') {
                    fileNames.add(zipName);
                }
            }

            for (int seq = 0; seq < fileNames.size(); seq++) {
                String fileName = fileNames.get(seq);
                // Posts the file index and list to the UI thread before each file starts.
                runOnUiThread(new BlockDownloadProgressRunnable(this, seq, fileNames));

                // The map is reused across files: shared_id stays the same and file_name is
                // overwritten each time.
                map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
                map.put("file_name", fileName);
                success = new FileDownloader(this).download(map, downloadDir + File.separator + fileName);
                // A failed file ends the download, so a later file's success can't hide it.
                if (!success) {
                    break;
                }
                // After the last file, the same map without file_name is sent to completeDownload,
                // and that call's result becomes the overall result.
                if (success && seq == fileNames.size() - 1) {
                    ServerApi dataSource = new ServerApi();
                    map.remove("file_name");
                    success = dataSource.completeDownload(map);
                }
            }
        }

        /**
         * Percent of bytes received; for example, 512 of 2048 gives 25. The multiplication is done
         * in long before the cast.
         */
        @Override
        public void reportProgress(long current, long total) {
            publishProgress(String.valueOf((int) (current * 100L / total)));
        }

        /**
         * Built on the UI thread before doWork starts, so onProgressUpdate and dismissDialog can
         * rely on progressDialog being set.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    new ProgressDialog(SharedBlocksDetailActivity.this);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_progress_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnCancelListener(new DownloadCancelListener(this));
        }
    }

    /**
     * Turns a downloaded folder into a stored block. doWork reads block_data into BlockBean
     * objects, unzips and imports each resource type flagged in file_seq, and then adds the blocks
     * under blockName. Both onSuccess and onFailure delete the folder, and success also reloads
     * the detail.
     */
    public class BlockImportTask extends ProgressTask {
        public String dirPath;
        public FileUtil fileUtil;
        public String blockName;
        public ZipUtil zipUtil;
        public ProgressDialog progressDialog;

        public BlockImportTask(Context context, String dirPath, String blockName) {
            super(context);
            fileUtil = new FileUtil();
            zipUtil = new ZipUtil();
            this.dirPath = dirPath;
            this.blockName = blockName;
        }

        public final void dismissDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onSuccess() {
            String message = StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_import_complete);
            dismissDialog();
            showCompleteMessage(message);
            fileUtil.deletePath(dirPath);
            new DetailLoadTask(getApplicationContext()).execute();
        }

        @Override
        public void onFailure(String message) {
            dismissDialog();
            fileUtil.deletePath(dirPath);
            ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.commonerror_retry), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void doWork() {
            try {
                String blockdataPath = dirPath + File.separator + "block_data";
                // dirPath must end with a separator, as BlockDownloadTask's downloadDir does,
                // because the zip names are appended directly: ".../MyBlocks/" + "res_font.zip".
                ArrayList<BlockBean> blocks = readBlocks(fileUtil, blockdataPath);
                String fileSeq = MapValueReader.getString(SharedBlocksDetailActivity.this.sharedData, "file_seq");
                for (int type = 0; type < 3; type++) {
                    String source = dirPath;
                    String savepath = dirPath;
                    String resType = "";
                    switch (type) {
                        case 0:
                            source = source + "res_image.zip";
                            savepath = savepath + "res_image";
                            resType = "image";
                            break;
                        case 1:
                            source = source + "res_font.zip";
                            savepath = savepath + "res_font";
                            resType = "font";
                            break;
                        case 2:
                            source = source + "res_sound.zip";
                            savepath = savepath + "res_sound";
                            resType = "sound";
                            break;
                    }

                    if (fileSeq.charAt(type) == '1') {
                        fileUtil.makeDirectories(savepath);
                        zipUtil.unzip(source, savepath);
                        // This renames the resources and rewrites references in blocks. It must
                        // run before addBlock, so the stored blocks point at the renamed files.
                        importResources(savepath, resType, blocks);
                    }
                }

                BlockCollectionManager.getInstance().addBlock(blockName, blocks, true);
                // The extra is put on the activity's own intent. That is the intent
                // SharedBlockDeleteTask later passes to setResult.
                SharedBlocksDetailActivity.this.dataChanged = true;
                getIntent().putExtra("req_update_design_activity", true);
            } catch (Exception e) {
                // The stack trace is logged and the exception rethrown, so the failure is not
                // swallowed here.
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    new ProgressDialog(SharedBlocksDetailActivity.this);

            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_importing));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            // Percent and count text are hidden, leaving only the message and an indeterminate
            // bar.
            progressDialog.setProgressPercentFormat(null);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.show();
        }
    }

    /**
     * Deletes the comment whose id is in commentId. Whatever the reply, the comments are reloaded
     * afterwards. A reply of "not_exists" gets its own message, and a null reply is treated as a
     * failure.
     */
    public class CommentDeleteTask extends ProgressTask {
        public String result;

        public CommentDeleteTask(Context context) {
            super(context);
            addTask(CommentDeleteTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            if (result != null && result.equals("success")) {
                SharedBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_deleted), Toast.LENGTH_SHORT).show();

            } else if (result != null && result.equals("not_exists")) {
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_not_exist), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_delete_failed), Toast.LENGTH_SHORT).show();
            }

            loadComments();
            if (pendingRefresh) {
                pendingRefresh = false;
                new BookmarkStateRefreshTask(getApplicationContext()).execute();
                new LikeStateRefreshTask(getApplicationContext()).execute();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String message) {
            ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_delete_failed), Toast.LENGTH_SHORT).show();
            hideProgress();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("comment_id", SharedBlocksDetailActivity.this.commentId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            result = dataSource.deleteComment(map);
        }
    }

    /**
     * Posts the text of the comment field for sharedId. On "success", the field is cleared and the
     * view scrolls to the comment list. In every case the comments are then reloaded through
     * loadComments.
     */
    public class CommentPostTask extends ProgressTask {
        public String result;

        public CommentPostTask(Context context) {
            super(context);
            addTask(CommentPostTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            if (result != null && result.equals("success")) {
                SharedBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_posted), Toast.LENGTH_SHORT).show();

                SharedBlocksDetailActivity.this.commentInput.setText("");
                scrollView.smoothScrollTo(0, commentsLayout.getTop());
            } else {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_post_failed), Toast.LENGTH_SHORT).show();
            }

            loadComments();
            if (pendingRefresh) {
                pendingRefresh = false;
                new BookmarkStateRefreshTask(getApplicationContext()).execute();
                new LikeStateRefreshTask(getApplicationContext()).execute();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            map.put("comment", SharedBlocksDetailActivity.this.commentInput.getText().toString());
            result = dataSource.postComment(map);
        }
    }

    /**
     * Fetches the detail, comments and related items in one background run. onSuccess expects
     * exactly one detail map. Zero or several maps, or a null comments or related list, each call
     * onLoadFailed, so it can be called up to three times.
     */
    public class DetailLoadTask extends ProgressTask {
        public List<Object> details;
        public List<Object> comments;
        public List<Object> related;

        public DetailLoadTask(Context context) {
            super(context);
            addTask(DetailLoadTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            hideProgress();
            if (details != null && details.size() == 1) {
                bindDetail((HashMap<String, Object>) details.get(0));
            } else {
                onLoadFailed();
            }

            if (comments != null) {
                SharedBlocksDetailActivity.this.comments = comments;
                updateCommentList();
            } else {
                onLoadFailed();
            }

            if (related != null) {
                // The adapter is notified after relatedItems is replaced. The list is only ever
                // made visible here, never hidden, so an empty result leaves its visibility as it
                // was.
                relatedItems = related;
                relatedListView.getAdapter().notifyDataSetChanged();

                if (relatedItems.size() > 0) {
                    relatedListView.setVisibility(View.VISIBLE);
                }
            } else {
                onLoadFailed();
            }
        }

        @Override
        public void onFailure(String message) {
            onLoadFailed();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            details = dataSource.getDetail(map);
            comments = dataSource.getComments(map);
            related = dataSource.getRelated(map);
        }
    }

    /**
     * One page for each entry in imageNames. The page count is read live, so notifyDataSetChanged
     * picks up a new list.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return SharedBlocksDetailActivity.this.imageNames.size();
        }

        /**
         * Inflates a page and loads its screenshot with the current image signature, which changes
         * after an edit, falling back to share_no_image. It adds the page to the container and
         * returns the view itself as the page key.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            View view = DialogViewInflater.inflate(
                    getApplicationContext(),
                    R.layout.image_view);
            ImageView imageView = view.findViewById(R.id.iv_screenshot);

            // The middle folder is sharedId % 10; for example, 1234 gives
            // shared_block/4/1234/<name>.
            String url = ServerApi.baseUrl() + "shared_block"
                    + "/" + (SharedBlocksDetailActivity.this.sharedId % 10)
                    + "/" + SharedBlocksDetailActivity.this.sharedId
                    + "/" + SharedBlocksDetailActivity.this.imageNames.get(position);

            Glide.with(getApplicationContext())
                    .load(url)
                    .signature(
                            SharedCollectionDetailActivity.getImageSignature())
                    .error(R.drawable.share_no_image)
                    .into(imageView);
            container.addView(view);
            view.setOnClickListener(new ImageClickListener(this, position));
            return view;
        }

        /**
         * Removes the view that instantiateItem returned as its key.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as gone on a data change and is instantiated again.
            return POSITION_NONE;
        }

        /**
         * Pages are keyed by their own views, matching what instantiateItem returns.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Likes the shared block. "success" adds one to the shown count; "already_exist" marks the
     * block liked without changing the count; any other reply marks it not liked.
     */
    public class LikeTask extends ProgressTask {
        public String result;

        public LikeTask(Context context) {
            super(context);
            addTask(LikeTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            if ("success".equals(result)) {
                SharedBlocksDetailActivity.this.liked = true;
                SharedBlocksDetailActivity.this.dataChanged = true;

                // The count is read back from likeCountText, which must hold a plain integer; for
                // example, "7" becomes "8".
                int count = Integer.valueOf(SharedBlocksDetailActivity.this.likeCountText.getText().toString());
                SharedBlocksDetailActivity.this.likeCountText.setText(String.valueOf(count + 1));
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.like_success), Toast.LENGTH_SHORT).show();

            } else if ("already_exist".equals(result)) {
                SharedBlocksDetailActivity.this.liked = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_block_like_already), Toast.LENGTH_SHORT).show();
            } else {
                SharedBlocksDetailActivity.this.liked = false;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.like_failed), Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();

            if (pendingRefresh) {
                pendingRefresh = false;
                new LikeStateRefreshTask(getApplicationContext()).execute();
                updateCommentList();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            result = dataSource.like(map);
        }
    }

    /**
     * Fetches whether this user has bookmarked the block, writing bookmarked from the background
     * thread; onSuccess only redraws the menu. No progress view is shown.
     */
    public class BookmarkStateRefreshTask extends ProgressTask {
        public BookmarkStateRefreshTask(Context context) {
            super(context);
            addTask(BookmarkStateRefreshTask.this);
        }

        @Override
        public void onSuccess() {
            invalidateOptionsMenu();
            if (pendingRefresh) {
                pendingRefresh = false;
                new LikeStateRefreshTask(getApplicationContext()).execute();
                updateCommentList();
            }
        }

        @Override
        public void onFailure(String message) {
            onLoadFailed();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            bookmarked = dataSource.isBookmarked(map);
        }
    }

    /**
     * Fetches only the comment list, without a progress view.
     */
    public class CommentsLoadTask extends ProgressTask {
        public List<Object> comments;

        public CommentsLoadTask(Context context) {
            super(context);
            addTask(CommentsLoadTask.this);
        }

        @Override
        public void onSuccess() {
            // The list is stored even when null, and updateCommentList then shows the empty
            // message for it.
            SharedBlocksDetailActivity.this.comments = comments;
            updateCommentList();

            if (pendingRefresh) {
                pendingRefresh = false;
                new BookmarkStateRefreshTask(getApplicationContext()).execute();
                new LikeStateRefreshTask(getApplicationContext()).execute();
            }
        }

        @Override
        public void onFailure(String message) {
            ToastUtil.makeText(super.context, StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_load_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            comments = dataSource.getComments(map);
        }
    }

    /**
     * Deletes the shared block. On "success", it returns RESULT_OK with the activity's intent and
     * finishes; otherwise the screen stays open with a failure toast.
     */
    public class SharedBlockDeleteTask extends ProgressTask {
        public String result;

        public SharedBlockDeleteTask(Context context) {
            super(context);
            addTask(SharedBlockDeleteTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            if ("success".equals(result)) {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_deleted), Toast.LENGTH_SHORT).show();

                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_delete_failed), Toast.LENGTH_SHORT).show();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            result = dataSource.deleteSharedBlock(map);
        }
    }

    /**
     * Removes the bookmark. Both "success" and "not_exist" leave bookmarked false, but only
     * "success" sets dataChanged. Any other reply sets bookmarked back to true.
     */
    public class BookmarkRemoveTask extends ProgressTask {
        public String result;

        public BookmarkRemoveTask(Context context) {
            super(context);
            addTask(BookmarkRemoveTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            if ("success".equals(result)) {
                SharedBlocksDetailActivity.this.bookmarked = false;
                SharedBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_removed), Toast.LENGTH_SHORT).show();
            } else if ("not_exist".equals(result)) {
                SharedBlocksDetailActivity.this.bookmarked = false;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_not_exist), Toast.LENGTH_SHORT).show();
            } else {
                SharedBlocksDetailActivity.this.bookmarked = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_remove_failed), Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();

            if (pendingRefresh) {
                pendingRefresh = false;
                new LikeStateRefreshTask(getApplicationContext()).execute();
                updateCommentList();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            result = dataSource.removeBookmark(map);
        }
    }

    public class SharedBlockUnlikeTask extends ProgressTask {
        public String result;

        public SharedBlockUnlikeTask(Context context) {
            super(context);
            addTask(SharedBlockUnlikeTask.this);
            showProgress();
        }

        @Override
        public void onSuccess() {
            if ("success".equals(result)) {
                SharedBlocksDetailActivity.this.liked = false;
                SharedBlocksDetailActivity.this.dataChanged = true;

                // On success the shown count drops by one but never below 0, so "0" stays "0".
                int count = Integer.valueOf(SharedBlocksDetailActivity.this.likeCountText.getText().toString());
                if (count > 0) {
                    count--;
                }
                SharedBlocksDetailActivity.this.likeCountText.setText(String.valueOf(count));

                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.unlike_success), Toast.LENGTH_SHORT).show();
            } else if ("not_exist".equals(result)) {
                SharedBlocksDetailActivity.this.liked = false;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.unlike_not_exist), Toast.LENGTH_SHORT).show();
            } else {
                SharedBlocksDetailActivity.this.liked = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.unlike_failed), Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();

            if (pendingRefresh) {
                pendingRefresh = false;
                new LikeStateRefreshTask(getApplicationContext()).execute();
                updateCommentList();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            result = dataSource.unlike(map);
        }
    }

    /**
     * Fetches the liked flag in the background and redraws the menu on success; a failure calls
     * onLoadFailed.
     */
    public class LikeStateRefreshTask extends ProgressTask {
        public LikeStateRefreshTask(Context context) {
            super(context);
            addTask(LikeStateRefreshTask.this);
        }

        @Override
        public void onSuccess() {
            invalidateOptionsMenu();
            // Clearing the flag first keeps this from starting a new LikeStateRefreshTask on every
            // success.
            if (pendingRefresh) {
                pendingRefresh = false;
                new LikeStateRefreshTask(getApplicationContext()).execute();
                updateCommentList();
            }
        }

        @Override
        public void onFailure(String message) {
            onLoadFailed();
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> map = new HashMap<>();
            map.put("shared_id", SharedBlocksDetailActivity.this.sharedId);
            map.put("login_id", SharedBlocksDetailActivity.this.loginSession.getLoginId());
            map.put("session_id", SharedBlocksDetailActivity.this.loginSession.getSessionId());
            liked = dataSource.isLiked(map);
        }
    }
}
