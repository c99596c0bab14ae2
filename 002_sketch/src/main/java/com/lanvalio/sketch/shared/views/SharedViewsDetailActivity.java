package com.lanvalio.sketch.shared.views;

import app.common.util.BlockApi;
import app.common.util.ClickGuard;
import app.common.util.CollectionDataUtil;
import app.common.util.CommentLongClickListener;
import app.common.util.CommentOptionsListener;
import app.common.util.DeleteViewCancelListener;
import app.common.util.DeleteViewConfirmListener;
import app.common.util.DateFormatter;
import app.common.util.DownloadHelper;
import app.common.util.ExportCancelListener;
import app.common.util.ExportProgressRunnable;
import app.common.util.FileHelper;
import app.common.util.FileReader;
import app.common.util.ImageClickListener;
import app.common.util.ImportNameCancelListener;
import app.common.util.ImportNameConfirmListener;
import app.common.util.LocaleManager;
import app.common.util.LoginHelper;
import app.common.util.NameValidator;
import app.common.util.NetworkUtil;
import app.common.util.PathManager;
import app.common.util.ProgressCancelable;
import app.common.util.ResourceManager;
import app.common.util.ShareCancelListener;
import app.common.util.ShareConfirmListener;
import app.common.util.SketchPagerAdapter;
import app.common.util.AlertDialogBuilder;
import app.common.util.BaseAsyncTask;
import app.common.util.ToastUtil;
import app.common.util.ViewInflater;
import app.common.util.WidgetCollectionManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * widget collection. Each network call runs in a BaseAsyncTask that is registered through addTask.
 */
