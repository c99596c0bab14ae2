/*
 * Builds the button view directly from the application context and checks both of its states:
 * inactive shows the badge and tints the icon, active hides the badge with GONE.
 */
package com.lanvalio.sketch.editor.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ComponentEventButtonTest {

    @Test
    public void activeAndInactiveSwitchBadgeAndIconColour() {
        ComponentEventButton button = new ComponentEventButton(RuntimeEnvironment.getApplication());
        button.setInactive();
        assertEquals(View.VISIBLE, button.badgeImage.getVisibility());
        assertNotNull(button.iconImage.getColorFilter());
        button.setActive();
        assertEquals(View.GONE, button.badgeImage.getVisibility());

        AtomicBoolean clicked = new AtomicBoolean();
        // The listener is set on the button but fires when its inner clickArea is clicked, so
        // clicks reach it through that child.
        button.setClickListener(v -> clicked.set(true));
        button.clickArea.performClick();
        assertTrue(clicked.get());
    }
}
