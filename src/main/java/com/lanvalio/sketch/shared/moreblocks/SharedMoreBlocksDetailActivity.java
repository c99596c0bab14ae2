/*
 * Runs the detail screen for one shared more block. It fetches the detail, comments and related
 * items from the server, renders them, and turns taps and menu choices into background tasks.
 * Actions that need an account pass an integer code through requireLogin or checkLogin, and that
 * same code later selects the work in onAction or onRequestResult. Each inner task gathers its
 * reply in doWork and, in onSuccess, updates shared activity state such as liked, bookmarked,
 * comments, dataChanged and pendingRefresh. Importing takes two tasks: DownloadFilesTask fills a
 * per-block folder and then asks for a name, and UnpackResourcesTask takes that folder and a name
 * and writes the block into the local collection.
 */
package com.lanvalio.sketch.shared.moreblocks;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.CancelListener;
import app.common.util.ClickGuard;
import a.a.a.CommentLongClickListener;
import a.a.a.ConfirmListener;
import app.common.util.DateFormatter;
import a.a.a.DeleteCancelListener;
import a.a.a.DeleteConfirmListener;
import app.common.util.DialogViewInflater;
import a.a.a.DownloadCancelListener;
import a.a.a.FileDownloader;
import a.a.a.FileUtil;
import app.common.util.FontManager;
import a.a.a.ImageClickListener;
import app.common.util.ImageManager;
import a.a.a.InputCancelListener;
import a.a.a.InputConfirmListener;
import app.common.util.InputValidator;
import app.common.util.LoginHelper;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import a.a.a.OptionListener;
import androidx.viewpager.widget.PagerAdapter;
import a.a.a.ProgressCallback;
import a.a.a.ProgressRunnable;
import a.a.a.ProgressTask;
import app.sketch.common.MoreBlockCollectionManager;
import a.a.a.ServerApi;
import app.common.util.SoundManager;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import a.a.a.ZipUtil;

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
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * Detail screen for one shared more block. It loads the detail, comments and related items, and
 * handles like, install, comments and sharing. It also downloads the block's files and imports
 * them into the user's more-block collection under a name the user chooses.
 */
public class SharedMoreBlocksDetailActivity extends SharedCollectionDetailActivity {

    /**
     * Pager adapter for the screenshots, created in onCreate. bindDetail calls
     * notifyDataSetChanged on it, so it must exist before the first detail load reaches onSuccess.
     */
    public ImagePagerAdapter pagerAdapter;

    /**
     * Clears the comment container and rebuilds it from this.comments on every call. A null list
     * shows the empty message and returns before the count text is touched. An empty list shows
     * the same message and then sets the count to "0". Each element is cast to a HashMap, so the
     * list must hold maps.
     */
    public final void showComments() {
        this.commentsLayout.removeAllViews();
        if (this.comments == null) {
            this.showEmptyMessage();
            return;
        }
        if (this.comments.size() <= 0) {
            this.showEmptyMessage();
        } else {
            // Rows are added in list order, so the on-screen order is whatever order the server
            // returned.
            for (Object comment : this.comments) {
                this.addCommentView((HashMap<String, Object>) comment);
            }
        }
        this.commentCountText.setText(String.valueOf(this.comments.size()));
    }

    /**
     * The bookmarked flag picks the direction. LoadInstallStatusTask and the two install tasks
     * write that flag, so the same menu entry adds the block on one tap and removes it on the
     * next.
     */
    public void onInstallClicked() {
        if (this.bookmarked) {
            // Codes passed to requireLogin come back in onAction. 5 and 3 must stay
            // paired with UninstallTask and InstallTask in that switch.
            this.requireLogin(5);
        } else {
            this.requireLogin(3);
        }
    }

    /**
     * Same toggle as onInstallClicked, keyed on liked, which LoadLikeStatusTask, LikeTask and
     * UnlikeTask keep current.
     */
    public void onLikeClicked() {
        if (this.liked) {
            // 4 runs UnlikeTask and 2 runs LikeTask through onAction.
            this.requireLogin(4);
        } else {
            this.requireLogin(2);
        }
    }

