/*
 * Handles a tap on a row's edit area in the publish list. The holder's current adapter position is
 * stored as the activity's selectedPosition and passed to openPublish, which treats that row as an
 * update.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.publish.ManagePublishActivity;

import java.util.HashMap;

/** A row's edit area: publishes an update of the local project with that package. */
public class PublishEditClickListener implements View.OnClickListener {
    private final ManagePublishActivity.PublishAdapter.PublishViewHolder holder;
    private final ManagePublishActivity.PublishAdapter adapter;

    public PublishEditClickListener(ManagePublishActivity.PublishAdapter.PublishViewHolder holder, ManagePublishActivity.PublishAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // NO_POSITION (-1) means the holder is unbound; returning here keeps -1 from reaching
        // openPublish, where -1 means a new app.
        if (position < 0) {
            return;
        }
        ManagePublishActivity activity = (ManagePublishActivity) v.getContext();
        HashMap<String, Object> item = (HashMap<String, Object>) activity.publishList.get(position);
        activity.selectedPosition = position;
        activity.openPublish(position);
    }
}
