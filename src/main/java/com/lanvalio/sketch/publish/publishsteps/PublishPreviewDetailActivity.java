/*
 * Shows a read-only preview of store listing text that the launching activity passes in as intent
 * extras. onCreate copies the title, short description, full description and release note into
 * their text views and wires the back button to PreviewCloseListener, which receives this
 * activity. Access is checked in both onCreate and onResume, and finish() is called when it is
 * denied.
 */
package com.lanvalio.sketch.publish.publishsteps;

import sketch.shared.util.PreviewCloseListener;
import app.common.util.StringResolver;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

public class PublishPreviewDetailActivity extends BaseAppCompatActivity {

    public ImageView backButton;
    public TextView fullDescText;
    public TextView releaseNoteText;
    public TextView shortDescText;
    public TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAccessAllowed()) {
            finish();
        }
        setContentView(R.layout.activity_publish_preview_detail);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new PreviewCloseListener(this));

        titleText = findViewById(R.id.tv_preview_title);
        // An absent title, short_desc or full_desc extra reads as null, which a TextView shows as
        // empty text; only the release note has a fallback string.
        titleText.setText(getIntent().getStringExtra("title"));

        shortDescText = findViewById(R.id.short_desc);
        shortDescText.setText(getIntent().getStringExtra("short_desc"));

        fullDescText = findViewById(R.id.tv_full_desc);
        fullDescText.setText(getIntent().getStringExtra("full_desc"));

        releaseNoteText = findViewById(R.id.tv_release_note);
        // The default string is used only when the extra is absent altogether. A present extra is
        // shown as given.
        if (getIntent().hasExtra("release_note")) {
            releaseNoteText.setText(getIntent().getStringExtra("release_note"));
        } else {
            releaseNoteText.setText(StringResolver.getInstance().getString(
                getApplicationContext(), R.string.publish_default_release_note));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The access check repeats on every resume, not only at creation.
        if (!isAccessAllowed()) {
            finish();
        }
    }
}
