/*
 * Runs a six-step wizard for sharing one block collection entry, then uploads it with its chosen
 * resources. Each step builds a fresh view in showCurrentStep, fed from the inherited
 * collectionBean. Next validates that view and moves forward, while Back saves it and moves back.
 * On the last step UploadTask writes the block JSON and spec text to the temp path and copies the
 * selected images, fonts and sounds into folders there. It then uploads each file in turn and
 * finishes with one collection request carrying the form data, tags and PNG screenshots, either as
 * a new upload or as an update.
 */
package com.lanvalio.sketch.shared.moreblocks;

import a.a.a.StepRefreshRunnable;
import a.a.a.UiUpdateRunnable;
import app.common.util.NetworkUtil;
import a.a.a.ZipUtil;
import a.a.a.ProgressTask;
import a.a.a.FileUploader;
import a.a.a.ProgressCallback;
import app.common.util.ToastUtil;
import a.a.a.FileUtil;
import a.a.a.ServerApi;
import a.a.a.AdConfig;
import app.common.util.StringResolver;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.shared.ShareCollectionActivity;
import com.lanvalio.sketch.shared.blocks.ShareBlockSelectRequiredFonts;
import com.lanvalio.sketch.shared.blocks.ShareBlockSelectRequiredSounds;
import com.lanvalio.sketch.shared.views.ShareViewSelectRequiredImages;
import com.google.common.net.MediaType;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Supplies the steps, labels and upload logic, while the base class holds the step counter, the
 * container, the buttons and the shared collectionBean.
 */
public class ShareMoreBlockActivity extends ShareCollectionActivity {
    /**
     * Step indices, set once in the constructor; showCurrentStep switches on the literals 0 to 5
     * and tests currentStep == 0, so these values and the order of stepTitles and stepSubtitles
     * must stay in line with them.
     */
    public final int stepFavoriteBlock;
    public final int stepInform;
    public final int stepRequiredImages;
    public final int stepRequiredFonts;
    public final int stepRequiredSounds;
    public final int stepReview;

    /**
     * Localized step titles, resolved in onCreate and gathered into stepTitles in step order.
     */
    public String titleFavoriteBlock;
    public String titleInform;
    public String titleRequiredImages;
    public String titleRequiredFonts;
    public String titleRequiredSounds;
    public String titleReview;

    /**
     * Localized step descriptions, gathered into stepSubtitles in the same order as the titles.
     */
    public String subtitleFavoriteBlock;
    public String subtitleInform;
    public String subtitleRequiredImages;
    public String subtitleRequiredFonts;
    public String subtitleRequiredSounds;
    public String subtitleReview;

    public ShareMoreBlockActivity() {
        stepFavoriteBlock = 0;
        stepInform = 1;
        stepRequiredImages = 2;
        stepRequiredFonts = 3;
        stepRequiredSounds = 4;
        stepReview = 5;
    }

