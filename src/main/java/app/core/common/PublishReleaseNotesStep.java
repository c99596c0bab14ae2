/*
 * Shows the release notes in an editor and writes each edit into the activity's trackRelease as a
 * single entry in defaultLanguage; the preview button opens a separate screen with the current
 * text.
 */
package app.core.common;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.LocalizedText;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishPreviewDetailActivity;

import java.util.Collections;

import app.common.util.DialogViewInflater;

/**
 * Step 6: the release notes in the default language. They are written into the wizard's release
 * as they are typed, so that publishing sends them; they can be previewed.
 */
public class PublishReleaseNotesStep extends LinearLayout implements View.OnClickListener, TextWatcher {
    public PublishActivity activity;
    public String defaultLanguage;
    public EditText notesEdit;

    public PublishReleaseNotesStep(PublishActivity activity, String defaultLanguage, String packageName, String note, String editId, AndroidPublisher.Edits edits) {
        super(activity);
        this.activity = activity;
        this.defaultLanguage = defaultLanguage;
        DialogViewInflater.inflate(activity, this, R.layout.publish_release_notes_step);
        notesEdit = findViewById(R.id.et_release_notes);
        // The text is set before the watcher is attached, so the initial note does not trigger
        // afterTextChanged. The release keeps its existing notes until the user types.
        notesEdit.setText(note);
        notesEdit.addTextChangedListener(this);
        findViewById(R.id.btn_preview).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, PublishPreviewDetailActivity.class);
        // The preview receives the text as it is at the click, even if it differs from what the
        // release holds.
        intent.putExtra("release_note", notesEdit.getText().toString());
        activity.startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Every change replaces the whole notes list with one entry, dropping notes in any other
        // language. activity.trackRelease must already be set when the user types, or this line
        // throws.
        activity.trackRelease.setReleaseNotes(Collections.singletonList(new LocalizedText().setLanguage(defaultLanguage).setText(text.toString())));
    }
}
