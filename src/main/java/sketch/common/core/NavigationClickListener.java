package sketch.common.core;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's back arrow: the same as the back key.
 */
public class NavigationClickListener implements View.OnClickListener {
    private final Activity activity;

    public NavigationClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
