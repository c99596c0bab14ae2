/*
 * Lays out a header row: a grey line, a padded title and another grey line, centred vertically.
 * Both constructors run the same setup, and callers fill in titleText.
 */
package com.lanvalio.sketch.lib.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.util.DialogViewInflater;

/**
 * A section header: a line, the title, a line.
 */
public class MiddleLineHeader extends LinearLayout {
    public TextView titleText;

    public MiddleLineHeader(Context context) {
        super(context);
        initView(context);
    }

    public MiddleLineHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp is converted to pixels so the gap beside the title looks the same on any screen
        // density.
        int pad = (int) DialogViewInflater.dpToPx(context, 8);

        // A height of 1 is one pixel. Width 0 with weight 1 on both lines splits the width left by
        // the title equally, which keeps the title centred.
        addView(makeLine(context), new LayoutParams(0, 1, 1f));
        titleText = new TextView(context);
        titleText.setPadding(pad, 0, pad, 0);
        addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(makeLine(context), new LayoutParams(0, 1, 1f));
    }

    private View makeLine(Context context) {
        View line = new View(context);
        line.setBackgroundColor(Color.LTGRAY);
        return line;
    }
}
