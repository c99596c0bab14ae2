package app.core.util;

import android.view.KeyEvent;
import android.widget.TextView;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * The keyboard's action key adds the typed tag.
 */
public class TagEditorActionListener implements TextView.OnEditorActionListener {
    private final ShareBlockInform inform;

    public TagEditorActionListener(ShareBlockInform inform) {
        this.inform = inform;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String tag = inform.tagEdit.getText().toString().trim();
        if (tag.length() > 0) {
            inform.addTag(tag);
        }
        // Returning true consumes the action for any actionId, so the key's default handling never
        // runs, even when the input was blank.
        return true;
    }
}
