/*
 * Shows one shared view fetched from the server and lets the user like it, add it to their list,
 * comment on it, edit or delete it, and download it into a local widget collection. LoadAllTask
 * fills the screen after creation and again after a successful edit or import. Each other task
 * calls one ServerApi method in doWork and, in onSuccess, writes the outcome into shared activity
 * fields such as liked, bookmarked, comments and dataChanged. Most actions pass a numeric id to
 * requireLogin, and onAction maps the same ids to tasks. A finished download offers its folder
 * path to an import dialog.
 */
package com.lanvalio.sketch.shared.views;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import sketch.lib.util.CancelImportClickListener;
import app.common.util.ClickGuard;
import sketch.lib.util.CommentLongClickListener;
import sketch.lib.util.CommentMenuClickListener;
import app.common.util.DateFormatter;
import sketch.lib.util.DeleteCommentCancelClickListener;
import sketch.lib.util.DeleteCommentConfirmClickListener;
import sketch.lib.util.DeleteViewCancelClickListener;
import sketch.lib.util.DeleteViewConfirmClickListener;
import app.common.util.DialogViewInflater;
import sketch.lib.util.DownloadCancelListener;
import sketch.lib.util.DownloadProgressUpdater;
import a.a.a.FileUtil;
import a.a.a.FileDownloader;
import a.a.a.ZipUtil;
import app.common.util.ImageManager;
import app.common.util.InputValidator;
import app.common.util.LoginHelper;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import androidx.viewpager.widget.PagerAdapter;
import sketch.lib.util.PreviewImageClickListener;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import sketch.lib.util.SaveViewClickListener;
import a.a.a.ServerApi;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import app.common.util.WidgetCollectionManager;

import android.app.AlertDialog;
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

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.common.FullscreenImageActivity;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Detail screen for one shared view: images, comments, likes, share state, and export into a local
 * widget collection. Each network call runs in a ProgressTask that is registered through addTask.
 */
public class SharedViewsDetailActivity extends SharedCollectionDetailActivity {

    /**
     * Backs imagePager and reads imageNames live, so after imageNames changes a
     * notifyDataSetChanged call is enough to redraw the pages.
     */
    public ViewPagerAdapter pagerAdapter;

