/*
 * Passes a tap on the competition submit screen's apply button straight to the activity's
 * submitCompetition. It keeps nothing but the activity reference.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.competition.CompetitionSubmitActivity;

/**
 * The apply button of the competition submit screen.
 */
public class SubmitClickListener implements View.OnClickListener {
    private final CompetitionSubmitActivity activity;

    public SubmitClickListener(CompetitionSubmitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.submitCompetition();
    }
}
