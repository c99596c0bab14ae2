/*
 * Checks that the competition terms screen loads the terms_competition.html page into its WebView
 * and enables the accept button only while the agreement box is ticked.
 */
package com.lanvalio.sketch.competition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompetitionTermsActivityTest {

    @Test
    public void acceptIsEnabledOnlyWhileTheBoxIsTicked() {
        CompetitionTermsActivity terms = Robolectric.buildActivity(CompetitionTermsActivity.class).setup().get();
        assertTrue(shadowOf(terms.wv_terms).getLastLoadedUrl().endsWith("/terms_competition.html"));
        assertFalse(terms._btn_accept.isEnabled());
        // Each click toggles the box, so the second click unticks it and disables accept again.
        terms._cb_agreement.performClick();
        assertTrue(terms._btn_accept.isEnabled());
        terms._cb_agreement.performClick();
        assertFalse(terms._btn_accept.isEnabled());

        terms._cb_agreement.performClick();
        // Accept closes the screen with RESULT_OK.
        terms._btn_accept.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
    }
}
