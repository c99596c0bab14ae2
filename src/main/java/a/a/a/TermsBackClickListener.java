/*
 * Sends a tap on the terms screen's back control into the activity's onBackPressed, the same path
 * the system back key takes.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.competition.CompetitionTermsActivity;

public class TermsBackClickListener implements View.OnClickListener {
    private final CompetitionTermsActivity activity;

    public TermsBackClickListener(CompetitionTermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
