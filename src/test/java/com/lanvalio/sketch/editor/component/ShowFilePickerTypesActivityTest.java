/*
 * Tests the MIME-type picker, opened from the home screen and on its own. pick builds the picker
 * from an intent, optionally checks one radio button and presses OK; it returns the picker's
 * shadow so callers read the result code and intent.
 */
package com.lanvalio.sketch.editor.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvalio.sketch.HomeScreen;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShowFilePickerTypesActivityTest {

    private ShadowActivity pick(Intent intent, int radioId) {
        ShowFilePickerTypesActivity picker = Robolectric.buildActivity(ShowFilePickerTypesActivity.class, intent).setup().get();
        // 0 means leave the group unchecked; generated resource ids are never 0, so it cannot
        // clash with a real radio id.
        if (radioId != 0) {
            picker.typeGroup.check(radioId);
        }
        picker.positiveButton.performClick();
        return shadowOf(picker);
    }

    @Test
    public void homeScreenShowsTheCheckedType() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeScreen.clickEntry(home, R.string.home_file_picker);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();

        ShadowActivity picker = pick(request.intent, R.id.radio_images);
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        // Robolectric passes no result between activities, so the picker's result is handed to
        // home by hand before resultText is read.
        shadowOf(home).receiveResult(request.intent, picker.getResultCode(), picker.getResultIntent());
        assertEquals("image/*", home.resultText.getText().toString());
    }

    @Test
    public void noCheckedTypeGivesTextAndCancelGivesNothing() {
        assertEquals("text/*", pick(new Intent(), 0).getResultIntent().getStringExtra("mime_type"));

        ShowFilePickerTypesActivity picker = Robolectric.buildActivity(ShowFilePickerTypesActivity.class).setup().get();
        // The negative button closes with RESULT_CANCELED.
        picker.negativeButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
