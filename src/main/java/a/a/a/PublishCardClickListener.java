/*
 * Opens the store page of the app behind a tapped card. The holder's current adapter position
 * picks the row from the activity's publishList, and that row's package_name is passed to
 * openStorePage.
 */
package a.a.a;

import android.view.View;

import app.common.util.MapValueReader;

import com.lanvalio.sketch.publish.ManagePublishActivity;

import java.util.HashMap;

/** A row's card: the app's page in the store. */
public class PublishCardClickListener implements View.OnClickListener {
    private final ManagePublishActivity.PublishAdapter.PublishViewHolder holder;
    private final ManagePublishActivity.PublishAdapter adapter;

    public PublishCardClickListener(ManagePublishActivity.PublishAdapter.PublishViewHolder holder, ManagePublishActivity.PublishAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // A holder that is being removed or is not yet laid out reports RecyclerView.NO_POSITION
        // (-1), so such a tap is ignored instead of being used as a list index.
        if (position < 0) {
            return;
        }
        ManagePublishActivity activity = (ManagePublishActivity) v.getContext();
        HashMap<String, Object> item = (HashMap<String, Object>) activity.publishList.get(position);
        activity.openStorePage(MapValueReader.getString(item, "package_name"));
    }
}
