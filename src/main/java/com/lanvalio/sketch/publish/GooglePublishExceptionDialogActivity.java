/*
 * Fills the shared dialog frame from the intent extras and hides the cancel button. OK returns
 * RESULT_OK with the "reason" extra copied back for the caller to act on.
 */
package com.lanvalio.sketch.publish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseDialogActivity;

/**
 * Shows an error that Google Play answered (extras title, reason, code, msg, full_json). OK
 * returns RESULT_OK with the reason, by which the wizard decides its next move.
 */
public class GooglePublishExceptionDialogActivity extends BaseDialogActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_google_publish_exception);
        Intent intent = getIntent();
        setDialogTitle(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_error_reason)).setText(intent.getIntExtra("code", 0) + " " + intent.getStringExtra("reason"));
        ((TextView) findViewById(R.id.tv_error_message)).setText(intent.getStringExtra("msg"));
        ((TextView) findViewById(R.id.tv_error_json)).setText(intent.getStringExtra("full_json"));
        setPositiveButtonText(getString(R.string.common_word_ok));
        positiveButton.setOnClickListener(this);
        negativeButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        Intent result = new Intent();
        // The reason is copied only when the intent carried one, so the caller finds no reason
        // extra instead of a null value.
        if (getIntent().hasExtra("reason")) {
            result.putExtra("reason", getIntent().getStringExtra("reason"));
        }
        // Only the OK button sets this result. Leaving by the back key keeps Android's default
        // RESULT_CANCELED with no data.
        setResult(RESULT_OK, result);
        finish();
    }
}
