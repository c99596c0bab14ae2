/*
 * One page of the publish wizard, for the default language's store icon and phone screenshots in
 * an open Play edit. The constructor starts two ImageTasks that only list images: the icon task
 * loads the first icon's URL into the image view, and the screenshot task shows how many
 * screenshots exist. Each button opens the system image picker with request 703 or 704. setNewIcon
 * and setNewScreenShot take a picker result, upload the file, and then list that type again, so
 * the page shows what Play now holds.
 */
package app.core.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.Image;
import com.google.api.services.androidpublisher.model.ImagesListResponse;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import java.io.File;
import java.util.List;

import app.common.util.StringResolver;
import app.common.util.DialogViewInflater;
import app.common.util.ToastUtil;
import app.core.util.UriPathResolver;

/**
 * Step 3: the store icon and the phone screenshots of the default language. Both are listed from
 * the edit; a picked image (requests 703 and 704) is uploaded to it at once.
 */
public class PublishGraphicsStep extends LinearLayout implements View.OnClickListener {
    /**
     * These type names are passed to the Play images API, and they also decide which view an
     * ImageTask updates.
     */
    public static final String ICON = "icon";
    public static final String SCREENSHOTS = "phoneScreenshots";
    public PublishActivity activity;
    public String scId;
    public String defaultLanguage;
    public String packageName;
    public String editId;
    public AndroidPublisher.Edits edits;
    public ImageView iconImage;
    public TextView screenshotCountText;
    /**
     * Stays null until an icon list returns at least one image.
     */
    public String iconUrl;

    public PublishGraphicsStep(PublishActivity activity, String scId, String defaultLanguage, String packageName, String editId, AndroidPublisher.Edits edits) {
        super(activity);
        this.activity = activity;
        this.scId = scId;
        this.defaultLanguage = defaultLanguage;
        this.packageName = packageName;
        this.editId = editId;
        this.edits = edits;
        DialogViewInflater.inflate(activity, this, R.layout.publish_graphics_step);
        iconImage = findViewById(R.id.iv_app_icon);
        screenshotCountText = findViewById(R.id.tv_screenshot_count);
        findViewById(R.id.btn_pick_icon).setOnClickListener(this);
        findViewById(R.id.btn_add_screenshot).setOnClickListener(this);
        // The two tasks run independently, and each calls showProgress when created and
        // hideProgress when finished.
        new ImageTask(ICON, null).execute();
        new ImageTask(SCREENSHOTS, null).execute();
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Any view other than the icon button, which here is the screenshot button, uses 704.
        activity.startActivityForResult(intent, view.getId() == R.id.btn_pick_icon ? 703 : 704);
    }

    public void setNewIcon(Intent data) {
        upload(ICON, data);
    }

    public void setNewScreenShot(Intent data) {
        upload(SCREENSHOTS, data);
    }

    private void upload(String imageType, Intent data) {
        // When the content URI cannot be turned into a file path, nothing is uploaded and no
        // progress indicator is shown.
        String path = UriPathResolver.getPath(activity, data.getData());
        if (path != null) {
            new ImageTask(imageType, new File(path)).execute();
        }
    }

    /** Uploads file (when given) as an image of imageType, then lists that type's images. */
    public class ImageTask extends AsyncTask<Void, Void, List<Image>> {
        private final String imageType;
        private final File file;
        private Exception exception;

        public ImageTask(String imageType, File file) {
            this.imageType = imageType;
            this.file = file;
            activity.showProgress();
        }

        @Override
        protected List<Image> doInBackground(Void... params) {
            try {
                if (file != null) {
                    AndroidPublisher.Edits.Images.Upload upload = edits.images().upload(packageName, editId, defaultLanguage, imageType, new FileContent("image/png", file));
                    // Direct upload sends the whole file in one request instead of resumable
                    // chunks.
                    upload.getMediaHttpUploader().setDirectUploadEnabled(true);
                    upload.execute();
                }
                // The list is fetched in the same task after the upload, so the icon or count
                // shown includes the new image.
                ImagesListResponse response = edits.images().list(packageName, editId, defaultLanguage, imageType).execute();
                // getImages may be null when the type has no images; onPostExecute handles null
                // for both types.
                return response.getImages();
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Image> images) {
            activity.hideProgress();
            // Google API errors open the activity's dialog, and other errors show a retry toast. A
            // failed upload leaves the previous icon or count on screen.
            if (exception instanceof GoogleJsonResponseException) {
                activity.showGoogleErrorDialog((GoogleJsonResponseException) exception, StringResolver.getInstance().getString(activity, R.string.publish_error_google_release_title));
            } else if (exception != null) {
                ToastUtil.makeText(activity, R.string.common_error_retry, Toast.LENGTH_SHORT).show();
            } else if (imageType.equals(ICON)) {
                // When no icon is listed, the image view and iconUrl keep what they had.
                if (images != null && !images.isEmpty()) {
                    iconUrl = images.get(0).getUrl();
                    Glide.with(activity).load(iconUrl).into(iconImage);
                }
            } else {
                // A null list counts as zero, so a listing with no screenshots shows a count of 0.
                screenshotCountText.setText(StringResolver.getInstance().getFormattedString(activity, R.string.publish_screenshot_count, images == null ? 0 : images.size()));
            }
        }
    }
}
