/*
 * Makes the terms screen's accept button follow the agreement check box. Each change enables the
 * button when the box is checked and disables it when the box is cleared.
 */
package a.a.a;

import android.widget.CompoundButton;

import com.lanvalio.sketch.competition.CompetitionTermsActivity;

public class TermsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final CompetitionTermsActivity activity;

    public TermsCheckedChangeListener(CompetitionTermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity._btn_accept.setEnabled(isChecked);
    }
}