    @Override
    public void showCurrentStep() {
        // The base class runs first, then this method sets the label, the buttons and the new step
        // view.
        super.showCurrentStep();

        // The review step shows the last-step label and an upload button; other steps show a
        // one-based number, so currentStep 2 reads as step 3.
        if (currentStep == stepReview) {
            stepLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_last));
            advanceButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_button_upload));
        } else {
            stepLabel.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.common_step_format, currentStep + 1));
            advanceButton.setText(StringResolver.getInstance().getString(this.getApplicationContext(), R.string.common_word_next));
        }

        // Only the first step offers close; later steps offer back, which onBackPressed handles.
        if (currentStep == 0) {
            closeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }

        // Each visit creates a new view and fills it from collectionBean; currentStepView is the
        // view that advanceOrUpload validates and onBackPressed saves from.
        switch (currentStep) {
            case 0:
                ShareMoreBlockSelectFavoriteBlock selectFavoriteBlock = new ShareMoreBlockSelectFavoriteBlock(this);
                stepContainer.addView(selectFavoriteBlock);
                selectFavoriteBlock.setData(collectionBean);
                currentStepView = selectFavoriteBlock;
                break;
            case 1:
                ShareMoreBlockInform moreBlockInform = new ShareMoreBlockInform(this);
                stepContainer.addView(moreBlockInform);
                moreBlockInform.setData(collectionBean);
                currentStepView = moreBlockInform;
                break;
            case 2:
                ShareViewSelectRequiredImages selectReqImages = new ShareViewSelectRequiredImages(this);
                stepContainer.addView(selectReqImages);
                selectReqImages.setData(collectionBean);
                currentStepView = selectReqImages;
                break;
            case 3:
                ShareBlockSelectRequiredFonts selectReqFonts = new ShareBlockSelectRequiredFonts(this);
                stepContainer.addView(selectReqFonts);
                selectReqFonts.setData(collectionBean);
                currentStepView = selectReqFonts;
                break;
            case 4:
                ShareBlockSelectRequiredSounds selectReqSounds = new ShareBlockSelectRequiredSounds(this);
                stepContainer.addView(selectReqSounds);
                selectReqSounds.setData(collectionBean);
                currentStepView = selectReqSounds;
                break;
            case 5:
                ShareMoreBlockReviewInform reviewInform = new ShareMoreBlockReviewInform(this);
                stepContainer.addView(reviewInform);
                reviewInform.setData(collectionBean);
                currentStepView = reviewInform;
                break;
        }

        // Queued on the content layout's message queue, so the refresh runs after the view added
        // above has been attached.
        contentLayout.post(new StepRefreshRunnable(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved here rather than in field initializers because the application
        // context is needed.
        titleFavoriteBlock = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_select_more_block_title);
        titleInform = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_inform_title);
        titleRequiredImages = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_images_title);
        titleRequiredFonts = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_fonts_title);
        titleRequiredSounds = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_sounds_title);
        titleReview = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_review_title);

        subtitleFavoriteBlock = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_select_more_block_desc);
        subtitleInform = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_inform_desc);
        subtitleRequiredImages = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_images_desc);
        subtitleRequiredFonts = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_fonts_desc);
        subtitleRequiredSounds = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_sounds_desc);
        subtitleReview = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_review_desc);

        // Indexed by currentStep, so each array holds one entry per step in the order of the step
        // fields.
        stepTitles = new String[]{titleFavoriteBlock, titleInform, titleRequiredImages, titleRequiredFonts, titleRequiredSounds,
                titleReview};

        stepSubtitles = new String[]{subtitleFavoriteBlock, subtitleInform, subtitleRequiredImages, subtitleRequiredFonts,
                subtitleRequiredSounds, subtitleReview};
        headerImage.setImageResource(R.drawable.ic_collection_more_block);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Existing collection data in the intent replaces the bean's map and sets requestType to
        // 1, which makes doWork call updateCollection instead of uploadCollection.
        if (getIntent().hasExtra("shared_more_block_data")) {
            collectionBean.collectionData = (HashMap) getIntent().getSerializableExtra("shared_more_block_data");
            requestType = 1;
        }

        // Tags from the intent are sent later as the "tags" entry of the collection request.
        if (getIntent().hasExtra("shared_more_block_tags")) {
            collectionBean.arrAddedTags = getIntent().getStringArrayListExtra("shared_more_block_tags");
        }
        // The collection is initialized and its load task started before step 0 is shown.
        initCollection();
        new CollectionLoadTask(getApplicationContext()).execute();
        showCurrentStep();
    }

    /**
     * Collects the shared data into files, uploads them one by one and then sends the collection
     * request; resultMessage holds the latest server reply for onSuccess to judge.
     */
    public class UploadTask extends ProgressTask implements ProgressCallback {
        public FileUtil fileHelper;
        public String resultMessage;
        public ProgressDialog progressDialog;

        public UploadTask(Context context) {
            super(context);
            addTask(this);
            // Stays null until a server reply arrives, and onSuccess treats any value other than
            // "success" as failure.
            this.resultMessage = null;
            this.fileHelper = new FileUtil();
        }

        public final void dismissProgress() {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        /**
         * Serializes each block of the selected entry to one JSON line; two blocks give two lines,
         * each ending in a newline, and no blocks give an empty string.
         */
        public final String buildBlockData() {
            Gson gson = new Gson();
            String result = "";
            for (BlockBean blockBean : collectionBean.selectedMoreBlock.blocks) {
                result = result + gson.toJson(blockBean) + "\n";
            }
            return result;
        }

        /**
         * Copies each selected image into temp/image and returns whether any was selected, even if
         * some copies fail. The folder is created once, on the first selected image. A source
         * named "img_3.png" with resName "cat" is copied to temp/image/cat.png.
         */
        public final boolean copyImageResources() {
            boolean hasImages = false;
            String path = AdConfig.getTempPath() + File.separator + "image";
            for (ProjectResourceBean imageBean : collectionBean.selectedImages) {
                if (imageBean.isSelected) {
                    // The folder is made only when there is something to copy, so an unused folder
                    // is never created and doWork skips the archive.
                    if (!hasImages) {
                        hasImages = true;
                        fileHelper.makeDirectories(path);
                    }
                    String srcPath = AdConfig.getRootPath() + File.separator +
                            "image" + File.separator + "data" + File.separator + imageBean.resFullName;
                    String fileExtension = srcPath.substring(srcPath.lastIndexOf("."));
                    String dstPath = path + File.separator + imageBean.resName + fileExtension;
                    try {
                        fileHelper.copyFile(srcPath, dstPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return hasImages;
        }

        /**
         * Same steps as copyImageResources, for selected fonts into temp/font; the result sets the
         * font digit of file_seq.
         */
        public final boolean copyFontResources() {
            boolean hasFonts = false;
            String path = AdConfig.getTempPath() + File.separator + "font";
            for (ProjectResourceBean fontBean : collectionBean.selectedFonts) {
                if (fontBean.isSelected) {
                    if (!hasFonts) {
                        hasFonts = true;
                        fileHelper.makeDirectories(path);
                    }

                    String srcPath = AdConfig.getRootPath() + File.separator +
                            "font" + File.separator + "data" + File.separator + fontBean.resFullName;
                    String fileExtension = srcPath.substring(srcPath.lastIndexOf("."));
                    String dstPath = path + File.separator + fontBean.resName + fileExtension;
                    try {
                        fileHelper.copyFile(srcPath, dstPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return hasFonts;
        }

        /**
         * Same steps as copyImageResources, for selected sounds into temp/sound; the result sets
         * the last digit of file_seq.
         */
        public final boolean copySoundResources() {
            boolean hasSounds = false;
            String path = AdConfig.getTempPath() + File.separator + "sound";
            for (ProjectResourceBean soundBean : collectionBean.selectedSounds) {
                if (soundBean.isSelected) {
                    if (!hasSounds) {
                        hasSounds = true;
                        fileHelper.makeDirectories(path);
                    }

                    String srcPath = AdConfig.getRootPath() + File.separator +
                            "sound" + File.separator + "data" + File.separator + soundBean.resFullName;
                    String fileExtension = srcPath.substring(srcPath.lastIndexOf("."));
                    String dstPath = path + File.separator + soundBean.resName + fileExtension;
                    try {
                        fileHelper.copyFile(srcPath, dstPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return hasSounds;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog starts indeterminate and becomes a 0 to 100 bar once reportProgress
            // publishes the first value.
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage(StringResolver.getInstance().getString(ShareMoreBlockActivity.this.getApplicationContext(), R.string.share_progress_uploading));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog can't be cancelled, so the user waits until onSuccess or onFailure
            // dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values) {
            updateProgressValue(values);
        }

        @Override
        public void onSuccess() {
            // The temp folder is removed whether or not the server accepted the upload.
            dismissProgress();
            fileHelper.deletePath(AdConfig.getTempPath());
            // Only a "success" reply ends the activity with RESULT_OK; any other reply leaves the
            // user on the review step with a failure toast.
            if ("success".equals(this.resultMessage)) {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.share_upload_success), Toast.LENGTH_SHORT).show();
                getIntent().putExtra("is_req_refresh", true);
                // The is_req_refresh extra goes back with the same intent.
                setResult(RESULT_OK, getIntent());
                finish();
                return;
            }
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.share_upload_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(String message) {
            // Same cleanup as onSuccess, without finishing, so the user can retry from the review
            // step.
            dismissProgress();
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.share_upload_failed), Toast.LENGTH_SHORT).show();
            fileHelper.deletePath(AdConfig.getTempPath());
        }

        @Override
        public void reportProgress(long current, long total) {
            // Multiplying before dividing keeps the percentage exact in long arithmetic; 512 of
            // 2048 bytes gives 25.
            publishProgress(new String[]{String.valueOf((int) ((current * 100) / total))});
        }

        public void updateProgressValue(String... values) {
            // Switches the dialog from indeterminate to a 0 to 100 bar on the first update.
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        public void doWork() {
            ZipUtil zipUtil = new ZipUtil();
            HashMap params = new HashMap();
            // The same login and session pair goes with every file upload.
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            // one digit per resource archive (images, fonts, sounds): "1" when it is uploaded
            String fileSeq = "";
            List<UploadFileBean> uploadFiles = new ArrayList();
            // The block data and spec files are always written and uploaded, so at least two
            // uploads run before any resource archive.
            this.fileHelper.writeText(AdConfig.getTempPath() + File.separator + "more_block_data", buildBlockData());
            uploadFiles.add(new UploadFileBean(com.google.common.net.MediaType.PLAIN_TEXT_UTF_8, "more_block_data",
                    AdConfig.getTempPath() + File.separator + "more_block_data"));
            this.fileHelper.writeText(AdConfig.getTempPath() + File.separator + "spec_data", collectionBean.selectedMoreBlock.spec);
            uploadFiles.add(new UploadFileBean(com.google.common.net.MediaType.PLAIN_TEXT_UTF_8, "spec_data",
                    AdConfig.getTempPath() + File.separator + "spec_data"));

            // Digits are added in the order image, font, sound; with images and sounds but no
            // fonts, file_seq becomes "101".
            if (copyImageResources()) {
                // The path here is the folder itself, which the loop below zips into bytes before
                // sending.
                uploadFiles.add(new UploadFileBean(com.google.common.net.MediaType.ZIP, "res_image.zip",
                        AdConfig.getTempPath() + File.separator + "image"));
                fileSeq = fileSeq + "1";
            } else {
                fileSeq = fileSeq + "0";
            }
            if (copyFontResources()) {
                uploadFiles.add(new UploadFileBean(com.google.common.net.MediaType.ZIP, "res_font.zip",
                        AdConfig.getTempPath() + File.separator + "font"));
                fileSeq = fileSeq + "1";
            } else {
                fileSeq = fileSeq + "0";
            }
            if (copySoundResources()) {
                uploadFiles.add(new UploadFileBean(MediaType.ZIP, "res_sound.zip",
                        AdConfig.getTempPath() + File.separator + "sound"));
                fileSeq = fileSeq + "1";
            } else {
                fileSeq = fileSeq + "0";
            }
            FileUploader fileSender = new FileUploader(this);
            for (int i = 0; i < uploadFiles.size(); i++) {
                UploadFileBean uploadFileBean = uploadFiles.get(i);
                // Before each upload the UI thread gets the index and the file list, so progress
                // can be shown per file.
                ShareMoreBlockActivity.this.runOnUiThread(new UiUpdateRunnable(this, i, uploadFiles));
                byte[] byteArray = null;
                // Text entries are sent as raw bytes and the others are zipped from their folder,
                // chosen by comparing the content type as a string.
                if (uploadFileBean.contentType.equals(com.google.common.net.MediaType.PLAIN_TEXT_UTF_8.toString())) {
                    byteArray = this.fileHelper.readBytes(uploadFileBean.path);
                } else {
                    byteArray = zipUtil.zipToBytes(uploadFileBean.path);
                }
                this.resultMessage = fileSender.upload(params, uploadFileBean, byteArray);
                // A failed upload ends the task, so the collection request below can't hide it.
                if (!"success".equals(this.resultMessage)) {
                    return;
                }
            }

            // Each screen is encoded as PNG; Android ignores the quality argument for PNG, so the
            // value 100 has no effect on size.
            List<byte[]> screenshots = new ArrayList();
            for (int i = 0; i < collectionBean.arrScreens.size(); i++) {
                Bitmap bitmap = collectionBean.arrScreens.get(i);
                ByteArrayOutputStream stream = null;
                try {
                    stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    screenshots.add(stream.toByteArray());
                } catch (Exception e) {
                    // a screenshot that fails to compress is left out
                } finally {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // These puts overwrite any same-named keys already in the collection data, including
            // those loaded from the intent.
            collectionBean.collectionData.put("login_id", loginSession.getLoginId());
            collectionBean.collectionData.put("session_id", loginSession.getSessionId());
            collectionBean.collectionData.put("file_seq", fileSeq);
            collectionBean.collectionData.put("tags", collectionBean.arrAddedTags);
            ServerApi serverApi = new ServerApi();
            // requestType 0 creates a new collection and 1 updates the one passed in; either reply
            // becomes resultMessage for onSuccess.
            if (requestType == 0) {
                this.resultMessage = serverApi.uploadCollection(collectionBean.collectionData, screenshots);
            } else {
                this.resultMessage = serverApi.updateCollection(collectionBean.collectionData, screenshots);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The base class handles the other buttons; only Next is routed to advanceOrUpload here.
        super.onClick(view);
        if (view.getId() == R.id.btn_next) {
            advanceOrUpload();
        }
    }

    @Override
    public void advanceOrUpload() {
        // An invalid step stays on screen, and the base class step runs only when the view passes
        // validation.
        if (currentStepView.isValid()) {
            super.advanceOrUpload();
            // Steps before review advance by one; on review the upload starts only when a network
            // is available, otherwise a long toast is shown.
            if (currentStep < stepReview) {
                currentStep++;
                showCurrentStep();
            } else if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                new ShareMoreBlockActivity.UploadTask(this).execute();
            } else {
                ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The current view saves into collectionBean before it is replaced, so its entries are
        // kept when the step is built again.
        if (currentStep > 0) {
            currentStepView.saveData(collectionBean);
            currentStep--;
            showCurrentStep();
            return;
        }
        // At step 0 there is nothing to save; the base class decides how to leave.
        handleBackAtFirstStep();
    }
}
