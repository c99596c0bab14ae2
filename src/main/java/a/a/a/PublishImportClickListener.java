/*
 * Handles a tap on a row's import area: the row at the holder's current adapter position is read
 * from the activity's publishList and handed to a new PublishImportTask, which starts at once.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.publish.ManagePublishActivity;

import java.util.HashMap;

/** A row's second area: imports the published app's project as a new local project. */
public class PublishImportClickListener implements View.OnClickListener {
    private final ManagePublishActivity.PublishAdapter.PublishViewHolder holder;
    private final ManagePublishActivity.PublishAdapter adapter;

    public PublishImportClickListener(ManagePublishActivity.PublishAdapter.PublishViewHolder holder, ManagePublishActivity.PublishAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // A NO_POSITION (-1) holder is skipped, so a stale tap never indexes publishList.
        if (position < 0) {
            return;
        }
        ManagePublishActivity activity = (ManagePublishActivity) v.getContext();
        HashMap<String, Object> item = (HashMap<String, Object>) activity.publishList.get(position);
        // A new task is built for every tap and bound to the activity as its outer instance.
        activity.new PublishImportTask(activity, item).execute();
    }
}
