/*
 * Builds the thank-you screen with no intent and checks that its title shows the thanks_title
 * string.
 */
package com.lanvalio.sketch.bill;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvalio.sketch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThanksActivityTest {

    @Test
    public void showsTheThankYouScreen() {
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class).setup().get();
        ViewGroup content = thanks.findViewById(android.R.id.content);
        // The title is found by position, the first child of the content frame's first child, so
        // reordering that layout breaks this lookup.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(thanks.getString(R.string.thanks_title), title.getText().toString());
    }
}
