/*
 * Closes the import screen when its toolbar's back arrow is tapped.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.tools.ImportProjectActivity;

/**
 * The toolbar's back arrow of the import screen.
 */
public class ImportNavigationListener implements View.OnClickListener {
    private final ImportProjectActivity activity;

    public ImportNavigationListener(ImportProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // No result is set and nothing is downloaded or imported.
        activity.finish();
    }
}
