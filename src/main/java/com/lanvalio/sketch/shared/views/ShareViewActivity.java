/*
 * Runs a share wizard for a saved view, keeping all user input in collectionBean while step views
 * come and go. onPostCreate loads any intent extras into collectionBean and chooses between a new
 * share and an edit before the first step appears. The next button checks the shown step and
 * either moves forward or, on the review step, starts UploadTask if a network is available.
 * UploadTask prepares files in the temp folder and uploads each one in turn, then sends the share
 * fields and screenshots. Its callbacks close the progress dialog, remove the temp folder and
 * report the result.
 */
package com.lanvalio.sketch.shared.views;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import a.a.a.ZipUtil;
import a.a.a.FileUploader;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.shared.ShareCollectionActivity;
import com.lanvalio.sketch.shared.blocks.ShareBlockInform;
import com.google.common.net.MediaType;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the four-step wizard for sharing a favourite view: the view, the project images it needs,
 * its description, and a review. The review step uploads a new share, or with shared_view_data
 * updates an uploaded one.
 */
public class ShareViewActivity extends ShareCollectionActivity {
    /**
     * These are final with constant initializers, so they are compile-time constants; that is what
     * lets the switch in showCurrentStep use them as case labels.
     */
    public final int stepFavoriteView = 0;
    public final int stepRequiredImages = 1;
    public final int stepInform = 2;
    public final int stepReview = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Array order must follow the step indices above.
        stepTitles = new String[]{
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_select_view_title),
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_images_title),
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_inform_title),
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_review_title)};
        stepSubtitles = new String[]{
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_select_view_desc),
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_images_desc),
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_inform_desc),
                StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_review_desc)};
        headerImage.setImageResource(R.drawable.ic_collection_view);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Data of an uploaded view switches requestType to 1, so the upload calls modifyView.
        if (getIntent().hasExtra("shared_view_data")) {
            // The extra must hold a HashMap, since any other Serializable would fail this
            // unchecked cast with a ClassCastException.
            collectionBean.collectionData = (HashMap<String, Object>) getIntent().getSerializableExtra("shared_view_data");
            requestType = 1;
        }
        if (getIntent().hasExtra("shared_view_tags")) {
            collectionBean.arrAddedTags = getIntent().getStringArrayListExtra("shared_view_tags");
        }
        // Both extras are copied into collectionBean before initCollection and the load task run,
        // so those calls already have the intent's data.
        initCollection();
        new CollectionLoadTask(getApplicationContext()).execute();
        showCurrentStep();
    }

    @Override
    public void showCurrentStep() {
        super.showCurrentStep();

        // The review step is the only one whose button reads as upload, matching advanceOrUpload,
        // which uploads instead of advancing there.
        if (currentStep == stepReview) {
            stepLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_last));
            advanceButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_button_upload));
        } else {
            // The shown number is one-based; for example, index 1 (images) is formatted as step 2.
            stepLabel.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.common_step_format, currentStep + 1));
            advanceButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));
        }

        // Step 0 offers close instead of back, because onBackPressed has no earlier step to return
        // to from there.
        if (currentStep == stepFavoriteView) {
            closeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }

        // A new step view is built on every visit and filled from collectionBean.
        switch (currentStep) {
            case stepFavoriteView:
                ShareViewSelectFavoriteView favoriteView = new ShareViewSelectFavoriteView(this);
                stepContainer.addView(favoriteView);
                favoriteView.setData(collectionBean);
                currentStepView = favoriteView;
                break;
            case stepRequiredImages:
                ShareViewSelectRequiredImages requiredImages = new ShareViewSelectRequiredImages(this);
                stepContainer.addView(requiredImages);
                requiredImages.setData(collectionBean);
                currentStepView = requiredImages;
                break;
            case stepInform:
                ShareBlockInform inform = new ShareBlockInform(this);
                inform.screenFolder = "shared_view/";
                stepContainer.addView(inform);
                inform.setData(collectionBean);
                // The describe step shows a block's name; here it is the view's.
                inform.blockNameView.setText(MapValueReader.getString(collectionBean.collectionData, "view_name"));
                currentStepView = inform;
                break;
            case stepReview:
                ShareViewReviewInform review = new ShareViewReviewInform(this);
                stepContainer.addView(review);
                review.setData(collectionBean);
                currentStepView = review;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // super.onClick runs for every click; only btn_next also moves the wizard on.
        if (view.getId() == R.id.btn_next) {
            advanceOrUpload();
        }
    }

    @Override
    public void advanceOrUpload() {
        // Nothing happens unless the shown step accepts its input.
        if (currentStepView.isValid()) {
            // The superclass step runs only after validation passes and before the step changes or
            // the upload begins.
            super.advanceOrUpload();
            // For example, from index 2 the wizard moves to 3 and shows the review; at 3 it
            // uploads instead.
            if (currentStep < stepReview) {
                currentStep++;
                showCurrentStep();
            } else if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                new UploadTask(this).execute();
            } else {
                // Without a network the wizard stays on the review step, so the user can press
                // upload again later.
                ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // At step 0 nothing is saved here; handleBackAtFirstStep decides what the back press does.
        if (currentStep > 0) {
            // The step is saved before stepping back, so its input is there when the user returns.
            currentStepView.saveData(collectionBean);
            currentStep--;
            showCurrentStep();
            return;
        }
        handleBackAtFirstStep();
    }

    /**
     * Uploads the view's widgets (view_data) and the chosen images (res_image.zip), then registers
     * or modifies the share with its fields and screenshots.
     */
    public class UploadTask extends ProgressTask implements ProgressCallback {
        /**
         * fileHelper is shared by doWork and both callbacks; resultMessage is written in doWork
         * and read in onSuccess.
         */
        public FileUtil fileHelper;
        public String resultMessage;
        /**
         * This stays null until onPreExecute runs, which is why dismissProgress checks it.
         */
        public ProgressDialog progressDialog;

        public UploadTask(Context context) {
            super(context);
            addTask(this);
            this.fileHelper = new FileUtil();
        }

        /**
         * The null and isShowing checks let either callback call this whatever state the dialog is
         * in.
         */
        public final void dismissProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * One JSON object per widget, each line ending in a newline.
         */
        public final String buildViewData() {
            Gson gson = new Gson();
            // For example, two widgets give "{...}\n{...}\n"; with no widgets the result is an
            // empty string.
            String result = "";
            for (ViewBean viewBean : collectionBean.selectedView.widgets) {
                result = result + gson.toJson(viewBean) + "\n";
            }
            return result;
        }

        /**
         * Copies the chosen images to the temp folder; true when any image is chosen.
         */
        public final boolean copyImageResources() {
            boolean hasImages = false;
            String path = AdConfig.getTempPath() + File.separator + "image";
            for (ProjectResourceBean imageBean : collectionBean.selectedImages) {
                if (imageBean.isSelected) {
                    // The image folder is created only once, when the first selected image is met;
                    // if none is selected it is never created.
                    if (!hasImages) {
                        hasImages = true;
                        fileHelper.makeDirectories(path);
                    }
                    String srcPath = AdConfig.getRootPath() + File.separator + "image" + File.separator + "data" + File.separator + imageBean.resFullName;
                    // The extension starts at the first dot, so "a.b.png" gives ".b.png" and a
                    // name with no dot gives "".
                    int dot = imageBean.resFullName.indexOf('.');
                    String fileExtension = dot < 0 ? "" : imageBean.resFullName.substring(dot);
                    // The copy is renamed to resName plus the extension; for example, resFullName
                    // "x1.png" with resName "logo" becomes "logo.png".
                    fileHelper.copyFile(srcPath, path + File.separator + imageBean.resName + fileExtension);
                }
            }
            return hasImages;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ShareViewActivity.this);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_progress_uploading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values) {
            // The first update turns the spinning bar into a 0 to 100 bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        public void reportProgress(long done, long total) {
            // The product is taken in long before dividing, so large byte counts don't overflow;
            // for example, 512 of 2048 gives 51200 / 2048 = 25. total must be above zero.
            publishProgress(String.valueOf((int) ((done * 100) / total)));
        }

        @Override
        public void doWork() {
            ZipUtil zipper = new ZipUtil();
            HashMap<String, Object> params = new HashMap<>();
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());

            List<UploadFileBean> files = new ArrayList<>();
            // The widget text is written to disk first because each upload entry names a path, not
            // data.
            fileHelper.writeText(AdConfig.getTempPath() + File.separator + "view_data", buildViewData());
            files.add(new UploadFileBean(MediaType.PLAIN_TEXT_UTF_8, "view_data", AdConfig.getTempPath() + File.separator + "view_data"));
            // One flag per archive (image, font, sound); a view carries images only.
            String fileSeq;
            if (copyImageResources()) {
                // This entry's path is the image folder itself; the loop below zips it into bytes.
                files.add(new UploadFileBean(MediaType.ZIP, "res_image.zip", AdConfig.getTempPath() + File.separator + "image"));
                fileSeq = "100";
            } else {
                fileSeq = "000";
            }

            FileUploader uploader = new FileUploader(this);
            for (UploadFileBean file : files) {
                byte[] data;
                // Only the text entry is read as it is; any other entry's path is zipped.
                if (file.contentType.equals(MediaType.PLAIN_TEXT_UTF_8.toString())) {
                    data = fileHelper.readBytes(file.path);
                } else {
                    data = zipper.zipToBytes(file.path);
                }
                // Every file is sent with the same login and session params.
                resultMessage = uploader.upload(params, file, data);
                // A failed upload ends the task, so the register or modify call below can't hide
                // it.
                if (!"success".equals(resultMessage)) {
                    return;
                }
            }

            List<byte[]> screenshots = new ArrayList<>();
            for (Bitmap bitmap : collectionBean.arrScreens) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                screenshots.add(stream.toByteArray());
            }

            // These keys are written into collectionBean's own map, so they stay there after the
            // request.
            collectionBean.collectionData.put("login_id", loginSession.getLoginId());
            collectionBean.collectionData.put("session_id", loginSession.getSessionId());
            collectionBean.collectionData.put("file_seq", fileSeq);
            collectionBean.collectionData.put("tags", collectionBean.arrAddedTags);
            ServerApi api = new ServerApi();
            // requestType stays 0 unless onPostCreate found shared_view_data, in which case the
            // existing share is modified.
            if (requestType == 0) {
                resultMessage = api.registerView(collectionBean.collectionData, screenshots);
            } else {
                resultMessage = api.modifyView(collectionBean.collectionData, screenshots);
            }
        }

        /**
         * The temp folder goes either way; only "success" closes the screen with RESULT_OK.
         */
        @Override
        public void onSuccess() {
            dismissProgress();
            fileHelper.deletePath(AdConfig.getTempPath());
            if ("success".equals(resultMessage)) {
                ToastUtil.makeText(getApplicationContext(), R.string.share_upload_success, Toast.LENGTH_SHORT).show();
                // The flag goes on the activity's own intent, which is then returned as the result
                // data.
                getIntent().putExtra("is_req_refresh", true);
                setResult(RESULT_OK, getIntent());
                finish();
                return;
            }
            // Any other message, including a failed file upload that ended doWork early, keeps the
            // user on the review step so the upload can be tried again.
            ToastUtil.makeText(getApplicationContext(), R.string.share_upload_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(String message) {
            // A failure takes the same cleanup path as onSuccess, minus the result and the finish.
            dismissProgress();
            ToastUtil.makeText(getApplicationContext(), R.string.share_upload_failed, Toast.LENGTH_SHORT).show();
            fileHelper.deletePath(AdConfig.getTempPath());
        }
    }
}
