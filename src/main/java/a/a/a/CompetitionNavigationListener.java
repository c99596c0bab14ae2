/*
 * Closes the competition submit screen when its toolbar's back arrow is tapped.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.competition.CompetitionSubmitActivity;

/**
 * The toolbar's back arrow of the competition submit screen.
 */
public class CompetitionNavigationListener implements View.OnClickListener {
    private final CompetitionSubmitActivity activity;

    public CompetitionNavigationListener(CompetitionSubmitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // No result is set, so the calling screen sees the default cancelled result.
        activity.finish();
    }
}
