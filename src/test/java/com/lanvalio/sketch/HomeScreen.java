/*
 * Test helper that clicks the first direct child of MainActivity's entries container that is a
 * TextView showing the given string resource, and fails the test when none does.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

/**
 * Test helper: taps the home screen's entry that shows a text.
 */
public final class HomeScreen {

    private HomeScreen() {
    }

    public static void clickEntry(MainActivity home, int textId) {
        String text = home.getString(textId);
        for (int i = 0; i < home.entries.getChildCount(); i++) {
            View entry = home.entries.getChildAt(i);
            if (entry instanceof TextView && text.contentEquals(((TextView) entry).getText())) {
                entry.performClick();
                return;
            }
        }
        fail("no entry " + text);
    }
}