    /**
     * Adds a centered gray placeholder to commentsLayout; renderComments uses it when comments is
     * null or empty. The 16 dp padding is converted to pixels for the screen density, so at a
     * density of 2 it becomes 32 px on each side.
     */
    public final void addEmptyView() {
        TextView emptyText = new TextView(getApplicationContext());
        emptyText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_empty));
        emptyText.setTextColor(0xff999999);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int padding = (int) DialogViewInflater.dpToPx(getApplicationContext(), 16f);
        emptyText.setPadding(padding, padding, padding, padding);
        commentsLayout.addView(emptyText);
    }

    /**
     * Builds one row from a comment map, reading user_alias, comment, reg_dt and level. The alias
     * color is chosen in order: level 8 or 9 gives blue with the badge shown, otherwise the
     * current user's own alias gives orange, and anyone else gets gray. A level 9 comment by the
     * current user is therefore still blue. A long press on the text hands the whole map to
     * CommentLongClickListener.
     */
    public final void addCommentView(HashMap<String, Object> comment) {
        SharedCollectionDetailActivity.CommentItemView item = new SharedCollectionDetailActivity.CommentItemView(getApplicationContext());
        String userName = MapValueReader.getString(comment, "user_alias");
        String commentText = MapValueReader.getString(comment, "comment");
        String createdAt = dateFormatter.formatDate(MapValueReader.getString(comment, "reg_dt"), "yyyy-MM-dd HH:mm:ss");
        item.aliasText.setText(userName);
        if (MapValueReader.getInt(comment, "level") == 8 || MapValueReader.getInt(comment, "level") == 9) {
            item.aliasText.setTextColor(0xff008dcd);
            item.adminBadge.setVisibility(View.VISIBLE);
        } else if (loginSession.getUserAlias().equals(userName)) {
            item.aliasText.setTextColor(0xffffa726);
            item.adminBadge.setVisibility(View.GONE);
        } else {
            item.aliasText.setTextColor(0xff404040);
            item.adminBadge.setVisibility(View.GONE);
        }
        item.dateText.setText(createdAt);
        item.commentText.setText(commentText);
        item.commentText.setOnLongClickListener(new CommentLongClickListener(this, comment));
        commentsLayout.addView(item);
    }

    /**
     * Both paths are made canonical, which removes ".." segments and follows links. The child must
     * then lie strictly below the base. The separator is appended so that "/dl/ab" is not counted
     * as inside "/dl/a". A path equal to the base is not inside. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String childPath = new File(path).getCanonicalPath();
            // Example: with base /dl, the child /dl/MyView/ is canonical /dl/MyView, which starts
            // with /dl/ and counts as inside; /dl/../etc becomes /etc and does not.
            return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Registers each file of the unzipped image folder as an image resource and passes its old and
     * new names, together with viewBeans, to renameImageResource. If the folder does not exist,
     * the method returns without doing anything. A resource name is the file name up to its last
     * dot, an underscore and the current time as yyyyMMddHHmmss, so icon.png becomes icon_
     * followed by fourteen digits.
     */
    public final void importFiles(String path, ArrayList<ViewBean> viewBeans) {
        File dir = new File(path);
        if (!dir.exists())
            return;
        File[] images = dir.listFiles();
        int len = images.length;
        for (int i = 0; i < len; i++) {
            File currentFile = images[i];
            int dotIndex = currentFile.getName().lastIndexOf(".");
            String imageName = currentFile.getName().substring(0, dotIndex);
            // The time is read again for each file, so names from one import can differ in their
            // last digits.
            String timestamp = new DateFormatter().formatNow("yyyyMMddHHmmss");
            String resourceName = String.format("%s_%s", imageName, timestamp);
            ProjectResourceBean resBean = new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, resourceName, currentFile.getAbsolutePath());
            resBean.savedPos = 1;
            try {
                // If addResource throws, renameImageResource is skipped for that file and the loop
                // ends there.
                ImageManager.getInstance().addResource(null, resBean);
                renameImageResource(viewBeans, imageName, resourceName);
            } catch (Exception e) {
                // The first failure ends the import, and the save task reports it.
                throw e;
            }
        }
    }

    /**
     * Starts DownloadViewTask when a session exists; otherwise LoginHelper asks the user to log in
     * and nothing is downloaded. Both onClick and the 459 branch of onRequestResult check the
     * network before calling it.
     */
    public void downloadOrLogin()
    {
        if (loginSession.isLoggedIn()) {
            DownloadViewTask downloadViewTask = new DownloadViewTask(getApplicationContext());
            downloadViewTask.execute(new Void[0]);
        } else {
            LoginHelper.requestLogin(getApplicationContext());
        }
    }

    /**
     * Reloads only the comments, with no progress dialog. Without a network it returns at once,
     * leaving the current list on screen and starting no task, so a pendingRefresh chain that
     * LoadCommentsTask would continue does not move on.
     */
    public final void loadComments()
    {
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        LoadCommentsTask loadCommentsTask = new LoadCommentsTask(getApplicationContext());
        loadCommentsTask.execute(new Void[0]);
    }

    /**
     * Rebuilds commentsLayout from comments. A null list shows the placeholder and leaves
     * commentCountText as it was. An empty list shows the placeholder and sets the count to 0.
     * Otherwise one row is added per entry and the count is the list size, so three entries give
     * "3".
     */
    public final void renderComments()
    {
        commentsLayout.removeAllViews();
        if (comments == null) {
            addEmptyView();
            return;
        }
        if (comments.size() > 0) {
            for (Object comment : comments) {
                addCommentView((HashMap<String, Object>) comment);
            }
        } else {
            addEmptyView();
        }
        commentCountText.setText(String.valueOf(comments.size()));
    }

    /**
     * Builds the long-press menu for one comment. The commenter and the view's uploader, found by
     * user_id in sharedData, also get a delete item; anyone else gets only the first two items.
     * The listener receives the index of the pressed item, and both menus share the same order: 0
     * is the commenter's views, 1 is copy and 2 is delete.
     */
    public final void showCommentMenu(View view, final HashMap<String, Object> comment)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int shareOwnerId = MapValueReader.getInt(sharedData, "user_id");
        int targetUserId = MapValueReader.getInt(comment, "user_id");
        int commentId = MapValueReader.getInt(comment, "comment_id");
        String targetUserAlias = MapValueReader.getString(comment, "user_alias");

        String[] menuItems = new String[]{
                targetUserAlias + "'s shared views",
                StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_menu_copy)
        };

        String userViewsText = targetUserAlias + "'s shared views";
        String copyText = StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_menu_copy);
        String deleteText = StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_menu_delete);

        // Example: a current user with id 7 opening a comment by user 12 on a view uploaded by
        // user 7 gets the delete item through the second test.
        if (targetUserId == loginSession.getUserId() || shareOwnerId == loginSession.getUserId()) {
            menuItems = new String[]{
                    userViewsText,
                    copyText,
                    deleteText
            };
        }

        builder.setItems(menuItems, new CommentMenuClickListener(this, targetUserId, targetUserAlias, view, commentId));
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Only builds and shows the confirmation. What each button does is left to
     * DeleteCommentConfirmClickListener and DeleteCommentCancelClickListener, and each of them
     * receives this activity and the dialog.
     */
    public final void showDeleteCommentDialog()
    {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_delete));
        dialog.setIcon(R.drawable.ic_dialog_delete);
        dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_delete_confirm));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_delete), new DeleteCommentConfirmClickListener(this, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel), new DeleteCommentCancelClickListener(this, dialog));
        dialog.show();
    }

    /**
     * 7 is the delete-comment id in onAction. The comment to delete is read from commentId when
     * DeleteCommentTask runs.
     */
    public final void startDeleteComment()
    {
        requireLogin(7);
    }

    /**
     * 6 is the post-comment id in onAction, which checks the text length before PostCommentTask
     * starts.
     */
    public final void startPostComment()
    {
        requireLogin(6);
    }

    /**
     * Fills the header from one info row: view_name becomes the title and user_alias goes into the
     * uploader label. The superclass binds first, then the pager's pages are removed and
     * notifyDataSetChanged rebuilds them from imageNames.
     */
    @Override
    public void bindDetail(HashMap<String, Object> view)
    {
        super.bindDetail(view);
        titleText.setText(MapValueReader.getString(view, "view_name"));
        String userAlias = MapValueReader.getString(view, "user_alias");
        uploaderText.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.design_share_upload_label_by_user, userAlias));
        imagePager.removeAllViews();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for the name of the new local collection, where importPath is the downloaded folder.
     * The dialog ignores back presses and outside touches, so only one of its two buttons closes
     * it. The validator is given the names of existing collections. Both button listeners receive
     * importPath, and the cancel listener also gets a FileUtil.
     */
    public final void showInputDialog(final String importPath)
    {
        final AppDialog dialog = new AppDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        FileUtil fileUtil = new FileUtil();
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_import_title));
        dialog.setIcon(R.drawable.ic_dialog_import);
        View dialogView = DialogViewInflater.inflate(this, R.layout.dialog_text_input);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_message);
        messageText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_import_name_label));
        EditText input = (EditText) dialogView.findViewById(R.id.content);
        // Requests a single plain line with no suggestions and a Done action in place of Enter.
        input.setPrivateImeOptions("defaultInputmode=english;");
        input.setLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        InputValidator validator = new InputValidator(getApplicationContext(), (TextInputLayout) dialogView.findViewById(R.id.input_wrapper), WidgetCollectionManager.getInstance().getCollectionNames());
        dialog.setView(dialogView);
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_import_button), new SaveViewClickListener(this, validator, importPath, input, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel), new CancelImportClickListener(this, fileUtil, importPath, dialog));
        dialog.show();
    }

    @Override
    public void onAction(int taskId, String title)
    {
        // Task ids: 0 like status, 1 added status, 2 like, 3 add, 4 unlike, 5 remove, 6 post
        // comment, 7 delete comment. Any other id is ignored.
        switch (taskId) {
            case 0:
                new LikeStatusTask(getApplicationContext()).execute(new Void[0]);
                break;
            case 1:
                new AddedStatusTask(getApplicationContext()).execute(new Void[0]);
                break;
            case 2:
                new LikeTask(getApplicationContext()).execute(new Void[0]);
                break;
            case 3:
                new AddSharedViewTask(getApplicationContext()).execute(new Void[0]);
                break;
            case 4:
                new UnlikeTask(getApplicationContext()).execute(new Void[0]);
                break;
            case 5:
                new RemoveSharedViewTask(getApplicationContext()).execute(new Void[0]);
                break;
            case 6:
                // Case 6 checks the trimmed text. An empty result only refocuses the field, and
                // 200 or more characters also shows a toast with the limit, so 1 to 199 characters
                // are accepted. Example: "  hi  " trims to 2 characters and is posted, but
                // PostCommentTask sends the untrimmed text.
                int textLength = commentInput.getText().toString().trim().length();
                if (textLength <= 0) {
                    commentInput.requestFocus();
                    return;
                } else if (textLength >= 200) {
                    commentInput.requestFocus();
                    ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.comment_error_too_long, 200), Toast.LENGTH_SHORT).show();
                    return;
                }
                new PostCommentTask(getApplicationContext()).execute(new Void[0]);
                break;
            case 7:
                new DeleteCommentTask(getApplicationContext()).execute(new Void[0]);
                break;
        }
    }

    /**
     * Sets up the shared detail layout for views: collectionType becomes 0, four extra sections
     * are hidden, and the pager is bound to a new adapter and to tabLayout, whose tabs follow the
     * pager's pages. No data is loaded here; onPostCreate starts LoadAllTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        collectionType = 0;
        // These extra sections of the shared layout are hidden on this screen.
        headerExtraLayout.setVisibility(View.GONE);
        statsExtraLayout.setVisibility(View.GONE);
        infoExtraLayout.setVisibility(View.GONE);
        footerExtraLayout.setVisibility(View.GONE);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_detail_title));
        pagerAdapter = new ViewPagerAdapter();
        imagePager.setAdapter(pagerAdapter);
        // The limit is taken from imageNames at this moment and is not updated later. ViewPager
        // treats a value below 1 as 1, so with no images yet it keeps one page on each side.
        imagePager.setOffscreenPageLimit(pagerAdapter.getCount());
        imagePager.setOnClickListener(this);
        tabLayout.setupWithViewPager(imagePager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 453 is the request code used by openShareView. After an edit the image URLs stay the
        // same, so the Glide signature is refreshed to force a refetch. The preview names are then
        // cleared and reloaded.
        if (requestCode == 453 && resultCode == RESULT_OK) {
            SharedCollectionDetailActivity.refreshImageSignature();
            imageNames.clear();
            (new LoadAllTask(getApplicationContext())).execute(new Void[0]);
            dataChanged = true;
        }
    }

    /**
     * Loads info, comments and related views in one task once the activity is fully created.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        LoadAllTask loadAllTask = new LoadAllTask(getApplicationContext());
        loadAllTask.execute(new Void[0]);
    }

    /**
     * Resumes an action after a login request. Code 8 opens the preview, 453 the edit screen and
     * 459 the download; these are the codes passed to checkLogin in onClick and
     * onOptionsItemSelected. Codes 8 and 459 check the network again and show a long toast when it
     * is missing, while 453 opens the edit screen directly. Other codes reach only the superclass.
     */
    @Override
    public void onRequestResult(int requestCode)
    {
        super.onRequestResult(requestCode);
        switch (requestCode) {
            case 8:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                openPreview();
                break;
            case 453:
                openShareView();
                break;
            case 459:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                downloadOrLogin();
                break;
        }
    }

    /**
     * Opens the shared views list with show_type 2 and the user's id and alias, using request code
     * 450. onActivityResult here acts only on 453, so a result for 450 goes to the superclass
     * alone.
     */
    public void openUserViews(int userId, String userAlias)
    {
        Intent intent = new Intent(getApplicationContext(), SharedViewsListActivity.class);
        intent.putExtra("show_type", 2);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_alias", userAlias);
        startActivityForResult(intent, 450);
    }

    /**
     * A tap inside ClickGuard's double-click window is ignored. Download and preview need a
     * network first, then checkLogin with 459 or 8. When that returns true the action runs here at
     * once, and onRequestResult handles the same codes. Tapping the account image opens the
     * uploader's views using uploader_id.
     */
    @Override
    public void onClick(View v)
    {
        if (ClickGuard.isDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.bt_comment:
                startPostComment();
                break;
            case R.id.bt_download:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                if (checkLogin(459)) {
                    downloadOrLogin();
                }
                break;
            case R.id.iv_account_image:
                openUserViews(MapValueReader.getInt(sharedData, "uploader_id"), MapValueReader.getString(sharedData, "user_alias"));
                break;
            case R.id.bt_preview_deploy:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                if (checkLogin(8)) {
                    openPreview();
                }
                break;
            case R.id.bt_report_shared_block:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
                    return;
                }
                // The first character of file_seq tells whether resources were shared. '0' ends
                // here with a toast, and DownloadViewTask fetches res_image.zip only when it is
                // '1'.
                if (MapValueReader.getString(sharedData, "file_seq").charAt(0) == '0') {
                    ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_no_resources), Toast.LENGTH_LONG).show();
                    return;
                }
                openIncludedResources(0);
                break;
        }
    }

    /**
     * Handles the four detail menu items and then returns the superclass result, also for items
     * handled here. Add and like toggle from their current state. Edit opens ShareViewActivity at
     * once only when checkLogin(453) passes. Delete first asks for confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case R.id.action_add_view: 
            toggleAdded();
            break;

        case R.id.menu_detail_like: 
            toggleLike();
            break;

        case R.id.menu_detail_edit: 
            if(checkLogin(453))
                openShareView();
            break;

        case R.id.menu_detail_delete: 
            showDeleteViewDialog();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes file_seq and sharedId to the preview screen; both callers check the network and the
     * login first.
     */
    public final void openPreview()
    {
        Intent intent = new Intent(getApplicationContext(), SharedViewPreviewActivity.class);
        // An instance already on top is reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("file_seq", MapValueReader.getString(sharedData, "file_seq"));
        intent.putExtra("shared_id", sharedId);
        startActivity(intent);
    }

    /**
     * Opens the fullscreen viewer on the tapped page. Each image name becomes the same URL that
     * instantiateItem loads: the base URL, shared_view/, sharedId mod 10, sharedId and the name.
     * Example: sharedId 1234 and a.png give shared_view/4/1234/a.png after the base URL.
     */
    public final void openImageViewer(int index)
    {
        Intent intent = new Intent(getApplicationContext(), FullscreenImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ArrayList imgUri = new ArrayList();
        String imgName;
        // The loop body stores the next name in imgName and the for-update part then appends its
        // URL, so the list keeps the order of imageNames.
        for (Iterator iterator = imageNames.iterator(); iterator.hasNext(); imgUri.add((new StringBuilder()).append(ServerApi.baseUrl() + "shared_view/").append(sharedId % 10).append("/").append(sharedId).append("/").append(imgName).toString()))
            imgName = (String)iterator.next();

        intent.putStringArrayListExtra("images", imgUri);
        intent.putExtra("pos", index);
        startActivity(intent);
    }

    /**
     * Opens the edit screen with the current sharedData map and tags, using request code 453. A
     * RESULT_OK from it makes onActivityResult reload this screen.
     */
    public final void openShareView()
    {
        Intent intent = new Intent(getApplicationContext(), ShareViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("shared_view_data", sharedData);
        intent.putStringArrayListExtra("shared_view_tags", getTags());
        startActivityForResult(intent, 453);
    }

    /**
     * Confirmation for deleting the whole shared view. What the buttons do is left to
     * DeleteViewConfirmClickListener and DeleteViewCancelClickListener.
     */
    public final void showDeleteViewDialog()
    {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_delete_title));
        dialog.setIcon(R.drawable.ic_collection_view);
        dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_delete_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new DeleteViewConfirmClickListener(this, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel), new DeleteViewCancelClickListener(this, dialog));
        dialog.show();
    }

    /**
     * Starts DownloadViewTask straight away. Unlike downloadOrLogin it does not look at the login
     * session, and unlike onClick it does not check the network.
     */
    @Override
    public void startDownload(int mode)
    {
        DownloadViewTask downloadSharedViewTask = new DownloadViewTask(getApplicationContext());
        downloadSharedViewTask.execute(new Void[0]);
    }

    /**
     * Picks the opposite of the current state: bookmarked true leads to id 5, which onAction maps
     * to RemoveSharedViewTask, and false leads to id 3, which maps to AddSharedViewTask. The flag
     * changes only when that task finishes.
     */
    public void toggleAdded()
    {
        if (bookmarked)
            requireLogin(5);
        else
            requireLogin(3);
    }

    /**
     * liked true leads to id 4, which maps to UnlikeTask, and false leads to id 2, which maps to
     * LikeTask.
     */
    public void toggleLike()
    {
        if (liked)
            requireLogin(4);
        else
            requireLogin(2);
    }

    /**
     * Shows one page per entry of imageNames, each a screenshot loaded by Glide. instantiateItem
     * returns the page View itself as the key object, so isViewFromObject compares by identity and
     * destroyItem casts the key back to remove it.
     */
    public class ViewPagerAdapter extends PagerAdapter
    {

        public int getCount()
        {
            return imageNames.size();
        }

        public int getItemPosition(Object object)
        {
            // POSITION_NONE tells the pager that no existing page keeps its position.
            // notifyDataSetChanged then rebuilds every page, which bindDetail relies on when the
            // preview names change.
            return POSITION_NONE;
        }

        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = DialogViewInflater.inflate(getApplicationContext(), R.layout.image_view);
            ImageView imageView = (ImageView)view.findViewById(R.id.iv_screenshot);
            // Uses the same URL layout as openImageViewer: sharedId 1234 with a.png gives
            // shared_view/4/1234/a.png after the base URL.
            String url = (new StringBuilder()).append(ServerApi.baseUrl() + "shared_view/").append(sharedId % 10).append("/").append(sharedId).append("/").append((String)imageNames.get(position)).toString();
            // The signature is part of Glide's cache key, so the same URL is fetched again only
            // after refreshImageSignature changes it. A failed load shows share_no_image.
            Glide.with(getApplicationContext()).load(url).signature(SharedCollectionDetailActivity.getImageSignature()).error(R.drawable.share_no_image).into(imageView);
            container.addView(view);
            // The listener gets the adapter and the page position, and the adapter's getActivity
            // leads back to this screen.
            view.setOnClickListener(new PreviewImageClickListener(this, position));
            return view;
        }

        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        public ViewPagerAdapter()
        {
            super();
        }

        /**
         * The screen that owns the pager; PreviewImageClickListener opens its image viewer.
         */
        public SharedViewsDetailActivity getActivity()
        {
            return SharedViewsDetailActivity.this;
        }
    }

    /**
     * Removes the view from the user's list by calling removeSharedView. It is started by id 5.
     */
    public class RemoveSharedViewTask extends ProgressTask {

        /**
         * Raw server reply; onSuccess compares it with "success" and "not_exist".
         */
        public String result;

        public RemoveSharedViewTask(Context context) {
            super(context);
            // The task registers itself and shows the progress dialog as soon as it is
            // constructed, before execute is called.
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            result = serverApi.removeSharedView(param);
        }

        @Override
        public void onSuccess()
        {
            // "not_exist" means the view is already off the list, so bookmarked becomes false without
            // marking dataChanged. Any other result leaves it added.
            if("success".equals(result))
            {
                bookmarked = false;
                dataChanged = true;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_removed), Toast.LENGTH_SHORT).show();
            } else
            if("not_exist".equals(result))
            {
                bookmarked = false;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_not_exist), Toast.LENGTH_SHORT).show();
            } else
            {
                bookmarked = true;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_remove_failed), Toast.LENGTH_SHORT).show();
            }
            // Redraws the menu so the add/remove item reflects the new bookmarked value.
            invalidateOptionsMenu();
            // When pendingRefresh is set, the refresh continues with LikeStatusTask and the
            // comments are redrawn. AddedStatusTask is not started, since this task has just set
            // bookmarked itself.
            if(pendingRefresh)
            {
                pendingRefresh = false;
                LikeStatusTask likeStatusTask = new LikeStatusTask(getApplicationContext());
                likeStatusTask.execute(new Void[0]);
                renderComments();
            }
            hideProgress();
        }

        /**
         * A failure leaves bookmarked and the menu as they were.
         */
        @Override
        public void onFailure(String errorMessage)
        {
            hideProgress();
        }
    }

    /**
     * Deletes the comment whose id is in the activity's commentId field, which is read when doWork
     * runs, not when the task is created.
     */
    public class DeleteCommentTask extends ProgressTask {

        public String result;

        public DeleteCommentTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("comment_id", commentId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            result = serverApi.deleteComment(param);
        }

        @Override
        public void onSuccess()
        {
            // Whatever the reply, loadComments runs afterwards, so the list is redrawn from the
            // server even when the deletion failed.
            if(result != null && result.equals("success"))
            {
                dataChanged = true;
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_deleted), Toast.LENGTH_SHORT).show();
            } else
            if(result != null && result.equals("not_exists"))
            {
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_not_exist), Toast.LENGTH_SHORT).show();
            } else
            {
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_delete_failed), Toast.LENGTH_SHORT).show();
            }
            loadComments();
            // This task changes neither liked nor bookmarked, so the refresh continues with both
            // status tasks.
            if(pendingRefresh)
            {
                pendingRefresh = false;
                LikeStatusTask likeStatusTask = new LikeStatusTask(getApplicationContext());
                likeStatusTask.execute(new Void[0]);
                AddedStatusTask addedStatusTask = new AddedStatusTask(getApplicationContext());
                addedStatusTask.execute(new Void[0]);
            }
            hideProgress();
        }

        /**
         * On failure the comments are not reloaded; only the failure toast is shown.
         */
        @Override
        public void onFailure(String errorMessage)
        {
            ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_delete_failed), Toast.LENGTH_SHORT).show();
            hideProgress();
        }
    }

    /**
     * Posts the current text of commentInput as read in doWork. The length limits have already
     * been enforced in onAction case 6.
     */
    public class PostCommentTask extends ProgressTask {

        public String result;

        public PostCommentTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            param.put("comment", commentInput.getText().toString());
            result = serverApi.postComment(param);
        }

        @Override
        public void onSuccess()
        {
            // On success the field is cleared and the scroll view moves to the top of the comment
            // list. Both outcomes then reload the comments.
            if(result != null && result.equals("success"))
            {
                dataChanged = true;
                ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_posted), Toast.LENGTH_SHORT).show();
                commentInput.setText("");
                scrollView.smoothScrollTo(0, commentsLayout.getTop());
            } else
            {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_post_failed), Toast.LENGTH_SHORT).show();
            }
            loadComments();
            if(pendingRefresh)
            {
                pendingRefresh = false;
                LikeStatusTask likeStatusTask = new LikeStatusTask(getApplicationContext());
                likeStatusTask.execute(new Void[0]);
                AddedStatusTask addedStatusTask = new AddedStatusTask(getApplicationContext());
                addedStatusTask.execute(new Void[0]);
            }
            hideProgress();
        }

        /**
         * The typed text is kept when the request fails.
         */
        @Override
        public void onFailure(String errorMessage)
        {
            hideProgress();
        }
    }


    /**
     * Fetches the comments with no progress dialog. The result replaces comments even when it is
     * null, and renderComments then shows the empty placeholder.
     */
    public class LoadCommentsTask extends ProgressTask {

        public List<Object> commentList;

        public LoadCommentsTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            commentList = serverApi.getComments(param);
        }

        @Override
        public void onSuccess()
        {
            comments = commentList;
            renderComments();
            // Comment loading changes neither status flag, so both status tasks continue the
            // refresh.
            if(pendingRefresh)
            {
                pendingRefresh = false;
                LikeStatusTask likeStatusTask = new LikeStatusTask(getApplicationContext());
                likeStatusTask.execute(new Void[0]);
                AddedStatusTask addedStatusTask = new AddedStatusTask(getApplicationContext());
                addedStatusTask.execute(new Void[0]);
            }
        }

        /**
         * On failure the previous comments stay on screen with a toast.
         */
        @Override
        public void onFailure(String errorMessage)
        {
            ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.comment_load_failed), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Fetches bookmarked silently with no dialog. A failure goes to onLoadFailed.
     */
    public class AddedStatusTask extends ProgressTask {

        public AddedStatusTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            // bookmarked is written from doWork, and the menu shows the new value only after
            // onSuccess invalidates it.
            bookmarked = serverApi.isSharedViewAdded(param);
        }

        @Override
        public void onSuccess()
        {
            invalidateOptionsMenu();
            // Continues the refresh with LikeStatusTask and redraws the comments.
            if(pendingRefresh)
            {
                pendingRefresh = false;
                LikeStatusTask likeStatusTask = new LikeStatusTask(getApplicationContext());
                likeStatusTask.execute(new Void[0]);
                renderComments();
            }
        }

        @Override
        public void onFailure(String errorMessage)
        {
            onLoadFailed();
        }
    }


    /**
     * Deletes the shared view on the server. On "success" the activity returns RESULT_OK and
     * closes; any other reply keeps it open with a failure toast.
     */
    public class DeleteViewTask extends ProgressTask {

        public String result;

        public DeleteViewTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            result = serverApi.deleteSharedView(param);
        }

        @Override
        public void onSuccess()
        {
            if("success".equals(result))
            {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_deleted), Toast.LENGTH_SHORT).show();
                Intent intent = getIntent();
                // The launch intent is returned as the result data, so any extras put on it
                // earlier, such as req_update_design_activity from SaveViewTask, go with it.
                setResult(RESULT_OK, intent);
                finish();
            } else
            {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_delete_failed), Toast.LENGTH_SHORT).show();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String errorMessage)
        {
            hideProgress();
        }
    }

    /**
     * Fetches liked silently with no dialog. A failure goes to onLoadFailed.
     */
    public class LikeStatusTask extends ProgressTask {

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            liked = serverApi.isSharedViewLiked(param);
        }

        @Override
        public void onSuccess()
        {
            invalidateOptionsMenu();
            if(pendingRefresh)
            {
                // Each follow-up task clears pendingRefresh before starting the next one.
                // LikeStatusTask and AddedStatusTask start each other, so clearing it first
                // keeps them from chaining forever.
                pendingRefresh = false;
                AddedStatusTask addedStatusTask = new AddedStatusTask(getApplicationContext());
                addedStatusTask.execute(new Void[0]);
                renderComments();
            }
        }

        @Override
        public void onFailure(String errorMessage)
        {
            onLoadFailed();
        }

        /**
         * Unlike the action tasks, no progress dialog is shown for this check.
         */
        public LikeStatusTask(Context context) {
            super(context);
            addTask(this);
        }
    }

    /**
     * Downloads the view's files into a fresh folder under the download root and then reports the
     * download to the server. The folder is named after view_name when that is a single plain
     * folder name, otherwise after sharedId. Each deletion of the folder first checks
     * targetInDownloadPath. Progress appears in the task's own dialog. After a full success,
     * onSuccess passes the folder to showInputDialog.
     */
    public class DownloadViewTask extends ProgressTask implements ProgressCallback {

        /**
         * Ends with a separator, for example root/MyView/.
         */
        public String downloadPath;
        /**
         * Set in doWork to the result of the last download, or to the reportDownload result once
         * the final file has arrived.
         */
        public boolean isSuccess;
        public ProgressDialog progressDlg;
        public FileUtil fileUtil;
        private final boolean targetInDownloadPath;
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDlg = new ProgressDialog(SharedViewsDetailActivity.this);
            progressDlg.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_progress_downloading));
            progressDlg.setIndeterminate(true);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDlg.setCancelable(false);
            progressDlg.show();
            progressDlg.setOnCancelListener(new DownloadCancelListener(this));
        }

        @Override
        public void doWork()
        {
            HashMap param = new HashMap();
            // A folder outside the download root stops the work before anything is deleted or
            // created, and onSuccess then shows the failure toast.
            if (!targetInDownloadPath) {
                isSuccess = false;
                return;
            }
            // Deleting and recreating the folder leaves it empty, so files from an earlier
            // download to the same name are not mixed in.
            fileUtil.deletePath(downloadPath);
            fileUtil.makeDirectories(downloadPath);
            ArrayList fileNames = new ArrayList();
            fileNames.add("view_data");
            // Example: a file_seq starting with '1' gives the list view_data, res_image.zip, so
            // the report follows index 1; any other first character gives only view_data, and the
            // report follows index 0.
            if (MapValueReader.getString(sharedData, "file_seq").charAt(0) == '1') {
                fileNames.add("res_image.zip");
            }

            for (int i = 0; i < fileNames.size(); i++) {
                String fileName = (String) fileNames.get(i);
                // The updater gets the index and the whole list and runs on the UI thread.
                runOnUiThread(new DownloadProgressUpdater(this, i, fileNames));
                // One map is reused: shared_id and file_name are rewritten on each pass, and
                // file_name is removed before the report, so only shared_id is sent with it.
                param.put("shared_id", sharedId);
                param.put("file_name", fileName);
                FileDownloader fileDownloader = new FileDownloader(this);
                StringBuilder sb = new StringBuilder();
                sb.append(downloadPath);
                sb.append(File.separator);
                sb.append(fileName);
                isSuccess = fileDownloader.download(param, sb.toString());
                // A failed file ends the download, so a later file's success can't hide it.
                if (!isSuccess) {
                    break;
                }
                if (isSuccess && i == fileNames.size() - 1) {
                    ServerApi serverApi = new ServerApi();
                    param.remove("file_name");
                    // The report's reply becomes isSuccess, so a failed report marks the whole
                    // download as failed and onSuccess deletes the folder.
                    isSuccess = serverApi.reportDownload(param);
                }
            }
        }

        @Override
        public void onProgressUpdate(String[] progresses)
        {
            updateProgress(progresses);
        }

        /**
         * Switches the dialog to a determinate 0 to 100 bar and shows the percentage, which
         * arrives as a decimal string in args[0].
         */
        public void updateProgress(String... args)
        {
            progressDlg.setIndeterminate(false);
            progressDlg.setMax(100);
            progressDlg.setProgress(Integer.parseInt(args[0]));
        }

        @Override
        public void onFailure(String errorMessage)
        {
            // Closes the dialog, removes the partial folder when it lies inside the download root,
            // and shows the failure toast.
            dismissProgress();
            if (targetInDownloadPath)
                fileUtil.deletePath(downloadPath);
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.shared_detail_download_failed), Toast.LENGTH_SHORT).show();
        }

        /**
         * The path is fixed when the task is created, from the view_name in sharedData at that
         * moment. Example: a root of /dl and a view_name of MyView give /dl/MyView/ with its
         * trailing separator.
         */
        public DownloadViewTask(Context context) {
            super(context);
            fileUtil = new FileUtil();
            addTask(this);
            String dirName = resolveDirectoryName(MapValueReader.getString(sharedData, "view_name"));
            StringBuilder sb = new StringBuilder();
            sb.append(AdConfig.getDownloadPath());
            sb.append(File.separator);
            sb.append(dirName);
            sb.append(File.separator);
            downloadPath = sb.toString();
            // Worked out once, here. The download and every deletion of downloadPath depend on it
            // (always true after resolveDirectoryName's fallback).
            targetInDownloadPath = isInsideDirectory(AdConfig.getDownloadPath(), downloadPath);
        }

        /**
         * Keeps name only when its canonical form is a direct child of the download root. With
         * root /dl, MyView gives /dl/MyView, whose parent is /dl, so it is kept. a/b has parent
         * /dl/a and ../x has parent /, so both fall back. A null name or an IOException also falls
         * back to sharedId as text, such as 1234.
         */
        private String resolveDirectoryName(String name)
        {
            if (name != null) {
                File base = new File(AdConfig.getDownloadPath());
                try {
                    File parent = new File(base, name).getCanonicalFile().getParentFile();
                    if (parent != null && parent.equals(base.getCanonicalFile())) {
                        return name;
                    }
                } catch (IOException e) {
                }
            }
            return String.valueOf(sharedId);
        }

        @Override
        public void onSuccess()
        {
            dismissProgress();
            // isSuccess decides the outcome. On success the folder is kept for the import dialog;
            // otherwise it is deleted when it lies inside the download root.
            if(isSuccess)
            {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.shared_detail_download_success), Toast.LENGTH_SHORT).show();
                showInputDialog(downloadPath);
            } else
            {
                if (targetInDownloadPath)
                    fileUtil.deletePath(downloadPath);
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.shared_detail_download_failed), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Implements ProgressCallback. byteSize times 100 is computed in long arithmetic, and only
         * the quotient, 0 to 100 while byteSize is at most totalSize, is cast to int. Example: 512
         * of 2048 bytes gives "25".
         */
        @Override
        public void reportProgress(long byteSize, long totalSize)
        {
            publishProgress(new String[] {
                    String.valueOf((int)((byteSize * 100L) / totalSize))
            });
        }

        /**
         * Checks for null and for showing, so both onSuccess and onFailure can call it whether the
         * dialog appeared or was already closed.
         */
        public final void dismissProgress()
        {
            if(progressDlg != null && progressDlg.isShowing())
                progressDlg.dismiss();
        }
    }

    /**
     * Adds the view to the user's list. "success" and "already_exist" both leave bookmarked true,
     * but only "success" sets dataChanged. Any other reply sets bookmarked to false.
     */
    public class AddSharedViewTask extends ProgressTask
    {

        public String result;

        public AddSharedViewTask(Context context)
        {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            result = serverApi.addSharedView(param);
        }

        @Override
        public void onSuccess()
        {
            if("success".equals(result))
            {
                bookmarked = true;
                dataChanged = true;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_added), Toast.LENGTH_SHORT).show();
            } else
            if("already_exist".equals(result))
            {
                bookmarked = true;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_already_added), Toast.LENGTH_SHORT).show();
            } else
            {
                bookmarked = false;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(getApplicationContext(), R.string.collection_add_failed), Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();
            // This task has just set bookmarked, so the refresh continues only with LikeStatusTask
            // and a redraw of the comments.
            if(pendingRefresh)
            {
                pendingRefresh = false;
                LikeStatusTask likeStatusTask = new LikeStatusTask(getApplicationContext());
                likeStatusTask.execute(new Void[0]);
                renderComments();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String errorMessage)
        {
            hideProgress();
        }
    }

    /**
     * Fetches info, comments and related views one after another in a single background pass and
     * shows them in onSuccess.
     */
    public class LoadAllTask extends ProgressTask {

        public List<Object> infoList;
        public List<Object> commentList;
        public List<Object> relatedList;

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            infoList = serverApi.getSharedViewInfo(param);
            commentList = serverApi.getComments(param);
            relatedList = serverApi.getRelatedSharedViews(param);
        }

        @Override
        public void onSuccess()
        {
            // The progress dialog closes before the results are bound.
            hideProgress();
            // The info list must hold exactly one row; zero rows or several rows count as a load
            // failure.
            if(infoList != null && (infoList.size() == 1))
            {
                bindDetail((HashMap<String, Object>)infoList.get(0));
            } else
            {
                onLoadFailed();
            }
            // Each list is checked on its own, so one pass can call onLoadFailed up to three times
            // while the lists that did arrive are still shown.
            if(commentList != null)
            {
                comments = commentList;
                renderComments();
            } else
            {
                onLoadFailed();
            }
            if(relatedList != null)
            {
                relatedItems = relatedList;
                relatedListView.getAdapter().notifyDataSetChanged();
                // The related list is only made visible here and never hidden, so an empty result
                // leaves its visibility as it was.
                if(relatedItems.size() > 0)
                    relatedListView.setVisibility(View.VISIBLE);
            } else
            {
                onLoadFailed();
            }
        }

        @Override
        public void onFailure(String errorMessage)
        {
            onLoadFailed();
        }

        public LoadAllTask(Context context)
        {
            super(context);
            addTask(this);
            showProgress();
        }
    }

    /**
     * Likes the view and updates the shown count locally rather than reloading it.
     */
    public class LikeTask extends ProgressTask
    {

        public String result;

        public LikeTask(Context context)
        {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            result = serverApi.likeSharedView(param);
        }

        @Override
        public void onSuccess()
        {
            if("success".equals(result))
            {
                liked = true;
                dataChanged = true;
                // The count is parsed from likeCountText, so "4" becomes "5"; the text has to hold
                // plain digits for Integer.valueOf.
                int count = Integer.valueOf(likeCountText.getText().toString()).intValue();
                likeCountText.setText(String.valueOf(count + 1));
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.like_success), Toast.LENGTH_SHORT).show();
            } else
            if("already_exist".equals(result))
            {
                // Already liked: the flag becomes true and the count is left unchanged.
                liked = true;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.shared_view_like_already), Toast.LENGTH_SHORT).show();
            } else
            {
                liked = false;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.like_failed), Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();
            // liked has just been set here, so the refresh continues with AddedStatusTask and a
            // redraw of the comments.
            if(pendingRefresh)
            {
                pendingRefresh = false;
                AddedStatusTask addedStatusTask = new AddedStatusTask(getApplicationContext());
                addedStatusTask.execute(new Void[0]);
                renderComments();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String errorMessage)
        {
            hideProgress();
        }
    }

    /**
     * Removes the like and lowers the shown count locally.
     */
    public class UnlikeTask extends ProgressTask
    {

        public String result;

        public UnlikeTask(Context context)
        {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork()
        {
            ServerApi serverApi = new ServerApi();
            HashMap param = new HashMap();
            param.put("shared_id", sharedId);
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            result = serverApi.unlikeSharedView(param);
        }

        @Override
        public void onSuccess()
        {
            if("success".equals(result))
            {
                liked = false;
                dataChanged = true;
                int count = Integer.valueOf(likeCountText.getText().toString()).intValue();
                // The count never drops below zero: "1" becomes "0" and "0" stays "0".
                if(count > 0)
                    count--;
                likeCountText.setText(String.valueOf(count));
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.unlike_success), Toast.LENGTH_SHORT).show();
            } else
            if("not_exist".equals(result))
            {
                liked = false;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.unlike_not_exist), Toast.LENGTH_SHORT).show();
            } else
            {
                // Any other reply keeps the view marked as liked.
                liked = true;
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.unlike_failed), Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();
            if(pendingRefresh)
            {
                pendingRefresh = false;
                AddedStatusTask addedStatusTask = new AddedStatusTask(getApplicationContext());
                addedStatusTask.execute(new Void[0]);
                renderComments();
            }
            hideProgress();
        }

        @Override
        public void onFailure(String errorMessage)
        {
            hideProgress();
        }
    }

    /**
     * Turns a downloaded folder into a local widget collection named viewName. Unlike the other
     * tasks it neither registers through addTask nor calls showProgress, and it shows its own
     * dialog. The folder is deleted after both success and failure.
     */
    public class SaveViewTask extends ProgressTask
    {

        public String downloadPath;
        public String viewName;
        public FileUtil fileUtil;
        public ZipUtil zipUtil;
        public ProgressDialog progressDlg;
        public SaveViewTask(Context context, String downloadPath, String viewName)
        {
            super(context);
            fileUtil = new FileUtil();
            zipUtil = new ZipUtil();
            this.downloadPath = downloadPath;
            this.viewName = viewName;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDlg = new ProgressDialog(SharedViewsDetailActivity.this);
            progressDlg.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_detail_importing));
            progressDlg.setIndeterminate(true);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDlg.setCancelable(false);
            // Null formats hide the percent and the count text, leaving only the bar.
            progressDlg.setProgressPercentFormat(null);
            progressDlg.setProgressNumberFormat(null);
            progressDlg.show();
        }

        @Override
        public void doWork()
        {
            try
            {
                StringBuilder sb = new StringBuilder();
                sb.append(downloadPath);
                sb.append(File.separator);
                sb.append("view_data");
                String viewDataPath = sb.toString();
                // The view beans are read from view_data first, so that importFiles can rename
                // image references in them before the collection is saved.
                ArrayList viewBeans = readViewBeans(fileUtil, viewDataPath);
                if(MapValueReader.getString(sharedData, "file_seq").charAt(0) == '1')
                {
                    // res_image.zip and res_image are appended with no separator, so downloadPath
                    // has to end with one, as the path DownloadViewTask builds does.
                    StringBuilder sb1 = new StringBuilder();
                    sb1.append(downloadPath);
                    sb1.append("res_image.zip");
                    String zipPath = sb1.toString();
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(downloadPath);
                    sb2.append("res_image");
                    String imageDir = sb2.toString();
                    fileUtil.makeDirectories(imageDir);
                    zipUtil.unzip(zipPath, imageDir);
                    importFiles(imageDir, viewBeans);
                }
                // The collection is added only after all images are registered, so an exception
                // during the image import leaves no collection.
                WidgetCollectionManager.getInstance().addCollection(viewName, viewBeans, true);
                dataChanged = true;
                // The flag is stored on this activity's own launch intent.
                getIntent().putExtra("req_update_design_activity", true);
            }
            catch(Exception e)
            {
                // Printed and rethrown unchanged, so doWork still ends with the exception.
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public void onSuccess()
        {
            String message = StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_import_complete);
            dismissProgress();
            showCompleteMessage(message);
            // The temporary download folder is removed after saving. onFailure removes it too.
            fileUtil.deletePath(downloadPath);
            // Reloads the whole screen after a successful import.
            LoadAllTask loadAllTask = new LoadAllTask(getApplicationContext());
            loadAllTask.execute(new Void[0]);
        }

        @Override
        public void onFailure(String errorMessage)
        {
            dismissProgress();
            // Removes the downloaded folder without checking where it lies, then shows a retry
            // toast.
            fileUtil.deletePath(downloadPath);
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.commonerror_retry), Toast.LENGTH_SHORT).show();
        }

        public final void dismissProgress()
        {
            if(progressDlg != null && progressDlg.isShowing())
                progressDlg.dismiss();
        }
    }

}
