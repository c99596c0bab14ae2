/*
 * Reloads the shared-language list when the snackbar's retry action is tapped, the same call that
 * pull to refresh makes.
 */
package sketch.common.core;

import android.view.View;

import com.lanvalio.sketch.language.MySharedLanguageActivity;

/**
 * The retry action of my shared languages' snackbar.
 */
public class LanguageRetryListener implements View.OnClickListener {
    private final MySharedLanguageActivity activity;

    public LanguageRetryListener(MySharedLanguageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.loadLanguages();
    }
}
