/*
 * Runs a six-step wizard for sharing a block collection, then uploads it. Every step page is a
 * view bound to the shared collectionBean, and currentStepView always points at the page on
 * screen. Next checks that page, then either moves forward or, on the review page, starts
 * ShareBlockUploadTask. Back saves the page and steps back. The task writes the selected blocks as
 * JSON lines to a temp file and copies the chosen images, fonts and sounds into temp folders. It
 * sends each file with progress, then posts the screenshots and metadata through registerBlock or
 * modifyBlock, and deletes the temp path on both outcomes.
 */
package com.lanvalio.sketch.shared.blocks;

import a.a.a.ServerApi;
import a.a.a.FileUtil;
import a.a.a.ZipUtil;
import a.a.a.FileUploader;
import app.common.util.StringResolver;
import app.common.util.NetworkUtil;
import a.a.a.AdConfig;
import a.a.a.StepRefreshRunnable;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import app.core.util.UploadProgressRunnable;
import app.common.util.ToastUtil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.shared.ShareCollectionActivity;
import com.lanvalio.sketch.shared.views.ShareViewSelectRequiredImages;
import com.google.common.net.MediaType;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareBlockActivity extends ShareCollectionActivity {

    /**
     * Step indices match the positions in stepTitles and stepSubtitles and the cases in
     * showCurrentStep, and reviewStep is the last index.
     */
    public final int favoriteStep = 0;
    public final int informStep = 1;
    public final int imagesStep = 2;
    public final int fontsStep = 3;
    public final int soundsStep = 4;
    public final int reviewStep = 5;

    /**
     * Resolved titles and subtitles, filled in onCreate and used only to build the two step
     * arrays.
     */
    public String tabTitle1;
    public String tabTitle2;
    public String tabTitle3;
    public String tabTitle4;
    public String tabTitle5;
    public String tabTitle6;
    public String tabSubtitle1;
    public String tabSubtitle2;
    public String tabSubtitle3;
    public String tabSubtitle4;
    public String tabSubtitle5;
    public String tabSubtitle6;

    @Override
    public void advanceOrUpload() {
        // A step that fails its own check keeps the user on the same page, and the parent's
        // advanceOrUpload is not reached.
        if (!currentStepView.isValid()) {
            return;
        }

        // Reached only after the current page passes its check, and before currentStep changes, so
        // currentStepView is still the page that was just checked.
        super.advanceOrUpload();

        // Steps 0 to 4 move forward, so going from 4 to 5 shows the review page with the Upload
        // label. On reviewStep itself the same button starts the upload instead.
        if (currentStep < reviewStep) {
            currentStep++;
            showCurrentStep();

        } else {
            // With no network a toast is shown and no task is created, so the user stays on the
            // review page and can press Upload again.
            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                new ShareBlockUploadTask(this).execute();
            } else
                ToastUtil.makeText(getApplicationContext(), R.string.common_message_no_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (currentStep > 0) {
            // Writes this page's edits into collectionBean before leaving, because the next
            // showCurrentStep builds a fresh view that reads its data back from collectionBean.
            currentStepView.saveData(collectionBean);
            currentStep--;
            showCurrentStep();
        } else {
            // At step 0 there is no earlier page, so leaving is handed to handleBackAtFirstStep.
            handleBackAtFirstStep();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Next is handled here in addition to the parent's click handling, so the parent runs
        // first for every view.
        if (view.getId() == R.id.btn_next) {
            advanceOrUpload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strings are read after super.onCreate, through the application context.
        tabTitle1 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_select_block_title);
        tabTitle2 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_inform_title);
        tabTitle3 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_images_title);
        tabTitle4 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_fonts_title);
        tabTitle5 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_sounds_title);
        tabTitle6 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_review_title);

        tabSubtitle1 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_select_block_desc);
        tabSubtitle2 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_inform_desc);
        tabSubtitle3 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_images_desc);
        tabSubtitle4 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_fonts_desc);
        tabSubtitle5 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_sounds_desc);
        tabSubtitle6 = StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_review_desc);

        // The array order must follow the step constants, so index 0 is the block selection page
        // and index 5 is the review page.
        stepTitles = new String[]{tabTitle1, tabTitle2, tabTitle3, tabTitle4, tabTitle5, tabTitle6};
        stepSubtitles = new String[]{tabSubtitle1, tabSubtitle2, tabSubtitle3, tabSubtitle4, tabSubtitle5, tabSubtitle6};

        headerImage.setImageResource(R.drawable.ic_block_collection);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Intent intent = getIntent();
        // Incoming block data means an existing share is being edited, so requestType 1 later
        // routes the upload to modifyBlock instead of registerBlock.
        if (intent.hasExtra("shared_block_data")) {
            // The extra is cast unchecked to HashMap and replaces collectionData as a whole. Its
            // presence also marks this run as an edit.
            collectionBean.collectionData = (HashMap<String, Object>) intent.getSerializableExtra("shared_block_data");
            requestType = 1;
        }

        if (intent.hasExtra("shared_block_tags")) {
            // Tags from the intent replace arrAddedTags so the information step starts with them.
            collectionBean.arrAddedTags = intent.getStringArrayListExtra("shared_block_tags");
        }

        // Runs after the intent extras are copied in, then the load task starts and the first page
        // is built.
        initCollection();

        new CollectionLoadTask(getApplicationContext()).execute();

        showCurrentStep();
    }

    @Override
    public void showCurrentStep() {
        super.showCurrentStep();

        // The review page shows the last-step text. Other pages show a 1-based step number, so
        // currentStep 2 reads as step 3.
        if (currentStep == reviewStep) {
            stepLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_step_last));
            advanceButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_button_upload));
        } else {
            stepLabel.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.common_step_format, currentStep + 1));
            advanceButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));
        }

        // Close appears only on the first page and Back on all others, matching onBackPressed,
        // where step 0 leaves through handleBackAtFirstStep.
        if (currentStep == favoriteStep) {
            closeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }

        // Each visit builds a new step view bound to collectionBean.
        switch (currentStep) {
            // Every case adds the view to stepContainer, binds it with setData and stores it in
            // currentStepView, which advanceOrUpload and onBackPressed later use.
            case favoriteStep:
                ShareBlockSelectFavoriteBlock favorite = new ShareBlockSelectFavoriteBlock(this);
                stepContainer.addView(favorite);
                favorite.setData(collectionBean);
                currentStepView = favorite;
                break;

            case informStep:
                ShareBlockInform inform = new ShareBlockInform(this);
                stepContainer.addView(inform);
                inform.setData(collectionBean);
                currentStepView = inform;
                break;

            case imagesStep:
                // The images page uses the shared view class, while the other pages are
                // block-specific views.
                ShareViewSelectRequiredImages images = new ShareViewSelectRequiredImages(this);
                stepContainer.addView(images);
                images.setData(collectionBean);
                currentStepView = images;
                break;

            case fontsStep:
                ShareBlockSelectRequiredFonts fonts = new ShareBlockSelectRequiredFonts(this);
                stepContainer.addView(fonts);
                fonts.setData(collectionBean);
                currentStepView = fonts;
                break;

            case soundsStep:
                ShareBlockSelectRequiredSounds sounds = new ShareBlockSelectRequiredSounds(this);
                stepContainer.addView(sounds);
                sounds.setData(collectionBean);
                currentStepView = sounds;
                break;

            case reviewStep:
                ShareBlockReviewInform review = new ShareBlockReviewInform(this);
                stepContainer.addView(review);
                review.setData(collectionBean);
                currentStepView = review;
                break;
        }

        ((FrameLayout) contentLayout).post(new StepRefreshRunnable(this));
    }

    /**
     * Upload task that is registered with the activity through addTask. onPreExecute shows the
     * dialog, doWork builds and sends the files (passing UI updates to runOnUiThread), and
     * onProgressUpdate feeds the dialog. The outcome then arrives in onSuccess or onFailure.
     */
    public class ShareBlockUploadTask extends ProgressTask implements ProgressCallback {

        public ProgressDialog progressDialog;
        /**
         * Set by every file upload and then by registerBlock or modifyBlock. Only the exact string
         * "success" counts as success, so a null left from an early exit shows the failure toast.
         */
        public String resultMessage = null;
        public FileUtil fileHelper;

        public ShareBlockUploadTask(Context context) {
            super(context);
            ShareBlockActivity.this.addTask(this);
            // The same FileUtil writes, copies, reads and later deletes the temp files for this
            // task.
            fileHelper = new FileUtil();
        }

        @Override
        public void onSuccess() {
            dismissProgress();
            // The temp path is deleted before the result is checked, so leftovers from this upload
            // are gone whether it succeeded or not.
            fileHelper.deletePath(AdConfig.getTempPath());
            if ("success".equals(resultMessage)) {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.share_upload_success), Toast.LENGTH_SHORT).show();
                // The flag is put on this activity's own intent, and that intent is returned as
                // the result so the caller can see a refresh is needed.
                getIntent().putExtra("is_req_refresh", true);
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.share_upload_failed), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Converts bytes sent into a whole percent, for example 512 of 2048 gives 25. Multiplying
         * before dividing keeps small fractions from rounding to 0, and long arithmetic avoids
         * overflow before the cast. A total of 0 throws ArithmeticException.
         */
        @Override
        public void reportProgress(long done, long total) {
            int percent = (int) (done * 100 / total);
            publishProgress(new String[]{String.valueOf(percent)});
        }

        @Override
        public void onFailure(String msg) {
            dismissProgress();
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.share_upload_failed), Toast.LENGTH_SHORT).show();
            fileHelper.deletePath(AdConfig.getTempPath());
        }

        public void updateProgressBar(String... values) {
            // The first progress value switches the dialog from indeterminate to a 0 to 100 bar.
            // values[0] is the percent string sent by reportProgress.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        public void doWork() {
            ZipUtil zipUtil = new ZipUtil();
            HashMap<String, String> params = new HashMap<>();
            // The login and session ids go with every file upload, and again later in
            // collectionData for the final register or modify call.
            params.put("login_id", ShareBlockActivity.this.loginSession.getLoginId());
            params.put("session_id", ShareBlockActivity.this.loginSession.getSessionId());

            ArrayList<UploadFileBean> files = new ArrayList<>();
            // block_data is written to disk and later read back as raw bytes. Every other entry
            // points to a directory that is zipped in memory.
            fileHelper.writeText(AdConfig.getTempPath() + File.separator + "block_data", serializeBlocks());
            files.add(new UploadFileBean(MediaType.PLAIN_TEXT_UTF_8, "block_data", AdConfig.getTempPath() + File.separator + "block_data"));
            // One "1"/"0" flag per resource archive, in the order image, font, sound
            String fileSeq = "";
            // The copy calls run in the same order as the flags, so selecting only fonts gives
            // fileSeq "010" and files [block_data, res_font.zip].
            if (copyImageResources()) {
                files.add(new UploadFileBean(MediaType.ZIP, "res_image.zip", AdConfig.getTempPath() + File.separator + "image"));
                fileSeq += "1";
            } else {
                fileSeq += "0";
            }
            if (copyFontResources()) {
                files.add(new UploadFileBean(MediaType.ZIP, "res_font.zip", AdConfig.getTempPath() + File.separator + "font"));
                fileSeq += "1";
            } else {
                fileSeq += "0";
            }
            if (copySoundResources()) {
                files.add(new UploadFileBean(MediaType.ZIP, "res_sound.zip", AdConfig.getTempPath() + File.separator + "sound"));
                fileSeq += "1";
            } else {
                fileSeq += "0";
            }

            FileUploader uploader = new FileUploader(this);
            for (int i = 0; i < files.size(); i++) {
                UploadFileBean fileBean = files.get(i);
                // Posts the index and file list to the UI thread before each file is sent, e.g.
                // index 1 of 2.
                runOnUiThread(new UploadProgressRunnable(this, i, files));

                byte[] data;
                // The content type picks how the bytes are made. Plain text is read directly and
                // the zip entries are compressed from their folder.
                if (fileBean.contentType.equals(MediaType.PLAIN_TEXT_UTF_8.toString())) {
                    data = fileHelper.readBytes(fileBean.path);
                } else {
                    data = zipUtil.zipToBytes(fileBean.path);
                }

                // The uploader reports byte progress back through this task's reportProgress.
                resultMessage = uploader.upload(params, fileBean, data);
                // A failed upload ends the task, so the register or modify call below can't hide
                // it.
                if (!"success".equals(resultMessage)) {
                    return;
                }
            }

            // Screenshots are turned into PNG bytes. The quality value 100 is ignored for PNG,
            // which is lossless.
            ArrayList<byte[]> thumbArray = new ArrayList<>();
            for (int i = 0; i < collectionBean.arrScreens.size(); i++) {
                Bitmap bitmap = collectionBean.arrScreens.get(i);
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    thumbArray.add(baos.toByteArray());
                } catch (Exception e) {
                    // A screenshot that fails to compress is left out
                } finally {
                    try {
                        baos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // These put calls overwrite any keys of the same names that came in with
            // shared_block_data.
            collectionBean.collectionData.put("login_id", ShareBlockActivity.this.loginSession.getLoginId());
            collectionBean.collectionData.put("session_id", ShareBlockActivity.this.loginSession.getSessionId());
            // Tells the server which of the three archives were sent.
            collectionBean.collectionData.put("file_seq", fileSeq);
            collectionBean.collectionData.put("tags", collectionBean.arrAddedTags);

            ServerApi api = new ServerApi();
            // requestType is 0 for a new share and 1 when block data was passed in through the
            // intent.
            if (requestType == 0)
                resultMessage = api.registerBlock(collectionBean.collectionData, thumbArray);
            else
                resultMessage = api.modifyBlock(collectionBean.collectionData, thumbArray);
        }

        /**
         * Checks for null and for an open dialog, so either outcome callback can call it without
         * error.
         */
        public final void dismissProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Creates the font folder only when the first selected font is found. It returns true if
         * at least one font is selected, even when every copy fails, since each failure is printed
         * and skipped. The copy keeps resName plus the extension from the source, so resFullName
         * "a.ttf" with resName "title" becomes "title.ttf".
         */
        public final boolean copyFontResources() {
            String targetPath = AdConfig.getTempPath() + File.separator + "font";
            boolean isCreated = false;
            for (ProjectResourceBean res : collectionBean.selectedFonts) {
                if (res.isSelected) {
                    if (!isCreated) {
                        isCreated = true;
                        fileHelper.makeDirectories(targetPath);
                    }

                    String source = AdConfig.getRootPath() + File.separator + "font" + File.separator + "data" + File.separator + res.resFullName;
                    String ext = source.substring(source.lastIndexOf("."));
                    String target = targetPath + File.separator + res.resName + ext;
                    try {
                        fileHelper.copyFile(source, target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns false when nothing is selected, so no folder exists, no archive is added and
            // the flag is "0".
            return isCreated;
        }

        /**
         * Same steps as copyFontResources, applied to selectedImages under the image folders.
         */
        public final boolean copyImageResources() {
            String targetPath = AdConfig.getTempPath() + File.separator + "image";
            boolean isCreated = false;
            for (ProjectResourceBean res : collectionBean.selectedImages) {
                if (res.isSelected) {
                    if (!isCreated) {
                        isCreated = true;
                        fileHelper.makeDirectories(targetPath);
                    }

                    String source = AdConfig.getRootPath() + File.separator + "image" + File.separator + "data" + File.separator + res.resFullName;
                    String ext = source.substring(source.lastIndexOf("."));
                    String target = targetPath + File.separator + res.resName + ext;
                    try {
                        fileHelper.copyFile(source, target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return isCreated;
        }

        /**
         * Same steps as copyFontResources, applied to selectedSounds under the sound folders.
         */
        public final boolean copySoundResources() {
            String targetPath = AdConfig.getTempPath() + File.separator + "sound";
            boolean isCreated = false;
            for (ProjectResourceBean res : collectionBean.selectedSounds) {
                if (res.isSelected) {
                    if (!isCreated) {
                        isCreated = true;
                        fileHelper.makeDirectories(targetPath);
                    }

                    String source = AdConfig.getRootPath() + File.separator + "sound" + File.separator + "data" + File.separator + res.resFullName;
                    String ext = source.substring(source.lastIndexOf("."));
                    String target = targetPath + File.separator + res.resName + ext;
                    try {
                        fileHelper.copyFile(source, target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return isCreated;
        }

        /**
         * Writes one Gson JSON object per block, each followed by a newline. Two blocks give two
         * lines, and no blocks give an empty string.
         */
        public final String serializeBlocks() {
            Gson gson = new Gson();
            String result = "";
            for (BlockBean block : collectionBean.selectedBlock.blocks) {
                result += gson.toJson(block) + "\n";
            }
            return result;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is created before doWork starts. It cannot be cancelled, so the user
            // can't dismiss it while files are sending, and it stays indeterminate until the first
            // progress value arrives.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.share_progress_uploading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Progress values are passed straight to updateProgressBar.
            updateProgressBar(values);
        }
    }
}