    /**
     * Asks for confirmation before the shared block is removed from the server. The dialog is made
     * non-cancelable, so the user's answer can only arrive through one of the two button
     * listeners, each of which gets the dialog.
     */
    public final void showDeleteDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.shared_more_block_delete_title));
        dialog.setIcon(R.drawable.ic_collection_more_block);
        dialog.setCancelable(false);
        dialog.setMessage(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.shared_more_block_delete_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.common_word_ok), new DeleteConfirmListener(this, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.common_word_cancel), new DeleteCancelListener(this, dialog));
        dialog.show();
    }

    /**
     * Opens the edit/share screen with the current detail map and tag list. Request code 455 links
     * its result back to onActivityResult, which reloads the screen on RESULT_OK.
     * FLAG_ACTIVITY_SINGLE_TOP reuses an instance that is already on top instead of stacking a
     * second one.
     */
    public final void openShareActivity() {
        Intent intent = new Intent(this.getApplicationContext(), ShareMoreBlockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("shared_more_block_data", this.sharedData);
        intent.putExtra("shared_more_block_tags", this.getTags());
        this.startActivityForResult(intent, 455);
    }

    /**
     * The preview screen gets only shared_id and is started without a result, so nothing here
     * reacts when it closes.
     */
    public final void openPreviewActivity() {
        Intent intent = new Intent(this.getApplicationContext(), SharedMoreBlockPreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("shared_id", this.sharedId);
        this.startActivity(intent);
    }

    /**
     * Code 6 makes onAction check the comment length first, so an empty or overlong comment never
     * reaches the server.
     */
    public final void requestPostComment() {
        this.requireLogin(6);
    }

    /**
     * Runs the task that matches a code handed to requireLogin earlier. Codes 0 and 1 refresh the
     * like and install state, 2 to 5 change them, 6 posts and 7 deletes a comment. Any other code
     * does nothing.
     */
    @Override
    public void onAction(int requestCode, String loginId) {
        switch (requestCode) {
            case 0:
                this.new LoadLikeStatusTask(this.getApplicationContext()).execute();
                break;
            case 1:
                this.new LoadInstallStatusTask(this.getApplicationContext()).execute();
                break;
            case 2:
                this.new LikeTask(this.getApplicationContext()).execute();
                break;
            case 3:
                this.new InstallTask(this.getApplicationContext()).execute();
                break;
            case 4:
                this.new UnlikeTask(this.getApplicationContext()).execute();
                break;
            case 5:
                this.new UninstallTask(this.getApplicationContext()).execute();
                break;
            case 6: {
                // The length is measured after trimming. For example, "  hi  " counts as 2 and is
                // accepted, and blank input counts as 0 and only moves focus back to the field.
                // PostCommentTask sends the untrimmed text.
                int length = this.commentInput.getText().toString().trim().length();
                if (length <= 0) {
                    this.commentInput.requestFocus();
                    return;
                }
                // The accepted range is 1 to 199 trimmed characters, because a length of exactly
                // 200 is rejected here. The toast formats the number 200 into its message.
                if (length >= 200) {
                    this.commentInput.requestFocus();
                    ToastUtil.makeText(this.getApplicationContext(), StringResolver.getInstance().getFormattedString(this.getApplicationContext(), R.string.comment_error_too_long, 200), Toast.LENGTH_SHORT).show();
                    return;
                }
                this.new PostCommentTask(this.getApplicationContext()).execute();
                break;
            }
            case 7:
                this.new DeleteCommentTask(this.getApplicationContext()).execute();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the long-press menu for one comment. The uploader id comes from the detail map and
     * the commenter id from the comment map, and both are compared with the logged-in user's id.
     */
    public final void showCommentOptions(View view, HashMap<String, Object> comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int uploaderId = MapValueReader.getInt(this.sharedData, "user_id");
        int commenterId = MapValueReader.getInt(comment, "user_id");
        int commentId = MapValueReader.getInt(comment, "comment_id");
        String alias = MapValueReader.getString(comment, "user_alias");
        // The default menu has two entries: a link to the commenter's shared more blocks, built
        // from the alias, and a copy entry.
        String[] items = new String[]{alias + "'s shared more blocks", StringResolver.getInstance().getString(this.getApplicationContext(), R.string.comment_menu_copy)};
        String userBlocksItem = alias + "'s shared more blocks";
        String secondItem = StringResolver.getInstance().getString(this.getApplicationContext(), R.string.comment_menu_copy);
        String thirdItem = StringResolver.getInstance().getString(this.getApplicationContext(), R.string.comment_menu_delete);
        // the commenter or the uploader gets one more option
        if (commenterId == this.loginSession.getUserId() || uploaderId == this.loginSession.getUserId()) {
            // Example: if the logged-in user id is 7, a comment by user 7 gets three entries, and
            // so does any comment on a block uploaded by user 7. A comment by user 9 on a block
            // uploaded by user 3 gets only two.
            items = new String[]{userBlocksItem, secondItem, thirdItem};
        }
        // OptionListener gets the commenter's id and alias, the tapped view and the comment id, so
        // each entry can act on that comment without reading the menu text.
        builder.setItems(items, new OptionListener(this, commenterId, alias, view, commentId));
        Dialog dialog = builder.create();
        // Touching outside the list closes it without picking anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Imports every file in dirPath as a resource of the given type, giving each a new unique
     * name. It then rewrites the block references in blocks from the old name to the new one, so
     * the saved block points at the renamed resources. A missing directory imports nothing.
     */
    public final void importResources(String dirPath, String type, ArrayList<BlockBean> blocks) {
        File dir = new File(dirPath);
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                // The timestamp is read again for each file. Files handled within the same second
                // share the suffix and stay apart only by their base names.
                String time = new DateFormatter().formatNow("yyyyMMddHHmmss");
                // Example: "icon.png" gives oldName "icon" and newName "icon_more_block_" followed
                // by the 14-digit yyyyMMddHHmmss time. The text after the last dot, the extension,
                // is dropped from both names.
                int dotIndex = file.getName().lastIndexOf(".");
                String oldName = file.getName().substring(0, dotIndex);
                String newName = oldName + "_more_block_" + time;
                ProjectResourceBean bean = new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, newName, file.getAbsolutePath());
                bean.savedPos = 1;
                try {
                    // The type string selects the resource manager and the matching rename helper.
                    // Any type other than image, font or sound adds nothing and renames nothing.
                    switch (type) {
                        case "image":
                            ImageManager.getInstance().addResource(null, bean);
                            // The rename runs only after addResource returns, so if the add
                            // throws, the blocks keep their old names and the exception ends the
                            // whole import.
                            this.replaceImageName(blocks, oldName, newName);
                            break;
                        case "font":
                            FontManager.getInstance().addResource(null, bean);
                            this.replaceFontName(blocks, oldName, newName);
                            break;
                        case "sound":
                            SoundManager.getInstance().addResource(null, bean);
                            this.replaceSoundName(blocks, oldName, newName);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // The first failure ends the import, and the unpack task reports it.
                    throw e;
                }
            }
        }
    }

    /**
     * super.bindDetail runs first with the same map, and then the title and uploader line are
     * filled from block_name and user_alias.
     */
    @Override
    public void bindDetail(HashMap<String, Object> data) {
        super.bindDetail(data);
        this.titleText.setText(MapValueReader.getString(data, "block_name"));
        String alias = MapValueReader.getString(data, "user_alias");
        this.uploaderText.setText(StringResolver.getInstance().getFormattedString(this.getApplicationContext(), R.string.shared_more_block_uploaded_by, alias));
        // Removing the page views and notifying the adapter makes the pager rebuild every page,
        // because getItemPosition returns POSITION_NONE. This is how changed screenshots show up
        // after a reload.
        this.imagePager.removeAllViews();
        this.pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the list screen filtered to one uploader. show_type 2 selects that mode, and request
     * code 452 identifies the result when that screen closes.
     */
    public void openUserList(int userId, String userAlias) {
        Intent intent = new Intent(this.getApplicationContext(), SharedMoreBlocksListActivity.class);
        intent.putExtra("show_type", 2);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_alias", userAlias);
        this.startActivityForResult(intent, 452);
    }

    /**
     * Inflates one comment row and appends it to the comment container. The row shows the alias, a
     * date reformatted to yyyy-MM-dd HH:mm:ss and the text. A long press on the text opens the
     * options for that comment map.
     */
    public final void addCommentView(HashMap<String, Object> comment) {
        SharedCollectionDetailActivity.CommentItemView commentView = new SharedCollectionDetailActivity.CommentItemView(this.getApplicationContext());
        String alias = MapValueReader.getString(comment, "user_alias");
        String text = MapValueReader.getString(comment, "comment");
        String date = this.dateFormatter.formatDate(MapValueReader.getString(comment, "reg_dt"), "yyyy-MM-dd HH:mm:ss");
        commentView.aliasText.setText(alias);
        // Users of level 8 or 9 get the badge and their own name color. Everyone else has the
        // badge hidden and gets one of two colors, one for the logged-in user and one for others.
        if (MapValueReader.getInt(comment, "level") != 8 && MapValueReader.getInt(comment, "level") != 9) {
            // Matching is by alias string, not by user id, so a different account that shows the
            // same alias would also be colored as the current user.
            if (this.loginSession.getUserAlias().equals(alias)) {
                commentView.aliasText.setTextColor(-22746);
                commentView.adminBadge.setVisibility(View.GONE);
            } else {
                commentView.aliasText.setTextColor(-12566464);
                commentView.adminBadge.setVisibility(View.GONE);
            }
        } else {
            commentView.aliasText.setTextColor(-16740915);
            commentView.adminBadge.setVisibility(View.VISIBLE);
        }
        commentView.dateText.setText(date);
        commentView.commentText.setText(text);
        commentView.commentText.setOnLongClickListener(new CommentLongClickListener(this, comment));
        this.commentsLayout.addView(commentView);
    }

    /**
     * Asks for the name the downloaded block will have in the local collection. path is the
     * download folder, and it is handed to both button listeners. The dialog can only be closed
     * through its buttons, because cancel and outside touches are both turned off.
     */
    public final void showBlockNameDialog(String path) {
        AppDialog dialog = new AppDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        FileUtil fileUtil = new FileUtil();
        dialog.setTitle(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.shared_block_import_title));
        dialog.setIcon(R.drawable.ic_dialog_import);
        View view = DialogViewInflater.inflate(this, R.layout.dialog_text_input);
        ((TextView) view.findViewById(R.id.tv_message)).setText(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.shared_detail_import_guide));
        EditText nameInput = (EditText) view.findViewById(R.id.content);
        // Private IME option that asks keyboards which support it to start in English input mode.
        nameInput.setPrivateImeOptions("defaultInputmode=english;");
        nameInput.setLines(1);
        // Single-line plain text with suggestions off, and the keyboard action shows Done.
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The validator is built with the names of the more blocks in the collection.
        InputValidator validator = new InputValidator(this.getApplicationContext(), (TextInputLayout) view.findViewById(R.id.input_wrapper), MoreBlockCollectionManager.getInstance().getMoreBlockNames());
        dialog.setView(view);
        dialog.setPositiveButton(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.shared_detail_import_button), new InputConfirmListener(this, validator, path, nameInput, dialog));
        // The cancel listener gets the same path and a FileUtil, so it can act on the downloaded
        // folder.
        dialog.setNegativeButton(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.common_word_cancel), new InputCancelListener(this, fileUtil, path, dialog));
        dialog.show();
    }

    /**
     * Starts the download directly, whatever the requestCode. Unlike requestDownload, it checks
     * neither login nor network here.
     */
    @Override
    public void startDownload(int requestCode) {
        this.new DownloadFilesTask(this.getApplicationContext()).execute();
    }

    /**
     * Resumes an action that checkLogin held back. 8 opens the preview and 461 starts the
     * download, each only when the network is up. 455 reopens the share screen without a network
     * check. The parent handles every code first, and other codes end there.
     */
    @Override
    public void onRequestResult(int requestCode) {
        super.onRequestResult(requestCode);
        if (requestCode != 8) {
            if (requestCode != 455) {
                if (requestCode == 461) {
                    if (!NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
                        ToastUtil.makeText(this.getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                        return;
                    }
                    this.requestDownload();
                }
            } else {
                this.openShareActivity();
            }
        } else {
            if (!NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
                ToastUtil.makeText(this.getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                return;
            }
            this.openPreviewActivity();
        }
    }

    /**
     * Builds one full URL for each name in imageNames, in the same order, and opens the fullscreen
     * viewer at position. Example: with sharedId 1234 the URL is the base URL, then
     * "shared_more_block/4/1234/", then the image name. The 4 is 1234 % 10. The pager uses the
     * same scheme, so both show the same files.
     */
    public final void openImageViewer(int position) {
        Intent intent = new Intent(this.getApplicationContext(), FullscreenImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ArrayList<String> urls = new ArrayList<>();
        for (String imageName : this.imageNames) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerApi.baseUrl() + "shared_more_block/");
            builder.append(this.sharedId % 10);
            builder.append("/");
            builder.append(this.sharedId);
            builder.append("/");
            builder.append(imageName);
            urls.add(builder.toString());
        }
        intent.putStringArrayListExtra("images", urls);
        intent.putExtra("pos", position);
        this.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 455 is both the share activity's request code and the login code that resumes sharing.
        // RESULT_OK means the share screen saved changes.
        if (requestCode == 455 && resultCode == RESULT_OK) {
            // A new image signature changes the Glide cache key, so the rebuilt pages fetch the
            // edited images instead of cached copies that have the same URLs.
            SharedCollectionDetailActivity.refreshImageSignature();
            // The old names are cleared before the reload, so the pager does not keep entries that
            // the edit removed.
            this.imageNames.clear();
            this.new LoadDetailTask(this.getApplicationContext()).execute();
            // dataChanged records that the shared block changed during this visit.
            this.dataChanged = true;
        }
    }

    /**
     * Click handler for the screen's buttons and the uploader's avatar.
     */
    @Override
    public void onClick(View view) {
        // A tap that ClickGuard reports as a repeat is dropped before any network request or
        // screen change happens.
        if (ClickGuard.isDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            // The comment button gives no network check here, because the login code path and
            // onAction do the validation.
            case R.id.bt_comment:
                this.requestPostComment();
                break;
            case R.id.bt_download:
                if (!NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
                    ToastUtil.makeText(this.getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                // When a login is needed, checkLogin returns false and the download resumes
                // through onRequestResult with 461.
                if (this.checkLogin(461)) {
                    this.requestDownload();
                }
                break;
            case R.id.bt_preview_deploy:
                if (!NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
                    ToastUtil.makeText(this.getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                // Same pattern as the download button. A false result means a login is in
                // progress, and the preview opens later through onRequestResult with code 8.
                if (this.checkLogin(8)) {
                    this.openPreviewActivity();
                }
                break;
            case R.id.bt_report_shared_block:
                if (!NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
                    ToastUtil.makeText(this.getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                // "000" means no image, font or sound archive is attached
                if (MapValueReader.getString(this.sharedData, "file_seq").equals("000")) {
                    ToastUtil.makeText(this.getApplicationContext(), StringResolver.getInstance().getString(this.getApplicationContext(), R.string.shared_detail_no_resources), Toast.LENGTH_LONG).show();
                    return;
                }
                // The 2 matches the collectionType that onCreate sets for more blocks.
                this.openIncludedResources(2);
                break;
            case R.id.iv_account_image:
                // The avatar opens that uploader's list, read from uploader_id and user_alias in
                // the detail map.
                this.openUserList(MapValueReader.getInt(this.sharedData, "uploader_id"), MapValueReader.getString(this.sharedData, "user_alias"));
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the more-block variant of the shared detail screen: the collection type, the title
     * and the screenshot pager with its tabs. The data itself loads in onPostCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.collectionType = 2;
        this.getSupportActionBar().setTitle(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.shared_more_block_detail_title));
        this.pagerAdapter = new ImagePagerAdapter();
        this.imagePager.setAdapter(this.pagerAdapter);
        // The off-screen page limit is taken from the image count at this moment and is not set
        // again when later loads change the count.
        this.imagePager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        this.imagePager.setOnClickListener(this);
        this.tabLayout.setupWithViewPager(this.imagePager);
    }

    /**
     * Every branch falls through to super.onOptionsItemSelected, and its result is returned. The
     * edit entry uses checkLogin with 455, so after a login onRequestResult reopens the share
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_view:
                this.onInstallClicked();
                break;
            case R.id.menu_detail_delete:
                this.showDeleteDialog();
                break;
            case R.id.menu_detail_like:
                this.onLikeClicked();
                break;
            case R.id.menu_detail_edit:
                if (this.checkLogin(455)) {
                    this.openShareActivity();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The detail load starts after onCreate has set up the pager and adapter that
        // bindDetail refreshes.
        this.new LoadDetailTask(this.getApplicationContext()).execute();
    }

    /**
     * Adds a centered placeholder row in place of comments. The 16dp padding is converted to
     * pixels for the current display density.
     */
    public final void showEmptyMessage() {
        TextView view = new TextView(this.getApplicationContext());
        view.setText(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.comment_empty));
        view.setTextColor(-6710887);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int padding = (int) DialogViewInflater.dpToPx(this.getApplicationContext(), 16.0F);
        view.setPadding(padding, padding, padding, padding);
        this.commentsLayout.addView(view);
    }

    /**
     * Confirmation for deleting a comment. Both buttons get the dialog, so each listener can close
     * it.
     */
    public final void showDeleteCommentDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.common_word_delete));
        dialog.setIcon(R.drawable.ic_dialog_delete);
        dialog.setMessage(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.comment_delete_confirm));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.common_word_delete), new ConfirmListener(this, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.common_word_cancel), new CancelListener(this, dialog));
        dialog.show();
    }

    /**
     * DeleteCommentTask sends the activity's commentId field. That field must hold the chosen
     * comment's id before code 7 reaches onAction.
     */
    public final void requestDeleteComment() {
        this.requireLogin(7);
    }

    /**
     * A logged-in user downloads at once, and anyone else is sent to the login flow through
     * LoginHelper. The download does not start again after that login on this path.
     */
    public void requestDownload() {
        if (this.loginSession.isLoggedIn()) {
            this.new DownloadFilesTask(this.getApplicationContext()).execute();
        } else {
            LoginHelper.requestLogin(this.getApplicationContext());
        }
    }

    /**
     * Skips the reload quietly when offline. The comments already on screen stay, and no error is
     * shown.
     */
    public final void loadComments() {
        if (NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
            this.new LoadCommentsTask(this.getApplicationContext()).execute();
        }
    }

    /**
     * Removes the block from the user's installed set on the server. The string the server returns
     * sets bookmarked in onSuccess.
     */
    public class UninstallTask extends ProgressTask {
        public String result;

        public UninstallTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            // "success" clears bookmarked and sets dataChanged. "not_exist" also clears
            // bookmarked, because the server has no such entry anyway. Any other reply, including
            // null, sets bookmarked back to true, since the removal did not happen.
            if ("success".equals(this.result)) {
                SharedMoreBlocksDetailActivity.this.bookmarked = false;
                SharedMoreBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.collection_removed), Toast.LENGTH_SHORT).show();
            } else if ("not_exist".equals(this.result)) {
                SharedMoreBlocksDetailActivity.this.bookmarked = false;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.collection_not_exist), Toast.LENGTH_SHORT).show();
            } else {
                SharedMoreBlocksDetailActivity.this.bookmarked = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.collection_remove_failed), Toast.LENGTH_SHORT).show();
            }
            // Rebuilds the options menu so it is prepared again with the new bookmarked value.
            SharedMoreBlocksDetailActivity.this.invalidateOptionsMenu();
            // pendingRefresh is cleared before the follow-up task starts. The follow-up's
            // onSuccess checks the same flag, so this chain runs only once instead of looping
            // between tasks.
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadLikeStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.showComments();
            }
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        /**
         * Sends the block id and the session credentials. The reply string is kept for onSuccess.
         */
        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            this.result = api.uninstallMoreBlock(params);
        }
    }

    /**
     * Deletes the comment whose id is in the activity's commentId field, then reloads the comment
     * list.
     */
    public class DeleteCommentTask extends ProgressTask {
        public String result;

        public DeleteCommentTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            // The server replies checked here are "success" and "not_exists". Only "success" sets
            // dataChanged, and any other reply, including null, shows the generic failure toast.
            if (this.result != null && this.result.equals("success")) {
                SharedMoreBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(SharedMoreBlocksDetailActivity.this.getApplicationContext(), StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.comment_deleted), Toast.LENGTH_SHORT).show();
            } else if (this.result != null && this.result.equals("not_exists")) {
                ToastUtil.makeText(SharedMoreBlocksDetailActivity.this.getApplicationContext(), StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.comment_not_exist), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(SharedMoreBlocksDetailActivity.this.getApplicationContext(), StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.comment_delete_failed), Toast.LENGTH_SHORT).show();
            }
            // Comments are reloaded whatever the reply was, so the list on screen matches the
            // server even after a failed delete.
            SharedMoreBlocksDetailActivity.this.loadComments();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadInstallStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.new LoadLikeStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
            }
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void onFailure(String message) {
            ToastUtil.makeText(SharedMoreBlocksDetailActivity.this.getApplicationContext(), StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.comment_delete_failed), Toast.LENGTH_SHORT).show();
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("comment_id", SharedMoreBlocksDetailActivity.this.commentId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            this.result = api.deleteMoreBlockComment(params);
        }
    }

    /**
     * Deletes this shared block from the server. On success it closes the screen and reports
     * RESULT_OK to the caller.
     */
    public class DeleteSharedBlockTask extends ProgressTask {
        public String result;

        public DeleteSharedBlockTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            if ("success".equals(this.result)) {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.shared_detail_deleted), Toast.LENGTH_SHORT).show();
                // The activity's own intent is returned as the result data, so extras put on it
                // earlier, such as req_update_design_activity from an import, reach the caller.
                SharedMoreBlocksDetailActivity.this.setResult(RESULT_OK, SharedMoreBlocksDetailActivity.this.getIntent());
                SharedMoreBlocksDetailActivity.this.finish();
            } else {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.shared_detail_delete_failed), Toast.LENGTH_SHORT).show();
            }
            // hideProgress still runs after finish, so the progress indicator is dismissed on both
            // branches.
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            this.result = api.deleteSharedMoreBlock(params);
        }
    }

    /**
     * Removes the user's like. On success it also lowers the like count shown, without fetching it
     * again.
     */
    public class UnlikeTask extends ProgressTask {
        public String result;

        public UnlikeTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            if ("success".equals(this.result)) {
                SharedMoreBlocksDetailActivity.this.liked = false;
                SharedMoreBlocksDetailActivity.this.dataChanged = true;
                // The count is parsed from the TextView itself, so the view must hold a plain
                // integer string. Text that is not a number throws NumberFormatException.
                int likeCount = Integer.valueOf(SharedMoreBlocksDetailActivity.this.likeCountText.getText().toString());
                // The count never goes below zero. For example, "5" becomes "4", and "0" stays
                // "0".
                likeCount = likeCount > 0 ? likeCount - 1 : likeCount;
                SharedMoreBlocksDetailActivity.this.likeCountText.setText(String.valueOf(likeCount));
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.unlike_success), Toast.LENGTH_SHORT).show();
            } else if ("not_exist".equals(this.result)) {
                SharedMoreBlocksDetailActivity.this.liked = false;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.unlike_not_exist), Toast.LENGTH_SHORT).show();
            } else {
                // Any reply other than "success" or "not_exist" keeps the like in place.
                SharedMoreBlocksDetailActivity.this.liked = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.unlike_failed), Toast.LENGTH_SHORT).show();
            }
            SharedMoreBlocksDetailActivity.this.invalidateOptionsMenu();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadInstallStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.showComments();
            }
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            this.result = api.unlikeMoreBlock(params);
        }
    }

    /**
     * Downloads the block's data files and the resource archives it lists into a folder named
     * after the block, with a progress dialog. When every file arrives and the download is
     * reported, it asks for an import name.
     */
    public class DownloadFilesTask extends ProgressTask implements ProgressCallback {
        /**
         * Target folder, ending with a separator. UnpackResourcesTask later relies on that
         * separator when it appends archive names.
         */
        public String downloadPath;
        /**
         * Holds the result of the most recent download or report call. onSuccess reads it to
         * decide between the name dialog and cleanup.
         */
        public boolean success;
        public ProgressDialog progressDialog;
        public FileUtil fileUtil = new FileUtil();

        /**
         * Unlike the other tasks, it does not call showProgress, because onPreExecute shows its
         * own progress dialog instead.
         */
        public DownloadFilesTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            String blockName = MapValueReader.getString(SharedMoreBlocksDetailActivity.this.sharedData, "block_name");
            StringBuilder builder = new StringBuilder();
            // Example: with a download base B and block_name "Foo", downloadPath becomes "B/Foo/".
            // block_name comes straight from the server's detail map.
            builder.append(AdConfig.getMoreBlockDownloadPath());
            builder.append(File.separator);
            builder.append(blockName);
            builder.append(File.separator);
            this.downloadPath = builder.toString();
        }

        /**
         * On success it hands the folder to the name dialog. Otherwise it removes the partial
         * folder, but only when the folder lies inside the download base, and shows a failure
         * toast.
         */
        public void onSuccess() {
            this.dismissProgress();
            if (this.success) {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_detail_download_success), Toast.LENGTH_SHORT).show();
                SharedMoreBlocksDetailActivity.this.showBlockNameDialog(this.downloadPath);
            } else {
                if (this.isInsideDownloadFolder()) {
                    this.fileUtil.deletePath(this.downloadPath);
                }
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_detail_download_failed), Toast.LENGTH_SHORT).show();
            }
        }

        public void onFailure(String message) {
            this.dismissProgress();
            if (this.isInsideDownloadFolder()) {
                this.fileUtil.deletePath(this.downloadPath);
            }
            ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_detail_download_failed), Toast.LENGTH_SHORT).show();
        }

        /**
         * Compares canonical paths, so "..", "." and symbolic links are resolved first. Example:
         * base "/d" and downloadPath "/d/Foo/" give "/d/Foo", which starts with "/d/", so the
         * result is true. "/d/../other/" gives "/other", so the result is false. Appending the
         * separator keeps a sibling such as "/dx" from matching "/d". An IOException counts as
         * outside.
         */
        private boolean isInsideDownloadFolder() {
            try {
                String base = new File(AdConfig.getMoreBlockDownloadPath()).getCanonicalPath();
                String target = new File(this.downloadPath).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Called from onProgressUpdate with the percent strings that publishProgress sends.
         */
        public void updateProgress(String... values) {
            // The bar starts indeterminate in onPreExecute. The first progress value switches it
            // to a 0 to 100 scale. values[0] is the whole-number percent string from reportProgress.
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Rebuilds the folder, builds the list of files the block needs, downloads them one at a
         * time, and reports the download after the last one. The first failed file stops the loop
         * and leaves success false.
         */
        public void doWork() {
            HashMap<String, Object> params = new HashMap<>();
            // This guard runs before the folder is emptied. A block_name that resolves outside the
            // download folder therefore ends the task with success false and nothing deleted or
            // written.
            if (!this.isInsideDownloadFolder()) {
                this.success = false;
                return;
            }
            // The folder is deleted and created again, so files from an earlier download of a
            // block with the same name never mix with this one.
            this.fileUtil.deletePath(this.downloadPath);
            this.fileUtil.makeDirectories(this.downloadPath);
            ArrayList<String> fileNames = new ArrayList<>();
            // The two data files are always fetched. The archives are added only when their flag
            // is set.
            fileNames.add("more_block_data");
            fileNames.add("spec_data");
            // file_seq holds one flag digit per archive: image, font, sound
            String fileSeq = MapValueReader.getString(SharedMoreBlocksDetailActivity.this.sharedData, "file_seq");
            // Example: a file_seq of "101" adds res_image.zip and res_sound.zip, which makes four
            // downloads. A character other than '1' skips that archive. file_seq must have at
            // least three characters.
            for (int i = 0; i < 3; i++) {
                String zipName;
                if (i == 0) {
                    zipName = "res_image.zip";
                } else if (i == 1) {
                    zipName = "res_font.zip";
                } else if (i == 2) {
                    zipName = "res_sound.zip";
                } else {
                    zipName = "";
                }
                if (fileSeq.charAt(i) == '1') {
                    fileNames.add(zipName);
                }
            }
            for (int i = 0; i < fileNames.size(); i++) {
                String fileName = fileNames.get(i);
                // Before each file, the file's index and the full list are posted to the UI
                // thread, where the ProgressRunnable runs.
                SharedMoreBlocksDetailActivity.this.runOnUiThread(new ProgressRunnable(this, i, fileNames));
                // One params map is reused for every request. shared_id stays the same, and
                // file_name is replaced each time round the loop.
                params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
                params.put("file_name", fileName);
                FileDownloader downloader = new FileDownloader(this);
                StringBuilder builder = new StringBuilder();
                builder.append(this.downloadPath);
                builder.append(File.separator);
                builder.append(fileName);
                // Each file is written to its own name under downloadPath. The downloader gets
                // this task as its ProgressCallback, so it can call reportProgress.
                this.success = downloader.download(params, builder.toString());
                if (!this.success) {
                    break;
                }
                // After the last file, the same params without file_name are sent to report the
                // download. The reply overwrites success, so a failed report sends onSuccess down
                // the cleanup path even though every file arrived.
                if (this.success && i == fileNames.size() - 1) {
                    ServerApi api = new ServerApi();
                    params.remove("file_name");
                    this.success = api.reportMoreBlockDownload(params);
                }
            }
        }

        @Override
        public void reportProgress(long downloaded, long total) {
            // Converts bytes into a whole-number percent. For example, 512 of 2048 bytes gives
            // 51200 / 2048 = 25, sent as "25". Multiplying in long before dividing keeps the
            // precision.
            this.publishProgress(new String[]{String.valueOf((int) (downloaded * 100L / total))});
        }

        /**
         * Dismisses the download dialog if it exists and is still showing. Both onSuccess and
         * onFailure call it before their toasts.
         */
        public final void dismissProgress() {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(SharedMoreBlocksDetailActivity.this);
            this.progressDialog.setMessage(StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.common_progress_downloading));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // The cancel listener is given this task, so any cancel of the dialog can act on the
            // download.
            this.progressDialog.setOnCancelListener(new DownloadCancelListener(this));
        }

        @Override
        public void onProgressUpdate(String... values) {
            this.updateProgress(values);
        }
    }

    /**
     * Unpacks the downloaded archives, imports their resources and saves the block under blockName
     * in the user's more-block collection.
     */
    public class UnpackResourcesTask extends ProgressTask {
        /**
         * Download folder to read from. It ends with a separator, so archive names are appended
         * without one.
         */
        public String path;
        public String blockName;
        /**
         * Reads the data files and deletes the folder when the task ends.
         */
        public FileUtil fileUtil = new FileUtil();
        /**
         * Unpacks each flagged archive into its own directory.
         */
        public ZipUtil zipExtractor = new ZipUtil();
        /**
         * Import dialog, shown in onPreExecute and dismissed by dismissProgress.
         */
        public ProgressDialog progressDialog;

        /**
         * Stores the folder and the chosen name. The task does not call addTask or showProgress,
         * and relies on its own dialog.
         */
        public UnpackResourcesTask(Context context, String path, String blockName) {
            super(context);
            this.path = path;
            this.blockName = blockName;
        }

        /**
         * Dismisses the dialog, shows the completion message, deletes the download folder and
         * reloads the detail, so the screen reflects the import.
         */
        public void onSuccess() {
            String message = StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.shared_block_import_complete);
            this.dismissProgress();
            SharedMoreBlocksDetailActivity.this.showCompleteMessage(message);
            this.fileUtil.deletePath(this.path);
            SharedMoreBlocksDetailActivity.this.new LoadDetailTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
        }

        /**
         * Any exception from doWork ends here. The folder is deleted and a retry toast is shown,
         * so a failed import leaves nothing in the download area.
         */
        public void onFailure(String message) {
            this.dismissProgress();
            this.fileUtil.deletePath(this.path);
            ToastUtil.makeText(this.context, StringResolver.getInstance().getString(this.context, R.string.commonerror_retry), Toast.LENGTH_SHORT).show();
        }

        /**
         * Order matters. The blocks are read first, then each flagged archive is unpacked and its
         * resources imported, which renames the references inside blocks. Only then is the block
         * saved, so the saved copy points at the new resource names.
         */
        public void doWork() {
            try {
                StringBuilder builder = new StringBuilder();
                builder.append(this.path);
                builder.append(File.separator);
                builder.append("more_block_data");
                String blockDataPath = builder.toString();
                // more_block_data is parsed into BlockBean objects. The same list is passed to
                // importResources and finally to addMoreBlock.
                ArrayList<BlockBean> blocks = SharedMoreBlocksDetailActivity.this.readBlocks(this.fileUtil, blockDataPath);
                builder = new StringBuilder();
                builder.append(this.path);
                builder.append(File.separator);
                builder.append("spec_data");
                String specPath = builder.toString();
                // spec_data is read as raw text and saved with the block unchanged.
                String spec = this.fileUtil.readFile(specPath);
                // file_seq is read again from the detail map, so it must still match the one
                // DownloadFilesTask used. Otherwise an archive that was never downloaded would be
                // unzipped.
                String fileSeq = MapValueReader.getString(SharedMoreBlocksDetailActivity.this.sharedData, "file_seq");
                for (int i = 0; i < 3; i++) {
                    // Example: with path "B/Foo/", the image archive is "B/Foo/res_image.zip", and
                    // it unpacks into "B/Foo/res_image".
                    String zipPath = this.path;
                    String resourceDir = this.path;
                    String type = "";
                    if (i == 0) {
                        zipPath = zipPath + "res_image.zip";
                        resourceDir = resourceDir + "res_image";
                        type = "image";
                    } else if (i == 1) {
                        zipPath = zipPath + "res_font.zip";
                        resourceDir = resourceDir + "res_font";
                        type = "font";
                    } else if (i == 2) {
                        zipPath = zipPath + "res_sound.zip";
                        resourceDir = resourceDir + "res_sound";
                        type = "sound";
                    }
                    if (fileSeq.charAt(i) == '1') {
                        // The target directory is created before unzip, so the archive has a place
                        // to extract into.
                        this.fileUtil.makeDirectories(resourceDir);
                        this.zipExtractor.unzip(zipPath, resourceDir);
                        // Only archives whose flag is '1' are unpacked and imported. Blocks that
                        // reference resources of a skipped type keep their original names.
                        SharedMoreBlocksDetailActivity.this.importResources(resourceDir, type, blocks);
                    }
                }
                // The block is added under the name from the dialog, with the spec and the renamed
                // blocks.
                MoreBlockCollectionManager.getInstance().addMoreBlock(this.blockName, spec, blocks, true);
                SharedMoreBlocksDetailActivity.this.dataChanged = true;
                // Puts a flag on this activity's intent. That intent is the result data
                // DeleteSharedBlockTask passes to setResult.
                SharedMoreBlocksDetailActivity.this.getIntent().putExtra("req_update_design_activity", true);
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is printed and thrown again, so the task's failure path runs.
                throw e;
            }
        }

        /**
         * Dismisses the import dialog if it exists and is still showing.
         */
        public final void dismissProgress() {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(SharedMoreBlocksDetailActivity.this);
            this.progressDialog.setMessage(StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.shared_detail_importing));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setCancelable(false);
            // Passing null to both formats hides the percent and count labels, leaving only the
            // indeterminate bar and the message.
            this.progressDialog.setProgressPercentFormat(null);
            this.progressDialog.setProgressNumberFormat(null);
            this.progressDialog.show();
        }
    }

    /**
     * Adds the block to the user's installed set on the server and updates bookmarked from the
     * reply.
     */
    public class InstallTask extends ProgressTask {
        public String result;

        public InstallTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            // "success" and "already_exist" both leave the block bookmarked, but only "success"
            // sets dataChanged. Any other reply, including null, clears the flag.
            if ("success".equals(this.result)) {
                SharedMoreBlocksDetailActivity.this.bookmarked = true;
                SharedMoreBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.collection_added), Toast.LENGTH_SHORT).show();
            } else if ("already_exist".equals(this.result)) {
                SharedMoreBlocksDetailActivity.this.bookmarked = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.collection_already_added), Toast.LENGTH_SHORT).show();
            } else {
                SharedMoreBlocksDetailActivity.this.bookmarked = false;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.collection_add_failed), Toast.LENGTH_SHORT).show();
            }
            SharedMoreBlocksDetailActivity.this.invalidateOptionsMenu();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadLikeStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.showComments();
            }
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            this.result = api.installMoreBlock(params);
        }
    }

    /**
     * Posts the text in the comment input and then reloads the comment list, whatever the reply.
     */
    public class PostCommentTask extends ProgressTask {
        public String result;

        public PostCommentTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            if (this.result != null && this.result.equals("success")) {
                SharedMoreBlocksDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(SharedMoreBlocksDetailActivity.this.getApplicationContext(), StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.comment_posted), Toast.LENGTH_SHORT).show();
                // The input is cleared only on success, so after a failed post the user can retry
                // without typing again.
                SharedMoreBlocksDetailActivity.this.commentInput.setText("");
                // Scrolls to the top of the comment list, where the reload will show the new
                // comment.
                SharedMoreBlocksDetailActivity.this.scrollView.smoothScrollTo(0, SharedMoreBlocksDetailActivity.this.commentsLayout.getTop());
            } else {
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.comment_post_failed), Toast.LENGTH_SHORT).show();
            }
            SharedMoreBlocksDetailActivity.this.loadComments();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadInstallStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.new LoadLikeStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
            }
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            // Sends the raw input text. The trim in onAction only decides whether the comment may
            // be sent.
            params.put("comment", SharedMoreBlocksDetailActivity.this.commentInput.getText().toString());
            this.result = api.postMoreBlockComment(params);
        }
    }

    /**
     * Likes the block and, on success, raises the displayed count by one without fetching it
     * again.
     */
    public class LikeTask extends ProgressTask {
        public String result;

        public LikeTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            if ("success".equals(this.result)) {
                SharedMoreBlocksDetailActivity.this.liked = true;
                SharedMoreBlocksDetailActivity.this.dataChanged = true;
                // The count is parsed from the TextView, so it must hold a plain integer string.
                // For example, "12" becomes "13".
                int likeCount = Integer.valueOf(SharedMoreBlocksDetailActivity.this.likeCountText.getText().toString());
                SharedMoreBlocksDetailActivity.this.likeCountText.setText(String.valueOf(likeCount + 1));
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.like_success), Toast.LENGTH_SHORT).show();
            } else if ("already_exist".equals(this.result)) {
                // "already_exist" marks the block as liked but leaves the count and dataChanged
                // unchanged.
                SharedMoreBlocksDetailActivity.this.liked = true;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.shared_block_like_already), Toast.LENGTH_SHORT).show();
            } else {
                SharedMoreBlocksDetailActivity.this.liked = false;
                ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.like_failed), Toast.LENGTH_SHORT).show();
            }
            SharedMoreBlocksDetailActivity.this.invalidateOptionsMenu();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadInstallStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.showComments();
            }
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.hideProgress();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            this.result = api.likeMoreBlock(params);
        }
    }

    /**
     * Asks the server whether the block is in the user's installed set. There is no progress
     * indicator, so it can run quietly during a refresh.
     */
    public class LoadInstallStatusTask extends ProgressTask {
        public LoadInstallStatusTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
        }

        public void onSuccess() {
            // The options menu is rebuilt so it is prepared again after doWork has written
            // bookmarked.
            SharedMoreBlocksDetailActivity.this.invalidateOptionsMenu();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadLikeStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.showComments();
            }
        }

        public void onFailure(String message) {
            // A failure goes to onLoadFailed, and bookmarked keeps its previous value.
            SharedMoreBlocksDetailActivity.this.onLoadFailed();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            // The reply is written straight to the activity field during doWork, not held in a
            // task field for onSuccess.
            SharedMoreBlocksDetailActivity.this.bookmarked = api.isMoreBlockInstalled(params);
        }
    }

    /**
     * Reloads only the comment list. It has no progress indicator, and a failure only shows a
     * toast.
     */
    public class LoadCommentsTask extends ProgressTask {
        /**
         * Raw reply list, copied to the activity's comments in onSuccess.
         */
        public List<Object> loadedComments;

        public LoadCommentsTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
        }

        public void onSuccess() {
            // The reply replaces the shared list even when it is null. showComments then shows the
            // empty message and leaves the count text as it was.
            SharedMoreBlocksDetailActivity.this.comments = this.loadedComments;
            SharedMoreBlocksDetailActivity.this.showComments();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadLikeStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
            }
        }

        public void onFailure(String message) {
            ToastUtil.makeText(super.context, StringResolver.getInstance().getString(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.string.comment_load_failed), Toast.LENGTH_SHORT).show();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            this.loadedComments = api.getMoreBlockComments(params);
        }
    }

    /**
     * Loads the whole screen in one pass: the detail map, the comments and the related blocks.
     * Each result fills its own section.
     */
    public class LoadDetailTask extends ProgressTask {
        public List<Object> detailList;
        public List<Object> commentList;
        public List<Object> relatedList;

        public LoadDetailTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
            SharedMoreBlocksDetailActivity.this.showProgress();
        }

        public void onSuccess() {
            // Progress is hidden first, so a failure callback never leaves the spinner running.
            SharedMoreBlocksDetailActivity.this.hideProgress();
            // The detail must be a list of exactly one map. Zero or several entries count as a
            // failed load.
            if (this.detailList != null && this.detailList.size() == 1) {
                SharedMoreBlocksDetailActivity.this.bindDetail((HashMap<String, Object>) this.detailList.get(0));
            } else {
                SharedMoreBlocksDetailActivity.this.onLoadFailed();
            }
            // Each of the three lists is checked on its own, so one load can call onLoadFailed up
            // to three times.
            if (this.commentList != null) {
                SharedMoreBlocksDetailActivity.this.comments = this.commentList;
                SharedMoreBlocksDetailActivity.this.showComments();
            } else {
                SharedMoreBlocksDetailActivity.this.onLoadFailed();
            }
            if (this.relatedList != null) {
                SharedMoreBlocksDetailActivity.this.relatedItems = this.relatedList;
                // The related list's adapter is notified after the shared list is replaced, so it
                // reads the new items.
                SharedMoreBlocksDetailActivity.this.relatedListView.getAdapter().notifyDataSetChanged();
                // The related list becomes visible only when it has items. An empty result does
                // not hide it here.
                if (SharedMoreBlocksDetailActivity.this.relatedItems.size() > 0) {
                    SharedMoreBlocksDetailActivity.this.relatedListView.setVisibility(View.VISIBLE);
                }
            } else {
                SharedMoreBlocksDetailActivity.this.onLoadFailed();
            }
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.onLoadFailed();
        }

        /**
         * The three requests run one after another with the same params. A missing reply for one
         * leaves only that list null for onSuccess to handle.
         */
        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            this.detailList = api.getMoreBlockDetail(params);
            this.commentList = api.getMoreBlockComments(params);
            this.relatedList = api.getRelatedMoreBlocks(params);
        }
    }

    /**
     * Asks the server whether the user has liked the block and writes the answer into liked during
     * doWork.
     */
    public class LoadLikeStatusTask extends ProgressTask {
        public LoadLikeStatusTask(Context context) {
            super(context);
            SharedMoreBlocksDetailActivity.this.addTask(this);
        }

        public void onSuccess() {
            // Rebuilds the options menu so it is prepared again with the new liked value.
            SharedMoreBlocksDetailActivity.this.invalidateOptionsMenu();
            if (SharedMoreBlocksDetailActivity.this.pendingRefresh) {
                SharedMoreBlocksDetailActivity.this.pendingRefresh = false;
                SharedMoreBlocksDetailActivity.this.new LoadInstallStatusTask(SharedMoreBlocksDetailActivity.this.getApplicationContext()).execute();
                SharedMoreBlocksDetailActivity.this.showComments();
            }
        }

        public void onFailure(String message) {
            SharedMoreBlocksDetailActivity.this.onLoadFailed();
        }

        public void doWork() {
            ServerApi api = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", SharedMoreBlocksDetailActivity.this.sharedId);
            params.put("login_id", SharedMoreBlocksDetailActivity.this.loginSession.getLoginId());
            params.put("session_id", SharedMoreBlocksDetailActivity.this.loginSession.getSessionId());
            SharedMoreBlocksDetailActivity.this.liked = api.isMoreBlockLiked(params);
        }
    }

    /**
     * Shows one page for each name in imageNames, and loads each screenshot by URL with Glide.
     * getItemPosition returns POSITION_NONE, so every notifyDataSetChanged rebuilds all pages.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        public ImagePagerAdapter() {
            super();
        }

        /**
         * The screen that owns the pager; ImageClickListener opens its image viewer.
         */
        public SharedMoreBlocksDetailActivity getActivity() {
            // Returns the outer activity instance that this inner adapter belongs to.
            return SharedMoreBlocksDetailActivity.this;
        }

        public int getCount() {
            // The page count follows imageNames directly, so the list must be updated before
            // notifyDataSetChanged is called.
            return SharedMoreBlocksDetailActivity.this.imageNames.size();
        }

        public int getItemPosition(Object object) {
            // Every item reports POSITION_NONE from getItemPosition. The pager then rebuilds all
            // pages on notifyDataSetChanged instead of reusing them, which bindDetail relies on.
            return POSITION_NONE;
        }

        /**
         * Inflates a page, starts the image load and adds the page to the container. The page view
         * itself is returned as the key, which isViewFromObject compares by identity.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            View view = DialogViewInflater.inflate(SharedMoreBlocksDetailActivity.this.getApplicationContext(), R.layout.image_view);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_screenshot);
            StringBuilder builder = new StringBuilder();
            builder.append(ServerApi.baseUrl() + "shared_more_block/");
            builder.append(SharedMoreBlocksDetailActivity.this.sharedId % 10);
            builder.append("/");
            builder.append(SharedMoreBlocksDetailActivity.this.sharedId);
            builder.append("/");
            builder.append(SharedMoreBlocksDetailActivity.this.imageNames.get(position));
            String url = builder.toString();
            // The image signature is part of the Glide cache key, so after refreshImageSignature
            // the same URL is fetched again instead of coming from cache. A failed load shows the
            // no-image drawable.
            Glide.with(SharedMoreBlocksDetailActivity.this.getApplicationContext()).load(url).signature(SharedCollectionDetailActivity.getImageSignature()).error(R.drawable.share_no_image).into(imageView);
            container.addView(view);
            // The listener gets the adapter and the page position, so the fullscreen viewer can
            // open at the image that was tapped.
            view.setOnClickListener(new ImageClickListener(this, position));
            return view;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, because the key object is that
            // same view.
            container.removeView((View) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            // Matches only the exact view instantiateItem returned.
            return view == object;
        }
    }
}
