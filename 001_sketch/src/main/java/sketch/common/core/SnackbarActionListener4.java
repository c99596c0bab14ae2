package sketch.common.core;

import android.view.View;

import com.lanvalio.sketch.language.MySharedLanguageActivity;

/**
 * The retry action of my shared languages' snackbar.
 */
public class SnackbarActionListener4 implements View.OnClickListener {
    private final MySharedLanguageActivity activity;

    public SnackbarActionListener4(MySharedLanguageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.loadLanguages();
    }
}
