package com.lanvalio.sketch.publish.publishsteps;

import sketch.shared.util.PreviewCloseListener;
import app.common.util.StringResolver;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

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
        setContentView(2131427667);

        backButton = findViewById(2131231123);
        backButton.setOnClickListener(new PreviewCloseListener(this));

        titleText = findViewById(2131232257);
        titleText.setText(getIntent().getStringExtra("title"));

        shortDescText = findViewById(2131232163);
        shortDescText.setText(getIntent().getStringExtra("short_desc"));

        fullDescText = findViewById(2131231982);
        fullDescText.setText(getIntent().getStringExtra("full_desc"));

        releaseNoteText = findViewById(2131232119);
        // The default string is used only when the extra is absent altogether. A present extra is
        // shown as given.
        if (getIntent().hasExtra("release_note")) {
            releaseNoteText.setText(getIntent().getStringExtra("release_note"));
        } else {
            releaseNoteText.setText(StringResolver.getInstance().getString(
                getApplicationContext(), 2131625933));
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
