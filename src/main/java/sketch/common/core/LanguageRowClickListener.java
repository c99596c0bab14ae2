/*
 * Opens the detail screen for a tapped row. It reads the holder's data map only when the tap
 * happens, so it opens whatever language that holder holds at that moment.
 */
package sketch.common.core;

import android.view.View;

import com.lanvalio.sketch.language.MySharedLanguageActivity;

/**
 * A row of my shared languages tapped: opens that language's detail.
 */
public class LanguageRowClickListener implements View.OnClickListener {
    private final MySharedLanguageActivity.ViewHolder holder;
    private final MySharedLanguageActivity activity;

    public LanguageRowClickListener(MySharedLanguageActivity.ViewHolder holder, MySharedLanguageActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openLanguageDetail(holder.data);
    }
}
