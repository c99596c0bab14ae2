/*
 * Editor-action callback for the tag field of the more-block describe step. Because of the trim, "
 * ui " is added as "ui", and input of only spaces adds nothing.
 */
package app.core.util;

import android.view.KeyEvent;
import android.widget.TextView;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * The keyboard's action key adds the tag typed in the more-block describe step.
 */
public class TagInputEditorActionListener implements TextView.OnEditorActionListener {
    private final ShareMoreBlockInform inform;

    public TagInputEditorActionListener(ShareMoreBlockInform inform) {
        this.inform = inform;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String tag = inform.tagInput.getText().toString().trim();
        if (tag.length() > 0) {
            inform.addTag(tag);
        }
        // true marks every action as handled, so the key's default action never follows.
        return true;
    }
}
