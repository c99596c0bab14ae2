/*
 * Builds, in code, a horizontal row of three equal-width buttons that starts hidden (GONE). A
 * single listener serves all three, so it tells them apart by comparing the clicked view with the
 * public button fields.
 */
package com.lanvalio.sketch.language;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvalio.sketch.R;

import app.common.util.StringResolver;

/**
 * The action buttons of a row of my shared languages: download and import, modify, delete. Hidden
 * until the row's "more" button shows them.
 */
public class MySharedLanguageButtonLayout extends LinearLayout {
    public Button downloadButton;
    public Button modifyButton;
    public Button deleteButton;

    public MySharedLanguageButtonLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setVisibility(View.GONE);
        downloadButton = addButton(R.string.language_action_download);
        modifyButton = addButton(R.string.language_action_modify);
        deleteButton = addButton(R.string.language_action_delete);
    }

    private Button addButton(int textId) {
        Button button = new Button(getContext());
        button.setText(StringResolver.getInstance().getString(getContext(), textId));
        // A width of 0 with weight 1 gives each button an equal share of the row: with three
        // buttons, each gets a third of the width.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * The same listener goes on all three buttons, so it must compare the view it receives with
     * downloadButton, modifyButton or deleteButton.
     */
    public void setButtonOnClickListener(View.OnClickListener listener) {
        downloadButton.setOnClickListener(listener);
        modifyButton.setOnClickListener(listener);
        deleteButton.setOnClickListener(listener);
    }
}
