package a.a.a;

import android.view.View;

import com.lanvalio.sketch.competition.CompetitionSubmitActivity;

/**
 * The toolbar's back arrow of the competition submit screen.
 */
public class NavigationClickListener2 implements View.OnClickListener {
    private final CompetitionSubmitActivity activity;

    public NavigationClickListener2(CompetitionSubmitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
