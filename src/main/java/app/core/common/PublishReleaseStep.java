/*
 * Shows the production track's current release and, when an APK will be uploaded, a version code
 * field. On creation, LoadTask fetches the track's first release into currentRelease and scans the
 * edit's APKs for the highest version code. If that code is at least the suggested one, it raises
 * the field to one above it. onNextClicked then gives the activity either a new completed release
 * for the typed code (and starts the build) or the existing release unchanged. keepNotes carries
 * over notes already attached to the wizard's release, but only when the version codes are the
 * same.
 */
package app.core.common;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.Apk;
import com.google.api.services.androidpublisher.model.ApksListResponse;
import com.google.api.services.androidpublisher.model.Track;
import com.google.api.services.androidpublisher.model.TrackRelease;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.common.util.DialogViewInflater;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

/**
 * Step 4: the production release. With an APK upload the user sets its version code (suggested:
 * one above the highest code on Play) and the project is compile-checked before the key step;
 * without one, the release currently on the production track is published again.
 */
public class PublishReleaseStep extends LinearLayout {
    /**
     * The same name labels the screen and selects the track that LoadTask reads.
     */
    public static final String TRACK = "production";
    public PublishActivity activity;
    /**
     * The wizard's release when this step was built. keepNotes uses it as the source of notes to
     * keep.
     */
    public TrackRelease trackRelease;
    public boolean uploadApk;
    public String defaultLanguage;
    public String packageName;
    public String editId;
    public AndroidPublisher.Edits edits;
    /**
     * The suggested code shown first. LoadTask replaces it only when Play already has a code this
     * high or higher.
     */
    public int versionCode;
    public TextView releaseText;
    public EditText versionCodeEdit;
    /**
     * Stays null until LoadTask finishes. It also stays null if the track has no release or the
     * load failed, and then Next without an upload only shows a toast.
     */
    public TrackRelease currentRelease;

    public PublishReleaseStep(PublishActivity activity, TrackRelease trackRelease, boolean uploadApk, boolean isApkUploaded, String defaultLanguage, String packageName, int versionCode, String editId, AndroidPublisher.Edits edits) {
        super(activity);
        this.activity = activity;
        this.trackRelease = trackRelease;
        this.uploadApk = uploadApk;
        this.defaultLanguage = defaultLanguage;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.editId = editId;
        this.edits = edits;
        DialogViewInflater.inflate(activity, this, R.layout.publish_release_step);
        ((TextView) findViewById(R.id.tv_track)).setText(TRACK);
        releaseText = findViewById(R.id.tv_release_info);
        versionCodeEdit = findViewById(R.id.et_version_code);
        // The version code can only be edited when an APK will be uploaded.
        findViewById(R.id.layout_version_code).setVisibility(uploadApk ? View.VISIBLE : View.GONE);
        versionCodeEdit.setText(String.valueOf(versionCode));
        // Loading starts as soon as the step is built. Next works on whatever has arrived by the
        // time it is clicked.
        new LoadTask().execute();
    }

    public void onNextClicked() {
        if (uploadApk) {
            int code;
            try {
                // Surrounding spaces are ignored. Empty text, letters, or a number outside the int
                // range all end up in the toast below.
                code = Integer.parseInt(versionCodeEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                ToastUtil.makeText(activity, R.string.publish_release_version_code_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            activity.setVersionCode(code);
            // The new release holds exactly the typed code. For example, a previous release [12]
            // with notes keeps its notes if the user types 12, and loses them if the user types
            // 13.
            activity.setTrackRelease(keepNotes(new TrackRelease().setStatus("completed").setVersionCodes(Collections.singletonList(Long.valueOf(code)))));
            activity.startBuild();
        } else if (currentRelease == null) {
            ToastUtil.makeText(activity, R.string.publish_release_nothing, Toast.LENGTH_SHORT).show();
        } else {
            activity.setTrackRelease(keepNotes(currentRelease));
            activity.goNextStep();
        }
    }

    /** Notes typed in step 6 stay with the release when the user comes back here and keeps its version codes. */
    public TrackRelease keepNotes(TrackRelease release) {
        // Objects.equals compares the two lists element by element and accepts nulls. Notes are
        // copied into the passed release itself.
        if (trackRelease != null && trackRelease.getReleaseNotes() != null
                && Objects.equals(trackRelease.getVersionCodes(), release.getVersionCodes())) {
            release.setReleaseNotes(trackRelease.getReleaseNotes());
        }
        return release;
    }

    /** Reads the production track's release and the highest version code of the app's APKs. */
    public class LoadTask extends AsyncTask<Void, Void, Long> {
        private Exception exception;

        public LoadTask() {
            activity.showProgress();
        }

        @Override
        protected Long doInBackground(Void... params) {
            try {
                Track track = edits.tracks().get(packageName, editId, TRACK).execute();
                List<TrackRelease> releases = track.getReleases();
                // Only the first release of the track is used. Any further releases are neither
                // shown nor republished.
                currentRelease = releases == null || releases.isEmpty() ? null : releases.get(0);
                ApksListResponse apks = edits.apks().list(packageName, editId).execute();
                // Starting at 0 means an app with no APKs gives 0. That raises the field only if
                // versionCode is 0 or below.
                long highest = 0;
                if (apks.getApks() != null) {
                    for (Apk apk : apks.getApks()) {
                        highest = Math.max(highest, apk.getVersionCode());
                    }
                }
                return highest;
            } catch (Exception e) {
                exception = e;
                // On failure the result is null. onPostExecute checks exception before comparing
                // highest, so this null is never unboxed.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Long highest) {
            activity.hideProgress();
            if (exception instanceof GoogleJsonResponseException) {
                activity.showGoogleErrorDialog((GoogleJsonResponseException) exception, StringResolver.getInstance().getString(activity, R.string.publish_error_google_release_title));
            } else if (exception != null) {
                ToastUtil.makeText(activity, R.string.common_error_retry, Toast.LENGTH_SHORT).show();
            } else {
                // The field is only ever raised. For example, with versionCode 5 and Play's
                // highest 7 the field shows 8, while a highest of 3 leaves 5.
                if (highest >= versionCode) {
                    versionCodeEdit.setText(String.valueOf(highest + 1));
                }
                // The version codes print in list form, such as "[12]". The named message is used
                // only when the release has a name.
                releaseText.setText(currentRelease == null ? StringResolver.getInstance().getString(activity, R.string.publish_release_nothing)
                    : currentRelease.getName() == null ? StringResolver.getInstance().getFormattedString(activity, R.string.publish_release_current_unnamed, String.valueOf(currentRelease.getVersionCodes()))
                    : StringResolver.getInstance().getFormattedString(activity, R.string.publish_release_current, currentRelease.getName(), String.valueOf(currentRelease.getVersionCodes())));
            }
        }
    }
}
