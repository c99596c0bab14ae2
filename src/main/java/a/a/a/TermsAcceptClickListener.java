/*
 * Ends the competition terms screen when the user accepts, so the activity that opened it for a
 * result learns that the terms were accepted.
 */
package a.a.a;

import android.app.Activity;
import android.view.View;

import com.lanvalio.sketch.competition.CompetitionTermsActivity;

/**
 * Accepting the terms hands RESULT_OK back to the caller.
 */
public class TermsAcceptClickListener implements View.OnClickListener {
    private final CompetitionTermsActivity activity;

    public TermsAcceptClickListener(CompetitionTermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The result is set before finish. Without it the caller would get the default
        // RESULT_CANCELED.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
