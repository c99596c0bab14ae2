/*
 * Click on a project row of the publish wizard's selection step: stores the row position as the
 * adapter's selectedPosition and has the hosting PublishActivity load the project whose sc_id sits
 * at that position in the step's projects list.
 */
package sketch.shared.util;

import android.view.View;

import app.common.util.MapValueReader;
import app.common.util.ParentFinder;

import com.lanvalio.sketch.publish.PublishActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishSelectProject;

/** A project row picked on step 0: marks it and loads it into the wizard. */
public class ProjectItemClickListener implements View.OnClickListener {
    private final PublishSelectProject.ProjectAdapter.ProjectViewHolder holder;
    private final PublishSelectProject.ProjectAdapter adapter;

    public ProjectItemClickListener(PublishSelectProject.ProjectAdapter.ProjectViewHolder holder, PublishSelectProject.ProjectAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // Negative means the holder has no item, so nothing is selected or loaded.
        if (position < 0) {
            return;
        }
        adapter.selectedPosition = position;
        // The position indexes view.projects, so the adapter's rows must follow that list's order.
        PublishSelectProject view = ParentFinder.find(holder.itemView, PublishSelectProject.class);
        ((PublishActivity) view.hostContext).loadProject(MapValueReader.getString(view.projects.get(position), "sc_id"));
    }
}
