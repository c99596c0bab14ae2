package com.lanvalio.sketch.publish.publishsteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.lanvalio.sketch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublishPreviewDetailActivityTest {

    private PublishPreviewDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(PublishPreviewDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheGivenTextsAndTheDefaultReleaseNote() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent().putExtra("title", "Notes").putExtra("short_desc", "Short")
            .putExtra("full_desc", "Full text").putExtra("release_note", "First release");
        PublishPreviewDetailActivity preview = open(intent);
        assertEquals("Notes", preview.titleText.getText().toString());
        assertEquals("Short", preview.shortDescText.getText().toString());
        assertEquals("Full text", preview.fullDescText.getText().toString());
        assertEquals("First release", preview.releaseNoteText.getText().toString());

        intent.removeExtra("release_note");
        preview = open(intent);
        assertEquals(preview.getString(R.string.publish_default_release_note), preview.releaseNoteText.getText().toString());
        preview.backButton.performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void closesWithoutStorageAccess() {
        assertTrue(open(new Intent()).isFinishing());
    }
}
