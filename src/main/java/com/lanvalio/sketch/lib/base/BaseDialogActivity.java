/*
 * Wraps a subclass's own layout inside a shared dialog frame. onCreate installs the frame and
 * finds its title, body and two buttons. The overridden setContentView then inflates the
 * subclass's layout into the body instead of replacing the whole window. Subclasses must call
 * super.onCreate before setContentView, or the body is still null.
 */
package com.lanvalio.sketch.lib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;

/**
 * Dialog-themed screen: a frame with a title, a body that takes the screen's own layout, and two
 * buttons (ids bt_submit and bt_cancel).
 */
public abstract class BaseDialogActivity extends BaseActivity {

    public Button positiveButton;
    public Button negativeButton;
    private TextView titleText;
    private FrameLayout body;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This calls the parent's setContentView directly, because the override below would
        // inflate into body before body has been found.
        super.setContentView(R.layout.activity_base_dialog);
        titleText = findViewById(R.id.tv_dialog_title);
        body = findViewById(R.id.layout_dialog_body);
        positiveButton = findViewById(R.id.bt_submit);
        negativeButton = findViewById(R.id.bt_cancel);
    }

    public void setDialogTitle(String title) {
        titleText.setText(title);
    }

    public void setPositiveButtonText(String text) {
        positiveButton.setText(text);
    }

    public void setNegativeButtonText(String text) {
        negativeButton.setText(text);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Attaching to body keeps the subclass's views and the frame's buttons in one hierarchy,
        // so findViewById reaches both.
        LayoutInflater.from(this).inflate(layoutResId, body, true);
    }
}
