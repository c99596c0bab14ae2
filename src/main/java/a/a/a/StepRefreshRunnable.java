package a.a.a;

import com.lanvalio.sketch.shared.ShareCollectionActivity;

/**
 * Posted after a wizard shows a new step: lays the step area out again for the new step view.
 */
public class StepRefreshRunnable implements Runnable {
    private final ShareCollectionActivity activity;

    public StepRefreshRunnable(ShareCollectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.contentLayout.requestLayout();
    }
}
