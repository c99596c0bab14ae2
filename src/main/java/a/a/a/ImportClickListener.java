package a.a.a;

import android.view.View;

import com.lanvalio.sketch.tools.ImportProjectActivity;

/**
 * The import button: downloads the shared project into a new local project.
 */
public class ImportClickListener implements View.OnClickListener {
    private final ImportProjectActivity activity;

    public ImportClickListener(ImportProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.runDownloadTask();
    }
}
