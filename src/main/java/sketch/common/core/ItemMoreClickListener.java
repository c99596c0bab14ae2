/*
 * Toggles the row's action-button panel: VISIBLE becomes GONE, and any other state becomes
 * VISIBLE.
 */
package sketch.common.core;

import android.view.View;

import com.lanvalio.sketch.language.MySharedLanguageActivity;
import com.lanvalio.sketch.language.MySharedLanguageButtonLayout;

/**
 * A row's "more" button: shows or hides the row's action buttons.
 */
public class ItemMoreClickListener implements View.OnClickListener {
    private final MySharedLanguageButtonLayout buttonLayout;

    public ItemMoreClickListener(MySharedLanguageActivity.ViewHolder holder, MySharedLanguageActivity activity,
                                 MySharedLanguageButtonLayout buttonLayout) {
        this.buttonLayout = buttonLayout;
    }

    @Override
    public void onClick(View view) {
        // ItemButtonClickListener hides this same panel after any button tap, so the next tap here
        // shows it again.
        buttonLayout.setVisibility(buttonLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
