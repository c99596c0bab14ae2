package com.lanvalio.sketch.shared.moreblocks;

import app.sketch.common.BaseAsyncTask;
import app.sketch.common.BasePagerAdapter;
import app.sketch.common.ClickUtil;
import app.sketch.common.CommentLongClickListener;
import app.sketch.common.CommentOptionSelectedListener;
import app.sketch.common.DateFormatter;
import app.sketch.common.DeleteMoreBlockCancelListener;
import app.sketch.common.DeleteMoreBlockConfirmListener;
import app.sketch.common.DownloadCancelListener;
import app.sketch.common.DownloadProgressListener;
import app.sketch.common.DownloadStatusUpdater;
import app.sketch.common.FileDownloader;
import app.sketch.common.FileUtil;
import app.sketch.common.FontCollectionManager;
import app.sketch.common.ImageClickListener;
import app.sketch.common.ImageCollectionManager;
import app.sketch.common.MapUtil;
import app.sketch.common.MoreBlockCollectionManager;
import app.sketch.common.MoreBlockNameCancelListener;
import app.sketch.common.MoreBlockNameConfirmListener;
import app.sketch.common.MoreBlockNameValidator;
import app.sketch.common.NetworkUtil;
import app.sketch.common.OptionsDialog;
import app.sketch.common.PermissionNotice;
import app.sketch.common.RemoveFromCollectionCancelListener;
import app.sketch.common.RemoveFromCollectionConfirmListener;
import app.sketch.common.SharedContentApi;
import app.sketch.common.SketchDialog;
import app.sketch.common.SoundCollectionManager;
import app.sketch.common.StoragePaths;
import app.sketch.common.StringResources;
import app.sketch.common.ToastUtil;
import app.sketch.common.ViewUtil;
import app.sketch.common.ZipUtil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.common.FullscreenImageActivity;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharedMoreBlocksDetailActivity extends SharedCollectionDetailActivity {

    public MoreBlockImagePagerAdapter imagePagerAdapter;

    public final void refreshCommentList() {
        commentContainer.removeAllViews();

        // When comments is null, the count view keeps its old text. An empty list shows the empty
        // view and sets the count to 0.
        if (comments == null) {
            showEmptyCommentView();
            return;
        } else if (comments.size() <= 0) {
            showEmptyCommentView();
        } else {
            for (HashMap<String, Object> comment : (List<HashMap<String, Object>>) (List) comments) {
                addCommentView(comment);
            }
        }
        commentCountView.setText(String.valueOf(comments.size()));
    }

    public void toggleCollect() {
        if (isCollected) {
            requestSessionTask(5);
        } else {
            requestSessionTask(3);
        }
    }

    public void toggleLike() {
        if (isLiked) {
            requestSessionTask(4);
        } else {
            requestSessionTask(2);
        }
    }

    public final void showDeleteMoreBlockDialog() {
        SketchDialog dialog = new SketchDialog(this);
        dialog.setTitleText(StringResources.getInstance().getString(getApplicationContext(), 2131626231));
        dialog.setIcon(2131165968);
        // Back does not dismiss this dialog, so the user must choose one of the buttons.
        dialog.setCancelable(false);
        dialog.setMessage(StringResources.getInstance().getString(getApplicationContext(), 2131626226));
        dialog.setPositiveButton(StringResources.getInstance().getString(getApplicationContext(), 2131625010), new DeleteMoreBlockConfirmListener(this, dialog));
        dialog.setNegativeButton(StringResources.getInstance().getString(getApplicationContext(), 2131624974), new DeleteMoreBlockCancelListener(this, dialog));
        dialog.show();
    }

    public final void openEditMoreBlockActivity() {
        Intent intent = new Intent(getApplicationContext(), ShareMoreBlockActivity.class);
        // 536870912 is FLAG_ACTIVITY_SINGLE_TOP.
        intent.setFlags(536870912);
        intent.putExtra("shared_more_block_data", detailData);
        intent.putExtra("shared_more_block_tags", getTags());
        // 455 is matched in onActivityResult to reload the detail after a successful edit.
        startActivityForResult(intent, 455);
    }

    public final void openPreviewActivity() {
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlockPreviewActivity.class);
        intent.setFlags(536870912);
        intent.putExtra("shared_id", sharedId);
        startActivity(intent);
    }

    public final void submitComment() {
        requestSessionTask(6);
    }

    @Override
    public void runTaskForMenuAction(int requestCode, String accId) {
        // Codes 0 to 7 map to the tasks below. toggleLike picks 2 or 4 and toggleCollect picks 3
        // or 5. Code 5 removes the block from the collection.
        switch (requestCode) {
            case 0:
                (new LoadLikeStatusTask(getApplicationContext())).execute();
                break;
            case 1:
                (new LoadCollectionStatusTask(getApplicationContext())).execute();
                break;
            case 2:
                (new LikeMoreBlockTask(getApplicationContext())).execute();
                break;
            case 3:
                (new AddMoreBlockToCollectionTask(getApplicationContext())).execute();
                break;
            case 4:
                (new UnlikeMoreBlockTask(getApplicationContext())).execute();
                break;
            case 5:
                (new UnshareMoreBlockTask(getApplicationContext())).execute();
                break;
            case 6:
                // The length limit applies to the trimmed text, so trimmed lengths 1 to 199 are
                // posted. An empty result only refocuses the field, and 200 or more shows the
                // limit in an error toast. PostCommentTask sends the untrimmed field text.
                String str = commentInput.getText().toString().trim();
                int str_len = str.length();
                if (str_len <= 0) {
                    commentInput.requestFocus();
                    return;
                } else if (str_len < 200) {
                    (new PostCommentTask(getApplicationContext())).execute();
                    break;
                } else {
                    commentInput.requestFocus();
                    int maxLength = 200;
                    ToastUtil.makeErrorToast(getApplicationContext(), StringResources.getInstance().getFormattedString(getApplicationContext(), 2131625432, maxLength), 0).show();
                    return;
                }
            case 7:
                (new DeleteCommentTask(getApplicationContext())).execute();
                break;
        }
    }

    public final void showCommentOptionsDialog(View view, HashMap<String, Object> commentData) {
        OptionsDialog.CommentOptionsDialogBuilder optionDialog = new OptionsDialog.CommentOptionsDialogBuilder(this);
        int commenterId = MapUtil.getInt(detailData, "user_id");
        int commentUserId = MapUtil.getInt(commentData, "user_id");
        int commentId = MapUtil.getInt(commentData, "comment_id");
        String commenterName = MapUtil.getString(commentData, "user_alias");
        String[] options = {
                commenterName + "'s shared more blocks",
                StringResources.getInstance().getString(getApplicationContext(), 2131625447)
        };
        String itemTitle = commenterName + "'s shared more blocks";
        String copyOption = StringResources.getInstance().getString(getApplicationContext(), 2131625447);
        String deleteOption = StringResources.getInstance().getString(getApplicationContext(), 2131625448);
        // The delete option is added only when the session user wrote the comment or matches
        // user_id in the detail data. Otherwise just the two base options are shown.
        if (commentUserId == session.getUserId() || commenterId == session.getUserId()) {
            options = new String[]{
                    itemTitle,
                    copyOption,
                    deleteOption
            };
        }
        optionDialog.setItems(options,
                new CommentOptionSelectedListener(this, commentUserId, commenterName, view, commentId));
        Dialog dialog = optionDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void importResourceFiles(String path, String type, ArrayList<BlockBean> spec) {
        File target = new File(path);
        if (target.exists()) {
            // listFiles returns null when the path is not a directory.
            for (File f : target.listFiles()) {
                String timeStamp = (new DateFormatter()).formatNow("yyyyMMddHHmmss");
                // The base name is everything before the last dot, so "icon.png" becomes "icon". A
                // name with no dot makes substring throw, and that exception is not caught in this
                // method.
                String filePath = f.getName().substring(0, f.getName().lastIndexOf("."));
                // The new name is the base name, then "_more_block_", then a 14-digit timestamp,
                // so "icon.png" becomes "icon_more_block_" followed by the current time. The
                // timestamp has one-second resolution and is taken again for each file.
                String fileName = filePath + "_more_block_" + timeStamp;
                ProjectResourceBean resFile = new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, fileName, f.getAbsolutePath());
                resFile.savedPos = 1;
                try {
                    switch (type) {
                        // The resource is added before the spec is rewritten. If addResource
                        // throws, that file's spec names stay unchanged and the remaining files
                        // are skipped. Files already added are kept. An unknown type imports
                        // nothing.
                        case "image":
                            ImageCollectionManager.getInstance().addResource(null, resFile);
                            replaceImageName(spec, filePath, fileName);
                            break;
                        case "font":
                            FontCollectionManager.getInstance().addResource(null, resFile);
                            replaceFontName(spec, filePath, fileName);
                            break;
                        case "sound":
                            SoundCollectionManager.getInstance().addResource(null, resFile);
                            replaceSoundName(spec, filePath, fileName);
                            break;
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    @Override
    public void showMoreBlockInfo(HashMap<String, Object> result) {
        super.showMoreBlockInfo(result);

        titleView.setText(MapUtil.getString(result, "block_name"));
        String userAlias = MapUtil.getString(result, "user_alias");
        uploaderView.setText(StringResources.getInstance().getFormattedString(getApplicationContext(), 2131626228, userAlias));
        // Old pages are removed before the adapter rebuilds pages from the new imageNames.
        imagePager.removeAllViews();
        imagePagerAdapter.notifyDataSetChanged();
    }

    public void openMoreBlocksList(int userId, String userAlias) {
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksListActivity.class);
        intent.putExtra("show_type", 2);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_alias", userAlias);
        startActivityForResult(intent, 452);
    }

    public final void addCommentView(HashMap<String, Object> commentData) {
        CommentItemView commentView = new CommentItemView(getApplicationContext());
        String commentUserName = MapUtil.getString(commentData, "user_alias");
        String comment = MapUtil.getString(commentData, "comment");
        String regDt = dateFormatter.formatDate(MapUtil.getString(commentData, "reg_dt"), "yyyy-MM-dd HH:mm:ss");

        commentView.userNameTextView.setText(commentUserName);
        // The level check runs first, so a level 8 or 9 commenter gets the badge even on the
        // session user's own comments.
        if (MapUtil.getInt(commentData, "level") == 8 || MapUtil.getInt(commentData, "level") == 9) {
            commentView.userNameTextView.setTextColor(-16740915);
            commentView.badgeView.setVisibility(View.VISIBLE);
        } else if (session.getUserAlias().equals(commentUserName)) {
            commentView.userNameTextView.setTextColor(-22746);
            commentView.badgeView.setVisibility(View.GONE);
        } else {
            commentView.userNameTextView.setTextColor(-12566464);
            commentView.badgeView.setVisibility(View.GONE);
        }

        commentView.dateTextView.setText(regDt);
        commentView.commentTextView.setText(comment);
        commentView.commentTextView.setOnLongClickListener(new CommentLongClickListener(this, commentData));
        commentContainer.addView(commentView);
    }

    public final void showCommentInputDialog(String tempDir) {
        final SketchDialog dialog = new SketchDialog(this);
        // With back and outside touch both disabled, the dialog can only be closed through its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        final FileUtil fileUtil = new FileUtil();
        final String savePath = tempDir;
        String title = StringResources.getInstance().getString(getApplicationContext(), 2131625486);
        dialog.setTitleText(title);
        dialog.setIcon(2131165700);
        View dialogInputCommentView = ViewUtil.inflate(this, 2131427640);
        TextView commentGuide = dialogInputCommentView.findViewById(R.id.tv_message);
        String guideText = StringResources.getInstance().getString(getApplicationContext(), 2131625485);
        commentGuide.setText(guideText);
        EditText contentView = dialogInputCommentView.findViewById(R.id.content);
        contentView.setPrivateImeOptions("defaultInputmode=english;");
        contentView.setLines(1);
        // 524289 is TYPE_CLASS_TEXT combined with TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        contentView.setInputType(524289);
        contentView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The name is validated against the more block names already in the collection.
        MoreBlockNameValidator commentValidator = new MoreBlockNameValidator(getApplicationContext(), dialogInputCommentView.findViewById(R.id.input_wrapper), MoreBlockCollectionManager.getInstance().getMoreBlockNames());
        dialog.setCustomView(dialogInputCommentView);
        // tempDir is the download folder, which is passed on to the confirm listener.
        dialog.setPositiveButton(StringResources.getInstance().getString(getApplicationContext(), 2131625031), new MoreBlockNameConfirmListener(this, commentValidator, tempDir, contentView, dialog));
        dialog.setNegativeButton(StringResources.getInstance().getString(getApplicationContext(), 2131624974), new MoreBlockNameCancelListener(this, fileUtil, savePath, dialog));
        dialog.show();
    }

    @Override
    public void loadDetailOnRefresh(int actionId) {
        (new DownloadMoreBlockFilesTask(getApplicationContext())).execute();
    }

    @Override
    public void handleActivityRequest(int requestCode) {
        super.handleActivityRequest(requestCode);

        // These codes are the same ones passed to checkLoggedIn in onClick and
        // onOptionsItemSelected. Network is checked again before the action runs.
        switch (requestCode) {
            case 8:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeToastFromResource(getApplicationContext(), 2131624932, 1).show();
                    return;
                } else {
                    openPreviewActivity();
                    return;
                }
            case 455:
                openEditMoreBlockActivity();
                break;
            case 461:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeToastFromResource(getApplicationContext(), 2131624932, 1).show();
                    return;
                } else {
                    downloadMoreBlocks();
                    break;
                }
        }
    }

    public final void openImageViewer(int position) {
        Intent intent = new Intent(getApplicationContext(), FullscreenImageActivity.class);
        intent.setFlags(536870912);
        ArrayList<String> imgUrlList = new ArrayList<>();
        for (String img : imageNames) {
            imgUrlList.add("http://shared-blocks.example/shared_more_block/" + (sharedId % 10) + "/" + sharedId + "/" + img);
        }
        intent.putStringArrayListExtra("images", imgUrlList);
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is RESULT_OK. A cancelled edit changes nothing.
        if (requestCode == 455 && resultCode == -1) {
            // After an edit, the images can change under the same URLs, so the signature is
            // renewed and the old names are dropped before the detail is reloaded.
            refreshImageSignature();
            imageNames.clear();
            // after modify, update detail info.
            (new LoadMoreBlockDetailTask(getApplicationContext())).execute();
            isChanged = true;
        }
    }

    @Override
    public void onClick(View view) {
        // Repeated taps inside the double-click window are ignored for every button here.
        if (ClickUtil.isDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.bt_comment:
                submitComment();
                break;
            case R.id.bt_download:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeToastFromResource(getApplicationContext(), 2131624932, 1).show();
                    return;
                } else {
                    // checkLoggedIn gets 461 so that handleActivityRequest can resume the download
                    // with the same code.
                    if (checkLoggedIn(461)) {
                        downloadMoreBlocks();
                    }
                    break;
                }
            case R.id.bt_preview_deploy:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeToastFromResource(getApplicationContext(), 2131624932, 1).show();
                    return;
                } else {
                    if (checkLoggedIn(8)) {
                        openPreviewActivity();
                    }
                    break;
                }
            case R.id.bt_report_shared_block:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.makeToastFromResource(getApplicationContext(), 2131624932, 1).show();
                    return;
                } else if (MapUtil.getString(detailData, "file_seq").equals("000")) {
                    ToastUtil.makeToast(getApplicationContext(), StringResources.getInstance().getString(getApplicationContext(), 2131626254), 1).show();
                    return;
                } else {
                    showReportDialog(2);
                    break;
                }
            case R.id.iv_account_image:
                openMoreBlocksList(MapUtil.getInt(detailData, "uploader_id"), MapUtil.getString(detailData, "user_alias"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentType = 2;
        getSupportActionBar().setTitle(StringResources.getInstance().getString(getApplicationContext(), 2131626232));
        imagePagerAdapter = new MoreBlockImagePagerAdapter();
        imagePager.setAdapter(imagePagerAdapter);
        // The limit uses the image count at creation time. ViewPager raises values below 1 to 1.
        imagePager.setOffscreenPageLimit(imagePagerAdapter.getCount());
        imagePager.setOnClickListener(this);
        imageTabLayout.setupWithViewPager(imagePager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_detail_delete:
                showDeleteMoreBlockDialog();
                break;
            case R.id.menu_detail_edit:
                if (checkLoggedIn(455)) {
                    openEditMoreBlockActivity();
                }
                break;
            case R.id.menu_detail_like:
                toggleLike();
                break;
            case R.id.menu_detail_save_in_collection:
                toggleCollect();
                break;
            default:
                break;
        }

        // The superclass handler is always called, including for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        (new LoadMoreBlockDetailTask(getApplicationContext())).execute();
    }

    public final void showEmptyCommentView() {
        TextView txtEmpty = new TextView(getApplicationContext());
        txtEmpty.setText(StringResources.getInstance().getString(getApplicationContext(), 2131626324));
        txtEmpty.setTextColor(-6710887);
        txtEmpty.setGravity(17);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and gravity 17 is CENTER.
        txtEmpty.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        int padding = (int) ViewUtil.dpToPx(getApplicationContext(), 16.0f);
        txtEmpty.setPadding(padding, padding, padding, padding);
        commentContainer.addView(txtEmpty);
    }

    public final void showRemoveFromCollectionDialog() {
        SketchDialog dialog = new SketchDialog(this);
        dialog.setTitleText(StringResources.getInstance().getString(getApplicationContext(), 2131624986));
        dialog.setIcon(2131165524);
        dialog.setMessage(StringResources.getInstance().getString(getApplicationContext(), 2131626315));
        dialog.setPositiveButton(StringResources.getInstance().getString(getApplicationContext(), 2131624986), new RemoveFromCollectionConfirmListener(this, dialog));
        dialog.setNegativeButton(StringResources.getInstance().getString(getApplicationContext(), 2131624974), new RemoveFromCollectionCancelListener(this, dialog));
        dialog.show();
    }

    public final void requestDeleteComment() {
        requestSessionTask(7);
    }

    /**
     * Without storage permission, only the notice is shown and nothing is downloaded.
     */
    public void downloadMoreBlocks() {
        if (storagePermission.isGranted()) {
            (new DownloadMoreBlockFilesTask(getApplicationContext())).execute();
        } else {
            PermissionNotice.show(getApplicationContext());
        }
    }

    public final void loadComments() {
        // When offline, comments are not reloaded and no message is shown.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            (new LoadCommentsTask(getApplicationContext())).execute();
        }
    }

    public class ApplyMoreBlockFilesTask extends BaseAsyncTask {
        public String basePath;
        public String blockName;
        public FileUtil fileUtil;
        public ZipUtil zipUtil;
        public ProgressDialog progressDialog;

        public ApplyMoreBlockFilesTask(Context context, String newPath, String newName) {
            super(context);
            fileUtil = new FileUtil();
            zipUtil = new ZipUtil();
            basePath = newPath;
            blockName = newName;
        }

        /**
         * Both outcomes delete the downloaded folder at basePath. Only success reloads the detail.
         */
        public void onSuccess() {
            String message = StringResources.getInstance().getString(getApplicationContext(), 2131626277);
            dismissProgressDialog();
            showCompleteMessage(message);
            fileUtil.deleteDirectory(basePath);
            new LoadMoreBlockDetailTask(getApplicationContext()).execute();
        }

        public void onFailure(String str) {
            dismissProgressDialog();
            fileUtil.deleteDirectory(basePath);
        }

        public void doWork() {
            try {
                ArrayList<BlockBean> spec = readBlockList(fileUtil, (basePath + File.separator + "more_block_data"));
                String myMbJson = fileUtil.readFile(basePath + File.separator + "spec_data");

                String oldFileSeq = MapUtil.getString(detailData, "file_seq");
                int i = 0;
                for (i = 0; i < 3; i++) {
                    String path = basePath;
                    String importPath = basePath;
                    String importType = "";
                    switch (i) {
                        case 0:
                            // The archive and folder names are appended straight onto basePath, so
                            // basePath must already end with a separator, as the download task's
                            // savePath does.
                            path = path + "res_image.zip";
                            importPath = importPath + "res_image";
                            importType = "image";
                            break;
                        case 1:
                            path = path + "res_font.zip";
                            importPath = importPath + "res_font";
                            importType = "font";
                            break;
                        case 2:
                            path = path + "res_sound.zip";
                            importPath = importPath + "res_sound";
                            importType = "sound";
                            break;
                    }
                    // Each character of file_seq flags one archive, in loop order: index 0 image,
                    // 1 font, 2 sound. Only a '1' unzips and imports that archive. A file_seq
                    // shorter than three characters throws here, and the catch below ends the
                    // import before addMoreBlock runs.
                    if (oldFileSeq.charAt(i) == '1') {
                        fileUtil.makeDirectories(importPath);
                        zipUtil.unzip(path, importPath);
                        importResourceFiles(importPath, importType, spec);
                    }
                }

                // This runs after all three imports so that spec already holds the renamed
                // resource names when the block is stored.
                MoreBlockCollectionManager.getInstance().addMoreBlock(blockName, myMbJson, spec, true);
                isChanged = true;
                // This flag is written into this activity's own intent, so it is carried by
                // whatever later reads getIntent.
                getIntent().putExtra("req_update_design_activity", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void dismissProgressDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(SharedMoreBlocksDetailActivity.this);
            progressDialog.setMessage(StringResources.getInstance().getString(getApplicationContext(), 2131626266));
            progressDialog.setIndeterminate(true);
            // Style 1 is STYLE_HORIZONTAL. Null formats hide the percent and count text, so only
            // the indeterminate bar is shown.
            progressDialog.setProgressStyle(1);
            progressDialog.setCancelable(false);
            progressDialog.setProgressPercentFormat(null);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.show();
        }
    }

    public class AddMoreBlockToCollectionTask extends BaseAsyncTask {
        public String result;

        public AddMoreBlockToCollectionTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            // "already_exist" still means the block is in the collection, but isChanged is left
            // alone because nothing changed on the server.
            if ("success".equals(result)) {
                isCollected = true;
                isChanged = true;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626247);
                ToastUtil.makeToast(context, message, 0).show();
            } else if ("already_exist".equals(result)) {
                isCollected = true;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626249);
                ToastUtil.makeToast(context, message, 0).show();
            } else {
                isCollected = false;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626248);
                ToastUtil.makeErrorToast(context, message, 0).show();
            }

            invalidateOptionsMenu();
            // pendingStatusLoad is cleared before the next load starts, so the follow-up chain
            // runs only once. The like and collection status tasks each start the other one.
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadLikeStatusTask(getApplicationContext())).execute();
                refreshCommentList();
            }
            hideProgress();
        }

        public void onFailure(String str) {
            hideProgress();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            result = api.addMoreBlockToCollection(params);
        }
    }

    public class DeleteCommentTask extends BaseAsyncTask {
        public String result;

        public DeleteCommentTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            // The comment list is reloaded whatever the result, so a deleted or already missing
            // comment disappears from view.
            if (result != null && result.equals("success")) {
                isChanged = true;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626311);
                ToastUtil.makeToast(getApplicationContext(), message, 0).show();
            } else if (result != null && result.equals("not_exists")) {
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626322);
                ToastUtil.makeErrorToast(getApplicationContext(), message, 0).show();
            } else {
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626319);
                ToastUtil.makeErrorToast(getApplicationContext(), message, 0).show();
            }
            loadComments();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadCollectionStatusTask(getApplicationContext())).execute();
                (new LoadLikeStatusTask(getApplicationContext())).execute();
            }
            hideProgress();
        }

        public void onFailure(String str) {
            String message = StringResources.getInstance().getString(getApplicationContext(), 2131626319);
            ToastUtil.makeErrorToast(getApplicationContext(), message, 0).show();
            hideProgress();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("comment_id", selectedCommentId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            result = api.deleteMoreBlockComment(params);
        }
    }

    public class DeleteSharedMoreBlockTask extends BaseAsyncTask {
        public String result;

        public DeleteSharedMoreBlockTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            if ("success".equals(result)) {
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626262);
                ToastUtil.makeToast(context, message, 0).show();
                // The activity returns RESULT_OK with its own intent and closes only when the
                // server reports success.
                setResult(-1, getIntent());
                finish();
            } else {
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626263);
                ToastUtil.makeErrorToast(context, message, 0).show();
            }
            hideProgress();
        }

        public void onFailure(String str) {
            hideProgress();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            result = api.deleteSharedMoreBlock(params);
        }
    }

    public class DownloadMoreBlockFilesTask extends BaseAsyncTask implements DownloadProgressListener {
        public String savePath;
        public boolean isSuccess;
        public ProgressDialog progressDialog;
        public FileUtil fileUtil;

        public DownloadMoreBlockFilesTask(Context context) {
            super(context);
            fileUtil = new FileUtil();
            addTask(this);
            String fileName = MapUtil.getString(detailData, "block_name");
            savePath = StoragePaths.getMoreBlockDownloadDir() + File.separator + fileName + File.separator;
        }

        /**
         * block_name comes from the detail data and becomes part of savePath. Resolving both paths
         * canonically catches names with ".." or separators that would leave the download
         * directory. An IOException counts as outside.
         */
        private boolean isInsideDownloadDir() {
            try {
                String base = new File(StoragePaths.getMoreBlockDownloadDir() + File.separator).getCanonicalPath() + File.separator;
                return new File(savePath).getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        public final void dismissProgressDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        public void onSuccess() {
            dismissProgressDialog();
            if (isSuccess) {
                String message = StringResources.getInstance().getString(context, 2131626264);
                ToastUtil.makeToast(context, message, 0).show();
                // On success the files stay at savePath and are handed to the name dialog. The
                // apply task deletes them later.
                showCommentInputDialog(savePath);
            } else {
                // On failure the partial download is deleted, but only inside the download
                // directory.
                if (isInsideDownloadDir()) {
                    fileUtil.deleteDirectory(savePath);
                }
                String message = StringResources.getInstance().getString(context, 2131626265);
                ToastUtil.makeErrorToast(context, message, 0).show();
            }
        }

        public void onProgress(long downloaded, long total) {
            // The long multiply keeps large byte counts from overflowing before the division. For
            // example, 512 of 2048 bytes gives 25. total must be positive, because 0 throws
            // ArithmeticException.
            int progress = (int) ((downloaded * 100) / total);
            publishProgress(new String[]{String.valueOf(progress)});
        }

        public void onFailure(String str) {
            dismissProgressDialog();
            if (isInsideDownloadDir()) {
                fileUtil.deleteDirectory(savePath);
            }
            String message = StringResources.getInstance().getString(context, 2131626265);
            ToastUtil.makeErrorToast(context, message, 0).show();
        }

        public void updateProgress(String... values) {
            // The first update switches the dialog from its indeterminate start to a 0 to 100 bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        public void doWork() {
            HashMap<String, Object> params = new HashMap<>();
            // Nothing is created or deleted unless savePath stays inside the download directory.
            if (!isInsideDownloadDir()) {
                isSuccess = false;
                return;
            }
            // Any earlier copy at savePath is removed and the folder is created again, so files
            // from a previous download of the same block do not mix in.
            fileUtil.deleteFile(savePath);
            fileUtil.makeDirectories(savePath);
            // The two data files are always fetched. The resource archives are added only when
            // their file_seq flag is '1', using the same index order as ApplyMoreBlockFilesTask.
            ArrayList<String> zipFileList = new ArrayList<>();
            zipFileList.add("more_block_data");
            zipFileList.add("spec_data");
            boolean downloadSuccess = true;

            String searchedFileSeq = MapUtil.getString(detailData, "file_seq");
            for (int i = 0; i < 3; i++) {
                String fileName = "";
                switch (i) {
                    case 0:
                        fileName = "res_image.zip";
                        break;
                    case 1:
                        fileName = "res_font.zip";
                        break;
                    case 2:
                        fileName = "res_sound.zip";
                        break;
                }
                if (searchedFileSeq.charAt(i) == '1') {
                    zipFileList.add(fileName);
                }
            }
            for (int i = 0; i < zipFileList.size(); i++) {
                String fileName = zipFileList.get(i);
                runOnUiThread(new DownloadStatusUpdater(this, i, zipFileList));
                params.put("shared_id", sharedId);
                params.put("file_name", fileName);
                FileDownloader manager = new FileDownloader(this);
                downloadSuccess = manager.download(params, savePath + File.separator + fileName);
                // The download is registered only after the last file in the list has been
                // written, and only if that download succeeded. The same params are reused without
                // file_name.
                if (downloadSuccess && i == zipFileList.size() - 1) {
                    SharedContentApi api = new SharedContentApi();
                    params.remove("file_name");
                    downloadSuccess = api.registerMoreBlockDownload(params);
                }
            }
            isSuccess = downloadSuccess;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(SharedMoreBlocksDetailActivity.this);
            progressDialog.setMessage(StringResources.getInstance().getString(getApplicationContext(), 2131624942));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(1);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnCancelListener(new DownloadCancelListener(this));
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }

    public class LikeMoreBlockTask extends BaseAsyncTask {
        public String result;

        public LikeMoreBlockTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            if ("success".equals(result)) {
                isLiked = true;
                isChanged = true;
                // The count is read back from the view text, so that text must be a plain integer
                // or valueOf throws NumberFormatException.
                int likeCount = Integer.valueOf(likeCountView.getText().toString());
                likeCountView.setText(String.valueOf(likeCount + 1));
                String message = StringResources.getInstance().getString(context, 2131626332);
                ToastUtil.makeToast(context, message, 0).show();
            } else if ("already_exist".equals(result)) {
                isLiked = true;
                String message = StringResources.getInstance().getString(context, 2131626223);
                ToastUtil.makeToast(context, message, 0).show();
            } else {
                isLiked = false;
                String message = StringResources.getInstance().getString(context, 2131626329);
                ToastUtil.makeErrorToast(context, message, 0).show();
            }

            invalidateOptionsMenu();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadCollectionStatusTask(getApplicationContext())).execute();
                refreshCommentList();
            }
            hideProgress();
        }

        public void onFailure(String str) {
            hideProgress();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            result = api.likeMoreBlock(params);
        }
    }

    public class LoadCollectionStatusTask extends BaseAsyncTask {
        public LoadCollectionStatusTask(Context context) {
            super(context);
            addTask(this);
        }

        public void onSuccess() {
            invalidateOptionsMenu();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadLikeStatusTask(getApplicationContext())).execute();
                refreshCommentList();
            }
        }

        public void onFailure(String str) {
            showLoadError();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            isCollected = api.isMoreBlockCollected(params);
        }
    }

    public class LoadCommentsTask extends BaseAsyncTask {
        public List<Object> commentList;

        public LoadCommentsTask(Context context) {
            super(context);
            addTask(this);
        }

        public void onSuccess() {
            comments = commentList;
            refreshCommentList();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadLikeStatusTask(getApplicationContext())).execute();
            }
        }

        public void onFailure(String str) {
            String message = StringResources.getInstance().getString(getApplicationContext(), 2131626320);
            ToastUtil.makeErrorToast(context, message, 0).show();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            commentList = api.getMoreBlockComments(params);
        }
    }

    public class LoadLikeStatusTask extends BaseAsyncTask {
        public LoadLikeStatusTask(Context context) {
            super(context);
            addTask(this);
        }

        public void onSuccess() {
            invalidateOptionsMenu();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadCollectionStatusTask(getApplicationContext())).execute();
                refreshCommentList();
            }
        }

        public void onFailure(String str) {
            showLoadError();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            isLiked = api.isMoreBlockLiked(params);
        }
    }

    public class LoadMoreBlockDetailTask extends BaseAsyncTask {
        public List<Object> detailList;
        public List<Object> commentList;
        public List<Object> spec;

        public LoadMoreBlockDetailTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            hideProgress();
            // The detail must be exactly one row. Detail, comments and specs are each checked on
            // their own, so one missing part shows an error while the others still display.
            if (detailList != null && detailList.size() == 1) {
                showMoreBlockInfo((HashMap<String, Object>) detailList.get(0));
            } else {
                showLoadError();
            }
            if (commentList != null) {
                comments = commentList;
                refreshCommentList();
            } else {
                showLoadError();
            }
            if (spec != null) {
                specList = spec;
                specListView.getAdapter().c();
                // The spec list is only made visible here and never hidden again by this task.
                if (specList.size() > 0) {
                    specListView.setVisibility(View.VISIBLE);
                }
            } else {
                showLoadError();
            }
        }

        public void onFailure(String str) {
            showLoadError();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            // The three requests run one after another on the worker and share one params map.
            detailList = api.getMoreBlockDetail(params);
            commentList = api.getMoreBlockComments(params);
            spec = api.getMoreBlockSpecs(params);
        }
    }

    public class PostCommentTask extends BaseAsyncTask {
        public String result;

        public PostCommentTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            if (result != null && result.equals("success")) {
                isChanged = true;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626323);
                ToastUtil.makeToast(getApplicationContext(), message, 0).show();
                commentInput.setText("");
                contentScrollView.smoothScrollTo(0, commentContainer.getTop());
            } else {
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626313);
                ToastUtil.makeErrorToast(context, message, 0).show();
            }
            // Comments are reloaded even after a failed post.
            loadComments();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadCollectionStatusTask(getApplicationContext())).execute();
                (new LoadLikeStatusTask(getApplicationContext())).execute();
            }
            hideProgress();
        }

        public void onFailure(String str) {
            hideProgress();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            params.put("comment", commentInput.getText().toString());
            result = api.addMoreBlockComment(params);
        }
    }

    public class UnlikeMoreBlockTask extends BaseAsyncTask {
        public String result;

        public UnlikeMoreBlockTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            if ("success".equals(result)) {
                isLiked = false;
                isChanged = true;
                int likeCount = Integer.valueOf(likeCountView.getText().toString());
                // The displayed count never drops below 0.
                if (likeCount > 0) {
                    likeCount--;
                }
                likeCountView.setText(String.valueOf(likeCount));
                String message = StringResources.getInstance().getString(context, 2131626333);
                ToastUtil.makeToast(context, message, 0).show();
            } else if ("not_exist".equals(result)) {
                isLiked = false;
                String message = StringResources.getInstance().getString(context, 2131626334);
                ToastUtil.makeErrorToast(context, message, 0).show();
            } else {
                isLiked = true;
                String message = StringResources.getInstance().getString(context, 2131626330);
                ToastUtil.makeErrorToast(context, message, 0).show();
            }
            invalidateOptionsMenu();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadCollectionStatusTask(getApplicationContext())).execute();
                refreshCommentList();
            }
            hideProgress();
        }

        public void onFailure(String str) {
            hideProgress();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            result = api.unlikeMoreBlock(params);
        }
    }

    public class UnshareMoreBlockTask extends BaseAsyncTask {
        public String result;

        public UnshareMoreBlockTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        public void onSuccess() {
            if ("success".equals(result)) {
                isCollected = false;
                isChanged = true;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626252);
                ToastUtil.makeToast(context, message, 0).show();
            } else if ("not_exist".equals(result)) {
                isCollected = false;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626250);
                ToastUtil.makeErrorToast(context, message, 0).show();
            } else {
                // On any other result the block is assumed to still be in the collection.
                isCollected = true;
                String message = StringResources.getInstance().getString(getApplicationContext(), 2131626253);
                ToastUtil.makeErrorToast(context, message, 0).show();
            }
            invalidateOptionsMenu();
            if (pendingStatusLoad) {
                pendingStatusLoad = false;
                (new LoadLikeStatusTask(getApplicationContext())).execute();
                refreshCommentList();
            }
            hideProgress();
        }

        public void onFailure(String str) {
            hideProgress();
        }

        public void doWork() {
            SharedContentApi api = new SharedContentApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("login_id", session.getLoginId());
            params.put("session_id", session.getSessionId());
            result = api.removeMoreBlockFromCollection(params);
        }
    }

    public class MoreBlockImagePagerAdapter extends BasePagerAdapter {

        public int getCount() {
            return imageNames.size();
        }

        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop and rebuild every page on notifyDataSetChanged,
            // which is needed because imageNames is replaced on reload.
            return -2;
        }

        public Object instantiateItem(ViewGroup container, final int position) {
            View v = ViewUtil.inflate(getApplicationContext(), 2131427444);
            ImageView imageview = v.findViewById(R.id.iv_screenshot);
            // The first path segment is sharedId % 10, so shared id 1234 loads from
            // .../4/1234/<image name>. openImageViewer builds the same URLs.
            String url = "http://shared-blocks.example/shared_more_block/" + (sharedId % 10) + "/" + sharedId + "/" + imageNames.get(position);
            Context context = getApplicationContext();
            ((DrawableRequestBuilder) Glide.with(context).load(url)).signature(getImageSignature()).error(2131165858).into(imageview);
            container.addView(v);
            v.setOnClickListener(new ImageClickListener(this, position));
            return v;
        }

        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
