/*
 * One page of the publish wizard, for editing the default language's store listing inside an open
 * Play edit. The constructor inflates the layout and starts a ListingTask with nothing to save;
 * that task reads the listing and fills the three fields. onNextClicked starts a second
 * ListingTask that carries the typed texts, and the wizard moves on only if that save succeeds.
 * Each task shows the activity's progress indicator when it is created and hides it when it
 * finishes. The preview button passes the current, unsaved texts to a preview screen.
 */
package app.core.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.Listing;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishPreviewDetailActivity;

import app.common.util.DialogViewInflater;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

/**
 * Step 2: the store listing of the default language (title, short and full description), read
 * from the edit and written back to it before the wizard goes on; the texts can be previewed.
 */
public class PublishDetailsStep extends LinearLayout implements View.OnClickListener {
    public PublishActivity activity;
    public String defaultLanguage;
    public String packageName;
    public String editId;
    public AndroidPublisher.Edits edits;
    public EditText titleEdit;
    public EditText shortDescEdit;
    public EditText fullDescEdit;

    public PublishDetailsStep(PublishActivity activity, String defaultLanguage, String packageName, String editId, AndroidPublisher.Edits edits) {
        super(activity);
        this.activity = activity;
        this.defaultLanguage = defaultLanguage;
        this.packageName = packageName;
        this.editId = editId;
        this.edits = edits;
        DialogViewInflater.inflate(activity, this, R.layout.publish_details_step);
        titleEdit = findViewById(R.id.et_title);
        shortDescEdit = findViewById(R.id.et_short_desc);
        fullDescEdit = findViewById(R.id.et_full_desc);
        findViewById(R.id.btn_preview).setOnClickListener(this);
        // Started only after the three fields are found, because onPostExecute writes into them.
        new ListingTask(null).execute();
    }

    /** Saves the listing; the wizard goes on once Play has it. A title is required. */
    public void onNextClicked() {
        // Because of trim, a title made only of spaces counts as empty. The check runs before any
        // task is made, so no progress indicator is shown when it fails.
        if (titleEdit.getText().toString().trim().isEmpty()) {
            ToastUtil.makeText(activity, R.string.publish_details_title_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The title is sent untrimmed, and empty short or full descriptions are sent as empty
        // strings.
        Listing listing = new Listing()
            .setTitle(titleEdit.getText().toString())
            .setShortDescription(shortDescEdit.getText().toString())
            .setFullDescription(fullDescEdit.getText().toString());
        new ListingTask(listing).execute();
    }

    @Override
    public void onClick(View view) {
        // Texts are taken as typed, so the preview works before Next has saved anything.
        Intent intent = new Intent(activity, PublishPreviewDetailActivity.class);
        intent.putExtra("title", titleEdit.getText().toString());
        intent.putExtra("short_desc", shortDescEdit.getText().toString());
        intent.putExtra("full_desc", fullDescEdit.getText().toString());
        activity.startActivity(intent);
    }

    /** Reads the listing (toSave null) or writes toSave. A language without a listing reads as empty. */
    public class ListingTask extends AsyncTask<Void, Void, Listing> {
        private final Listing toSave;
        private Exception exception;

        public ListingTask(Listing toSave) {
            this.toSave = toSave;
            // Shown in the constructor, on the calling thread, so every task's showProgress is
            // matched by the hideProgress in onPostExecute.
            activity.showProgress();
        }

        @Override
        protected Listing doInBackground(Void... params) {
            try {
                if (toSave != null) {
                    return edits.listings().update(packageName, editId, defaultLanguage, toSave).execute();
                }
                return edits.listings().get(packageName, editId, defaultLanguage).execute();
            } catch (GoogleJsonResponseException e) {
                // A 404 on a read means this language has no listing yet, so an empty Listing
                // leaves the fields blank instead of failing. A 404 on a save is still treated as
                // an error.
                if (toSave == null && e.getStatusCode() == 404) {
                    return new Listing();
                }
                exception = e;
            } catch (Exception e) {
                exception = e;
            }
            // Reached only after an error; onPostExecute checks exception before it uses the
            // result.
            return null;
        }

        @Override
        protected void onPostExecute(Listing listing) {
            activity.hideProgress();
            // Google API errors open the activity's error dialog, and any other exception shows a
            // retry toast; in both cases the wizard stays on this step.
            if (exception instanceof GoogleJsonResponseException) {
                activity.showGoogleErrorDialog((GoogleJsonResponseException) exception, StringResolver.getInstance().getString(activity, R.string.publish_error_google_release_title));
            } else if (exception != null) {
                ToastUtil.makeText(activity, R.string.common_error_retry, Toast.LENGTH_SHORT).show();
            } else if (toSave != null) {
                // Only a save that succeeded moves the wizard on.
                activity.goNextStep();
            } else {
                // An empty Listing has null fields, and setText(null) shows empty text.
                titleEdit.setText(listing.getTitle());
                shortDescEdit.setText(listing.getShortDescription());
                fullDescEdit.setText(listing.getFullDescription());
            }
        }
    }
}