public class SharedViewsDetailActivity extends SharedCollectionDetailActivity {
    public ImagePagerAdapter imagePagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.detailType = 0;
        this.firstOptionalView.setVisibility(View.GONE);
        this.thirdOptionalView.setVisibility(View.GONE);
        this.secondOptionalView.setVisibility(View.GONE);
        this.fourthOptionalView.setVisibility(View.GONE);
        d().a(LocaleManager.getInstance().getString(getApplicationContext(), 2131626356));
        this.imagePagerAdapter = new ImagePagerAdapter();
        this.imagePager.setAdapter(this.imagePagerAdapter);
        // Keeps as many pages alive as there are images at this moment.
        this.imagePager.setOffscreenPageLimit(this.imagePagerAdapter.getCount());
        this.imagePager.setOnClickListener(this);
        this.tabLayout.setupWithViewPager(this.imagePager);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new LoadDataTask(getApplicationContext()).execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checked before any action, so a blocked click has no effect at all.
        if (ClickGuard.isClickBlocked()) {
            return;
        }
        switch (id) {
            case 2131230813:
                requestAddComment();
                return;
            case 2131230820:
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    // If the check cannot complete now, onRequestResult receives 459 and starts
                    // the export after its own network check.
                    if (checkSession(459)) {
                        startExport();
                        return;
                    }
                    return;
                }
                ToastUtil.makeTextById(getApplicationContext(), 2131624932, 1).show();
                return;
            case 2131230842:
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    if (checkSession(8)) {
                        openPreview();
                        return;
                    }
                    return;
                }
                ToastUtil.makeTextById(getApplicationContext(), 2131624932, 1).show();
                return;
            case 2131230846:
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    // file_seq must be non-empty. A leading '0' means the view has no images, so
                    // the viewer is not opened.
                    if (CollectionDataUtil.getString(this.viewData, "file_seq").charAt(0) == '0') {
                        ToastUtil.makeText(getApplicationContext(), LocaleManager.getInstance().getString(getApplicationContext(), 2131626254), 1).show();
                        return;
                    } else {
                        openImageViewer(0);
                        return;
                    }
                }
                ToastUtil.makeTextById(getApplicationContext(), 2131624932, 1).show();
                return;
            case 2131231376:
                openSharedViewsList(CollectionDataUtil.getInt(this.viewData, "uploader_id"), CollectionDataUtil.getString(this.viewData, "user_alias"));
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2131231501:
                toggleShare();
                break;
            case 2131231504:
                showShareDialog();
                break;
            case 2131231518:
                toggleLike();
                break;
            case 2131231539:
                if (checkSession(453)) {
                    openShareView();
                    break;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void runAction(int reqId, String accessToken) {
        // Request ids: 0 and 1 load like and share status, 2 like, 3 share, 4 unlike, 5 unshare, 6
        // add a comment, 7 delete a comment. The toggle and comment helpers pass these ids to
        // runWithSession.
        switch (reqId) {
            case 0:
                new LoadLikeStatusTask(getApplicationContext()).execute();
                return;
            case 1:
                new LoadShareStatusTask(getApplicationContext()).execute();
                return;
            case 2:
                new LikeTask(getApplicationContext()).execute();
                return;
            case 3:
                new ShareTask(getApplicationContext()).execute();
                return;
            case 4:
                new UnlikeTask(getApplicationContext()).execute();
                return;
            case 5:
                new UnshareTask(getApplicationContext()).execute();
                return;
            case 6:
                // Length is measured after trimming, so whitespace alone counts as empty and only
                // refocuses the field. From 1 to 199 characters pass; 200 or more are refused.
                // AddCommentTask sends the text as typed, not trimmed.
                int characterCount = this.commentInput.getText().toString().trim().length();
                if (characterCount <= 0) {
                    this.commentInput.requestFocus();
                    return;
                } else if (characterCount >= 200) {
                    this.commentInput.requestFocus();
                    ToastUtil.makeErrorText(getApplicationContext(), LocaleManager.getInstance().getFormattedString(getApplicationContext(), 2131625432, 200), 0).show();
                    return;
                } else {
                    new AddCommentTask(getApplicationContext()).execute();
                    return;
                }
            case 7:
                new DeleteCommentTask(getApplicationContext()).execute();
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestResult(int requestCode) {
        super.onRequestResult(requestCode);
        if (requestCode == 8) {
            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                openPreview();
            } else {
                ToastUtil.makeTextById(getApplicationContext(), 2131624932, 1).show();
            }
        } else if (requestCode == 453) {
            openShareView();
        } else if (requestCode == 459) {
            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                startExport();
            } else {
                ToastUtil.makeTextById(getApplicationContext(), 2131624932, 1).show();
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Starts the export whatever the request code.
        new ExportTask(getApplicationContext()).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK; a cancelled edit leaves the screen as it is.
        if (requestCode == 453 && resultCode == -1) {
            // Refreshing the shared Glide signature makes images cached under the same URLs load
            // again. The names are cleared so the pager stays empty until LoadDataTask refills it.
            SharedCollectionDetailActivity.refreshImageSignature();
            this.imageNames.clear();
            new LoadDataTask(getApplicationContext()).execute();
            this.dataChanged = true;
        }
    }

    /**
     * Without a login, only the login request is made; the export is not resumed here.
     */
    public void startExport() {
        if (this.authState.isLoggedIn()) {
            new ExportTask(getApplicationContext()).execute();
        } else {
            LoginHelper.requestLogin(getApplicationContext());
        }
    }

    /**
     * The flag changes only when ShareTask or UnshareTask gets an answer, not here.
     */
    public void toggleShare() {
        if (this.shared) {
            runWithSession(5);
        } else {
            runWithSession(3);
        }
    }

    public void toggleLike() {
        if (this.liked) {
            runWithSession(4);
        } else {
            runWithSession(2);
        }
    }

    public final void openPreview() {
        Intent intent = new Intent(getApplicationContext(), SharedViewPreviewActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP, so launching again while the preview is on top reuses it.
        intent.setFlags(536870912);
        intent.putExtra("file_seq", CollectionDataUtil.getString(this.viewData, "file_seq"));
        intent.putExtra("shared_id", this.sharedId);
        startActivity(intent);
    }

    public final void showShareDialog() {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(LocaleManager.getInstance().getString(getApplicationContext(), 2131626355));
        dialog.setIcon(2131165450);
        dialog.setMessage(LocaleManager.getInstance().getString(getApplicationContext(), 2131626353));
        dialog.setPositiveButton(LocaleManager.getInstance().getString(getApplicationContext(), 2131625010), new ShareConfirmListener(this, dialog));
        dialog.setNegativeButton(LocaleManager.getInstance().getString(getApplicationContext(), 2131624974), new ShareCancelListener(this, dialog));
        dialog.show();
    }

    public final void openShareView() {
        Intent intent = new Intent(getApplicationContext(), ShareViewActivity.class);
        intent.setFlags(536870912);
        intent.putExtra("shared_view_data", this.viewData);
        intent.putStringArrayListExtra("shared_view_tags", getTags());
        // Request code 453 is matched in onActivityResult, which reloads the detail after a
        // successful edit.
        startActivityForResult(intent, 453);
    }

    /**
     * Both paths are made canonical, which removes ".." segments and follows links. The child must
     * then lie strictly below the base. The separator is appended so that "/dl/ab" is not counted
     * as inside "/dl/a". A path equal to the base is not inside: with an empty view name, "/dl//"
     * resolves to "/dl" and the check fails. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String childPath = new File(path).getCanonicalPath();
            return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void addResourcesFromDirectory(String dirPathTo, ArrayList<ViewBean> side) {
        File srcDir = new File(dirPathTo);
        if (srcDir.exists()) {
            for (File file : srcDir.listFiles()) {
                // Every file must have an extension. For a name without a dot, lastIndexOf returns
                // -1 and substring throws, outside the try below. Only the last extension is
                // removed, so "a.b.png" gives "a.b".
                int dotPos = file.getName().lastIndexOf(".");
                String resName = file.getName().substring(0, dotPos);
                String str = new DateFormatter().formatNow("yyyyMMddHHmmss");
                // Each imported image gets a new id: the base name, "_", and the current time as
                // 14 digits in yyyyMMddHHmmss. Two files with the same base name in the same
                // second get the same id.
                String resId = resName + "_" + str;
                ProjectResourceBean newRes = new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, resId, file.getAbsolutePath());
                newRes.savedPos = 1;
                try {
                    ResourceManager.getInstance().addResource(null, newRes);
                    // The view beans are switched to the new id only after the resource has been
                    // added. Any failure ends the whole method, and the remaining files are not
                    // added.
                    replaceResourceName(side, resName, resId);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * One page per entry in imageNames. Pages are always rebuilt rather than reused.
     */
    public class ImagePagerAdapter extends SketchPagerAdapter {
        public int getCount() {
            return SharedViewsDetailActivity.this.imageNames.size();
        }

        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        // POSITION_NONE, so pages are rebuilt whenever the data changes
        public int getItemPosition(Object object) {
            return -2;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = ViewInflater.inflate(SharedViewsDetailActivity.this.getApplicationContext(), 2131427444);
            ImageView imageView = (ImageView) itemView.findViewById(2131231685);
            // Images are grouped by the last decimal digit of sharedId; id 1234 reads from the
            // "4/1234/<name>" path. showFullscreenImage builds the same path, and the two must
            // stay in step.
            String url = "http://images.example/shared_view/" + (SharedViewsDetailActivity.this.sharedId % 10) + "/" + SharedViewsDetailActivity.this.sharedId + "/" + ((String) SharedViewsDetailActivity.this.imageNames.get(position));
            Glide.with(SharedViewsDetailActivity.this.getApplicationContext()).load(url).signature(SharedCollectionDetailActivity.getImageSignature()).error(2131165858).into(imageView);
            container.addView(itemView);
            itemView.setOnClickListener(new ImageClickListener(this, position));
            return itemView;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Imports a downloaded view into the widget collection projectName. It also adds the view's
     * images as project resources when file_seq starts with '1'.
     */
    public class ImportTask extends BaseAsyncTask {
        public String basePath;
        public FileHelper fileHelper = new FileHelper();
        public String projectName;
        public ProgressDialog progressDialog;
        public FileReader zipHelper = new FileReader();

        public ImportTask(Context context, String basePath, String projectName) {
            super(context);
            this.basePath = basePath;
            this.projectName = projectName;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(SharedViewsDetailActivity.this);
            this.progressDialog.setMessage(LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626266));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setProgressPercentFormat(null);
            this.progressDialog.setProgressNumberFormat(null);
            this.progressDialog.show();
        }

        @Override
        public void onSuccess() {
            String message = LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626351);
            dismissProgress();
            SharedViewsDetailActivity.this.showResultMessage(message);
            // The downloaded folder is deleted after both success and failure.
            this.fileHelper.deletePath(this.basePath);
            new LoadDataTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
        }

        @Override
        public void onFailure(String errorMsg) {
            dismissProgress();
            this.fileHelper.deletePath(this.basePath);
        }

        public final void dismissProgress() {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        @Override
        public void fetchInBackground() {
            try {
                String viewRes = this.basePath + File.separator + "view_data";
                // Order matters. The beans are read first so the image names in them can be
                // replaced while resources are added. The collection is saved last, with the
                // renamed beans.
                ArrayList<ViewBean> viewList = SharedViewsDetailActivity.this.readViewBeans(this.fileHelper, viewRes);
                if (CollectionDataUtil.getString(SharedViewsDetailActivity.this.viewData, "file_seq").charAt(0) == '1') {
                    // basePath is ExportTask.targetPath, which already ends with a separator, so
                    // these names are joined without one.
                    String zipFile = this.basePath + "res_image.zip";
                    String resImage = this.basePath + "res_image";
                    this.fileHelper.makeDirectories(resImage);
                    this.zipHelper.unzip(zipFile, resImage);
                    SharedViewsDetailActivity.this.addResourcesFromDirectory(resImage, viewList);
                }
                WidgetCollectionManager.getInstance().addCollection(this.projectName, viewList, true);
                SharedViewsDetailActivity.this.dataChanged = true;
                SharedViewsDetailActivity.this.getIntent().putExtra("req_update_design_activity", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void requestAddComment() {
        runWithSession(6);
    }

    public final void requestDeleteComment() {
        runWithSession(7);
    }

    public final void loadComments() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            new LoadCommentsTask(getApplicationContext()).execute();
        }
    }

    public final void rebuildCommentList() {
        this.commentContainer.removeAllViews();
        // A null list shows the empty message and returns before the count is written, so the
        // previous count stays on screen. An empty list shows the message and a count of 0.
        if (this.comments == null) {
            showEmptyMessage();
            return;
        } else if (this.comments.size() <= 0) {
            showEmptyMessage();
        } else {
            Iterator<Object> i = this.comments.iterator();
            while (i.hasNext()) {
                addCommentView((HashMap) i.next());
            }
        }
        this.commentCountText.setText(String.valueOf(this.comments.size()));
    }

    public final void showEmptyMessage() {
        TextView msgView = new TextView(getApplicationContext());
        msgView.setText(LocaleManager.getInstance().getString(getApplicationContext(), 2131626324));
        msgView.setTextColor(-6710887);
        // 17 is Gravity.CENTER. The next line sets MATCH_PARENT width and WRAP_CONTENT height.
        msgView.setGravity(17);
        msgView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // 16dp, converted to pixels, on every side.
        int padding = (int) ViewInflater.dpToPx(getApplicationContext(), 16.0f);
        msgView.setPadding(padding, padding, padding, padding);
        this.commentContainer.addView(msgView);
    }

    public final void addCommentView(HashMap<String, Object> item) {
        SharedCollectionDetailActivity.CommentItemView holder = new SharedCollectionDetailActivity.CommentItemView(getApplicationContext());
        String userAlias = CollectionDataUtil.getString(item, "user_alias");
        String comment = CollectionDataUtil.getString(item, "comment");
        String regDate = this.dateFormatter.formatDate(CollectionDataUtil.getString(item, "reg_dt"), "yyyy-MM-dd HH:mm:ss");
        holder.aliasText.setText(userAlias);
        // Levels 8 and 9 show the badge (visibility 0, VISIBLE) and their own colour. For everyone
        // else the badge is GONE (8), and the current user's comments, matched by alias, get a
        // separate colour.
        if (!(CollectionDataUtil.getInt(item, "level") == 8 || CollectionDataUtil.getInt(item, "level") == 9)) {
            if (this.userSession.getUserAlias().equals(userAlias)) {
                holder.aliasText.setTextColor(-22746);
                holder.adminBadge.setVisibility(8);
            } else {
                holder.aliasText.setTextColor(-12566464);
                holder.adminBadge.setVisibility(8);
            }
        } else {
            holder.aliasText.setTextColor(-16740915);
            holder.adminBadge.setVisibility(0);
        }
        holder.dateText.setText(regDate);
        holder.commentText.setText(comment);
        holder.commentText.setOnLongClickListener(new CommentLongClickListener(this, item));
        this.commentContainer.addView(holder);
    }

    public final void showCommentOptionsDialog(View view, HashMap<String, Object> item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int shareUserId = CollectionDataUtil.getInt(this.viewData, "user_id");
        int viewOwnerId = CollectionDataUtil.getInt(item, "user_id");
        int commentId = CollectionDataUtil.getInt(item, "comment_id");
        String viewOwnerAlias = CollectionDataUtil.getString(item, "user_alias");
        String confirmTitle = viewOwnerAlias + "'s shared views";
        String confirmMenu = LocaleManager.getInstance().getString(getApplicationContext(), 2131625447);
        String deleteMenu = LocaleManager.getInstance().getString(getApplicationContext(), 2131625448);
        // Delete is offered only to the comment's author or to the user who shared the view. Both
        // arrays start with the same two entries, so positions 0 and 1 mean the same in either
        // case.
        String[] items = (viewOwnerId == this.userSession.getUserId() || shareUserId == this.userSession.getUserId()) ? new String[]{confirmTitle, confirmMenu, deleteMenu} : new String[]{confirmTitle, confirmMenu};
        builder.setItems(items, new CommentOptionsListener(this, viewOwnerId, viewOwnerAlias, view, commentId));
        AlertDialog create = builder.create();
        create.setCanceledOnTouchOutside(true);
        create.show();
    }

    public final void showDeleteConfirmDialog() {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(LocaleManager.getInstance().getString(getApplicationContext(), 2131624986));
        dialog.setIcon(2131165524);
        dialog.setMessage(LocaleManager.getInstance().getString(getApplicationContext(), 2131626315));
        dialog.setPositiveButton(LocaleManager.getInstance().getString(getApplicationContext(), 2131624986), new DeleteViewConfirmListener(this, dialog));
        dialog.setNegativeButton(LocaleManager.getInstance().getString(getApplicationContext(), 2131624974), new DeleteViewCancelListener(this, dialog));
        dialog.show();
    }

    public final void showNameInputDialog(String oldName) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        // Touch outside and back are both disabled, so the dialog closes only through its buttons.
        // Both listeners get the downloaded folder path.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        FileHelper fileHelper = new FileHelper();
        dialog.setTitle(LocaleManager.getInstance().getString(getApplicationContext(), 2131626474));
        dialog.setIcon(2131165700);
        View iv = ViewInflater.inflate(this, 2131427640);
        ((TextView) iv.findViewById(2131231977)).setText(LocaleManager.getInstance().getString(getApplicationContext(), 2131626472));
        EditText nameView = (EditText) iv.findViewById(2131230990);
        nameView.setPrivateImeOptions("defaultInputmode=english;");
        nameView.setLines(1);
        // TYPE_CLASS_TEXT with TYPE_TEXT_FLAG_NO_SUGGESTIONS; the next line sets IME_ACTION_DONE.
        nameView.setInputType(524289);
        nameView.setImeOptions(6);
        NameValidator validator = new NameValidator(getApplicationContext(), (TextInputLayout) iv.findViewById(2131231816), WidgetCollectionManager.getInstance().getCollectionNames());
        dialog.setCustomView(iv);
        dialog.setPositiveButton(LocaleManager.getInstance().getString(getApplicationContext(), 2131625031), new ImportNameConfirmListener(this, validator, oldName, nameView, dialog));
        dialog.setNegativeButton(LocaleManager.getInstance().getString(getApplicationContext(), 2131624974), new ImportNameCancelListener(this, fileHelper, oldName, dialog));
        dialog.show();
    }

    @Override
    public void showViewInfo(HashMap<String, Object> item) {
        super.showViewInfo(item);
        this.viewNameText.setText(CollectionDataUtil.getString(item, "view_name"));
        String userAlias = CollectionDataUtil.getString(item, "user_alias");
        this.uploaderText.setText(LocaleManager.getInstance().getFormattedString(getApplicationContext(), 2131626354, userAlias));
        ((ViewGroup) this.imagePager).removeAllViews();
        this.imagePagerAdapter.notifyDataSetChanged();
    }

    public void openSharedViewsList(int userId, String userAlias) {
        Intent intent = new Intent(getApplicationContext(), SharedViewsListActivity.class);
        intent.putExtra("show_type", 2);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_alias", userAlias);
        startActivityForResult(intent, 450);
    }

    public final void showFullscreenImage(int pos) {
        Intent intent = new Intent(getApplicationContext(), FullscreenImageActivity.class);
        intent.setFlags(536870912);
        ArrayList<String> images = new ArrayList<>();
        Iterator it = this.imageNames.iterator();
        while (it.hasNext()) {
            images.add("http://images.example/shared_view/" + (this.sharedId % 10) + "/" + this.sharedId + "/" + ((String) it.next()));
        }
        intent.putStringArrayListExtra("images", images);
        intent.putExtra("pos", pos);
        startActivity(intent);
    }

    public class LoadDataTask extends BaseAsyncTask {
        public List<Object> commentList;
        public List<Object> likeList;
        public List<Object> viewList;

        /**
         * Registers the task and shows progress as soon as it is constructed, before execute is
         * called.
         */
        public LoadDataTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            this.commentList = client.getViewDetail(p);
            this.viewList = client.getComments(p);
            this.likeList = client.getLikedUsers(p);
        }

        @Override
        public void onSuccess() {
            SharedViewsDetailActivity.this.hideProgress();
            // Go by the assignments, not the names: commentList holds the view detail, which must
            // be exactly one row, and viewList holds the comments. Each list is checked on its
            // own. One load can call handleLoadError more than once and still show whatever did
            // arrive.
            if (this.commentList == null || this.commentList.size() != 1) {
                SharedViewsDetailActivity.this.handleLoadError();
            } else {
                SharedViewsDetailActivity.this.showViewInfo((HashMap) this.commentList.get(0));
            }
            if (this.viewList != null) {
                SharedViewsDetailActivity.this.comments = this.viewList;
                SharedViewsDetailActivity.this.rebuildCommentList();
            } else {
                SharedViewsDetailActivity.this.handleLoadError();
            }
            if (this.likeList != null) {
                SharedViewsDetailActivity.this.likedUsers = this.likeList;
                SharedViewsDetailActivity.this.likedUserList.getAdapter().c();
                if (SharedViewsDetailActivity.this.likedUsers.size() > 0) {
                    SharedViewsDetailActivity.this.likedUserList.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            }
            SharedViewsDetailActivity.this.handleLoadError();
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.handleLoadError();
        }
    }

    public class LoadLikeStatusTask extends BaseAsyncTask {
        public LoadLikeStatusTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            SharedViewsDetailActivity.this.liked = client.isViewLiked(p);
        }

        @Override
        public void onSuccess() {
            SharedViewsDetailActivity.this.invalidateOptionsMenu();
            // The flag is cleared before the next status load starts. That load's own onSuccess
            // then finds it false, so the like and share loads do not keep starting each other.
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadShareStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                SharedViewsDetailActivity.this.rebuildCommentList();
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.handleLoadError();
        }
    }

    public class LoadShareStatusTask extends BaseAsyncTask {
        public LoadShareStatusTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            SharedViewsDetailActivity.this.shared = client.isViewShared(p);
        }

        @Override
        public void onSuccess() {
            SharedViewsDetailActivity.this.invalidateOptionsMenu();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadLikeStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                SharedViewsDetailActivity.this.rebuildCommentList();
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.handleLoadError();
        }
    }

    public class LikeTask extends BaseAsyncTask {
        public String result;

        public LikeTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            this.result = client.likeView(p);
        }

        @Override
        public void onSuccess() {
            if ("success".equals(this.result)) {
                SharedViewsDetailActivity.this.liked = true;
                SharedViewsDetailActivity.this.dataChanged = true;
                // The new count comes from the number on screen, so that text must hold a plain
                // integer or parsing throws; "7" becomes "8".
                int likeCount = Integer.valueOf(SharedViewsDetailActivity.this.likeCountText.getText().toString()).intValue();
                SharedViewsDetailActivity.this.likeCountText.setText(String.valueOf(likeCount + 1));
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(this.context, 2131626332), 0).show();
            } else if ("already_exist".equals(this.result)) {
                SharedViewsDetailActivity.this.liked = true;
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(this.context, 2131626352), 0).show();
            } else {
                SharedViewsDetailActivity.this.liked = false;
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(this.context, 2131626329), 0).show();
            }
            SharedViewsDetailActivity.this.invalidateOptionsMenu();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadShareStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                SharedViewsDetailActivity.this.rebuildCommentList();
            }
            SharedViewsDetailActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.hideProgress();
        }
    }

    public class UnlikeTask extends BaseAsyncTask {
        public String result;

        public UnlikeTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            this.result = client.unlikeView(p);
        }

        @Override
        public void onSuccess() {
            if ("success".equals(this.result)) {
                SharedViewsDetailActivity.this.liked = false;
                SharedViewsDetailActivity.this.dataChanged = true;
                int likeCount = Integer.valueOf(SharedViewsDetailActivity.this.likeCountText.getText().toString()).intValue();
                // Keeps the shown count at zero or above, so "0" stays "0".
                if (likeCount > 0) {
                    likeCount--;
                }
                SharedViewsDetailActivity.this.likeCountText.setText(String.valueOf(likeCount));
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(this.context, 2131626333), 0).show();
            } else if ("not_exist".equals(this.result)) {
                SharedViewsDetailActivity.this.liked = false;
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(this.context, 2131626334), 0).show();
            } else {
                SharedViewsDetailActivity.this.liked = true;
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(this.context, 2131626330), 0).show();
            }
            SharedViewsDetailActivity.this.invalidateOptionsMenu();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadShareStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                SharedViewsDetailActivity.this.rebuildCommentList();
            }
            SharedViewsDetailActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.hideProgress();
        }
    }

    public class UnshareTask extends BaseAsyncTask {
        public String result;

        public UnshareTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            this.result = client.unshareView(p);
        }

        @Override
        public void onSuccess() {
            if ("success".equals(this.result)) {
                SharedViewsDetailActivity.this.shared = false;
                SharedViewsDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626252), 0).show();
            } else if ("not_exist".equals(this.result)) {
                SharedViewsDetailActivity.this.shared = false;
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626250), 0).show();
            } else {
                SharedViewsDetailActivity.this.shared = true;
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626253), 0).show();
            }
            SharedViewsDetailActivity.this.invalidateOptionsMenu();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadLikeStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                SharedViewsDetailActivity.this.rebuildCommentList();
            }
            SharedViewsDetailActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.hideProgress();
        }
    }

    public class ShareTask extends BaseAsyncTask {
        public String result;

        public ShareTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            this.result = client.shareView(p);
        }

        @Override
        public void onSuccess() {
            if ("success".equals(this.result)) {
                SharedViewsDetailActivity.this.shared = true;
                SharedViewsDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626247), 0).show();
            } else if ("already_exist".equals(this.result)) {
                SharedViewsDetailActivity.this.shared = true;
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626249), 0).show();
            } else {
                SharedViewsDetailActivity.this.shared = false;
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626248), 0).show();
            }
            SharedViewsDetailActivity.this.invalidateOptionsMenu();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadLikeStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                SharedViewsDetailActivity.this.rebuildCommentList();
            }
            SharedViewsDetailActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.hideProgress();
        }
    }

    public class AddCommentTask extends BaseAsyncTask {
        public String result = null;

        public AddCommentTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            p.put("comment", SharedViewsDetailActivity.this.commentInput.getText().toString());
            this.result = client.addComment(p);
        }

        @Override
        public void onSuccess() {
            if (this.result != null && this.result.equals("success")) {
                SharedViewsDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(SharedViewsDetailActivity.this.getApplicationContext(), LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626323), 0).show();
                SharedViewsDetailActivity.this.commentInput.setText("");
                // Scrolls back to the top of the comment list.
                SharedViewsDetailActivity.this.scrollView.smoothScrollTo(0, SharedViewsDetailActivity.this.commentContainer.getTop());
            } else {
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626313), 0).show();
            }
            // Comments are reloaded whether the add succeeded or not.
            SharedViewsDetailActivity.this.loadComments();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadLikeStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                new LoadShareStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
            }
            SharedViewsDetailActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.hideProgress();
        }
    }

    public class DeleteCommentTask extends BaseAsyncTask {
        public String result;

        public DeleteCommentTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            // selectedCommentId must already hold the comment to delete when runAction(7) starts
            // this task.
            p.put("comment_id", Integer.valueOf(SharedViewsDetailActivity.this.selectedCommentId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            this.result = client.deleteComment(p);
        }

        @Override
        public void onSuccess() {
            if (this.result != null && this.result.equals("success")) {
                SharedViewsDetailActivity.this.dataChanged = true;
                ToastUtil.makeText(SharedViewsDetailActivity.this.getApplicationContext(), LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626311), 0).show();
            } else if (this.result == null || !this.result.equals("not_exists")) {
                ToastUtil.makeErrorText(SharedViewsDetailActivity.this.getApplicationContext(), LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626319), 0).show();
            } else {
                ToastUtil.makeErrorText(SharedViewsDetailActivity.this.getApplicationContext(), LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626322), 0).show();
            }
            SharedViewsDetailActivity.this.loadComments();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadLikeStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                new LoadShareStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
            }
            SharedViewsDetailActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String errorMsg) {
            ToastUtil.makeErrorText(SharedViewsDetailActivity.this.getApplicationContext(), LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626319), 0).show();
            SharedViewsDetailActivity.this.hideProgress();
        }
    }

    public class LoadCommentsTask extends BaseAsyncTask {
        public List<Object> commentList;

        public LoadCommentsTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            this.commentList = client.getComments(p);
        }

        @Override
        public void onSuccess() {
            // May be null; rebuildCommentList then shows the empty message.
            SharedViewsDetailActivity.this.comments = this.commentList;
            SharedViewsDetailActivity.this.rebuildCommentList();
            if (SharedViewsDetailActivity.this.statusReloadPending) {
                SharedViewsDetailActivity.this.statusReloadPending = false;
                new LoadLikeStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
                new LoadShareStatusTask(SharedViewsDetailActivity.this.getApplicationContext()).execute();
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626320), 0).show();
        }
    }

    /**
     * Downloads a shared view's files into a folder named after the view, under the download path.
     * On success, the user is asked for a collection name to import them under.
     */
    public class ExportTask extends BaseAsyncTask implements ProgressCancelable {
        public FileHelper fileHelper = new FileHelper();
        public ProgressDialog progressDialog;
        public String targetPath;
        public boolean zippingSuccess;
        private final boolean targetInDownloadPath;

        public ExportTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            String downloadPath = PathManager.getDownloadPath();
            // Always ends with a separator. ImportTask relies on this when it appends
            // "res_image.zip" and "res_image" without adding one.
            this.targetPath = downloadPath + File.separator + CollectionDataUtil.getString(SharedViewsDetailActivity.this.viewData, "view_name") + File.separator;
            // Worked out once, here. The download and every deletion of targetPath depend on it,
            // so a view name such as "../x" means no files are written and nothing is deleted.
            this.targetInDownloadPath = SharedViewsDetailActivity.isInsideDirectory(downloadPath, this.targetPath);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(SharedViewsDetailActivity.this);
            this.progressDialog.setMessage(LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131624942));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.progressDialog.setOnCancelListener(new ExportCancelListener(this));
        }

        @Override
        public void onSuccess() {
            dismissProgress();
            if (this.zippingSuccess) {
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(this.context, 2131626264), 0).show();
                // targetPath is the folder to import from. It becomes the name dialog's oldName.
                SharedViewsDetailActivity.this.showNameInputDialog(this.targetPath);
                return;
            }
            // Leftover files are deleted only when the target was confirmed to be inside the
            // download folder.
            if (this.targetInDownloadPath) {
                this.fileHelper.deletePath(this.targetPath);
            }
            ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(this.context, 2131626265), 0).show();
        }

        @Override
        public void onFailure(String errorMsg) {
            dismissProgress();
            if (this.targetInDownloadPath) {
                this.fileHelper.deletePath(this.targetPath);
            }
            ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(this.context, 2131626265), 0).show();
        }

        public final void dismissProgress() {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        /**
         * The first report switches the dialog from indeterminate to a bar from 0 to 100.
         */
        public void updateProgress(String... args) {
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setProgress(Integer.parseInt(args[0]));
        }

        /**
         * Percent done, in long arithmetic so large byte counts cannot overflow before the
         * division. For example, 512000 of 2048000 bytes gives 25. target must be positive,
         * because a zero divisor throws.
         */
        @Override
        public void reportProgress(long donePos, long target) {
            publishProgress(String.valueOf((int) ((100 * donePos) / target)));
        }

        @Override
        public void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        /**
         * Starts from an empty target folder so files from an earlier export under the same view
         * name cannot mix in. view_data is always fetched; res_image.zip only when file_seq starts
         * with '1'. One parameter map is reused, so file_name is overwritten on each pass.
         */
        @Override
        public void fetchInBackground() {
            HashMap<String, Object> p = new HashMap<>();
            if (!this.targetInDownloadPath) {
                this.zippingSuccess = false;
                return;
            }
            this.fileHelper.deleteDirectory(this.targetPath);
            this.fileHelper.makeDirectories(this.targetPath);
            ArrayList<String> fileList = new ArrayList<>();
            fileList.add("view_data");
            if (CollectionDataUtil.getString(SharedViewsDetailActivity.this.viewData, "file_seq").charAt(0) == '1') {
                fileList.add("res_image.zip");
            }
            int i = 0;
            while (i < fileList.size()) {
                String fileName = (String) fileList.get(i);
                SharedViewsDetailActivity.this.runOnUiThread(new ExportProgressRunnable(this, i, fileList));
                p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
                p.put("file_name", fileName);
                boolean downloaded = new DownloadHelper(this).downloadFile(p, this.targetPath + File.separator + fileName);
                // Holds the result of the most recent download. The download count is sent only
                // once the last file has arrived, and its answer becomes the outcome that
                // onSuccess reports.
                this.zippingSuccess = downloaded;
                if (!downloaded || i != fileList.size() - 1) {
                    i++;
                } else {
                    BlockApi client = new BlockApi();
                    // Only shared_id is left, so the count call names the view alone.
                    p.remove("file_name");
                    this.zippingSuccess = client.countDownload(p);
                    return;
                }
            }
        }
    }

    public class DeleteViewTask extends BaseAsyncTask {
        public String result;

        public DeleteViewTask(Context context) {
            super(context);
            SharedViewsDetailActivity.this.addTask(this);
            SharedViewsDetailActivity.this.showProgress();
        }

        @Override
        public void fetchInBackground() {
            BlockApi client = new BlockApi();
            HashMap<String, Object> p = new HashMap<>();
            p.put("shared_id", Integer.valueOf(SharedViewsDetailActivity.this.sharedId));
            p.put("login_id", SharedViewsDetailActivity.this.userSession.getLoginId());
            p.put("session_id", SharedViewsDetailActivity.this.userSession.getSessionId());
            this.result = client.deleteView(p);
        }

        @Override
        public void onSuccess() {
            if ("success".equals(this.result)) {
                ToastUtil.makeText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626262), 0).show();
                // Returns RESULT_OK with the launching intent, then closes the screen.
                SharedViewsDetailActivity.this.setResult(-1, SharedViewsDetailActivity.this.getIntent());
                SharedViewsDetailActivity.this.finish();
            } else {
                ToastUtil.makeErrorText(this.context, LocaleManager.getInstance().getString(SharedViewsDetailActivity.this.getApplicationContext(), 2131626263), 0).show();
            }
            SharedViewsDetailActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String errorMsg) {
            SharedViewsDetailActivity.this.hideProgress();
        }
    }
}
