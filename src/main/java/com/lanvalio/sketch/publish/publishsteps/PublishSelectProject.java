/*
 * Lists the stored projects whose proj_type is 0 so one can be chosen, and can switch to a summary
 * of the choice. initView inflates the layout and fills projects through loadProjects before the
 * adapter is attached; the adapter then reads that list by position. Binding a row also repairs
 * missing version data in storage and shows a custom icon when the project has one.
 */
package com.lanvalio.sketch.publish.publishsteps;

import sketch.shared.util.ProjectItemClickListener;
import a.a.a.ProjectDataStore;
import app.common.util.DialogViewInflater;
import a.a.a.AdConfig;
import app.common.util.StringResolver;
import app.common.util.MapValueReader;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.ui.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PublishSelectProject extends LinearLayout {

    /**
     * Filled by loadProjects. The adapter indexes into it, so it must exist before the adapter is
     * attached.
     */
    public ArrayList<HashMap<String, Object>> projects;
    public Context hostContext;

    public LinearLayout selectProjectLayout;
    public LinearLayout projectInfoLayout;

    public TextView titleText;
    public TextView projectLabel;
    public TextView languageText;
    public TextView descriptionText;
    public TextView appTitleText;

    public RecyclerView projectList;

    public PublishSelectProject(Context context) {
        super(context);
        initView(context);
    }

    public final void loadProjects() {
        projects = new ArrayList<>();

        for (HashMap<String, Object> map : ProjectDataStore.getProjects()) {
            // A project without proj_type counts as 0 and is listed. PublishCompleteActivity sets
            // a published project to 1, which removes it from this list.
            if (MapValueReader.getInt(map, "proj_type", 0) == 0) {
                projects.add(map);
            }
        }
        // An empty list is left as it is, and the adapter then shows no rows.
        if (projects.size() > 0) {
            Collections.sort(projects, new ProjectComparator());
        }
    }

    public final void initView(Context context) {
        hostContext = context;
        DialogViewInflater.inflate(hostContext, this, R.layout.publish_select_project);

        // Runs before setAdapter below, so the adapter's first getItemCount already sees the
        // loaded list.
        loadProjects();

        titleText = findViewById(R.id.tv_empty_view);
        titleText.setText(StringResolver.getInstance().getString(context,
            R.string.publish_select_project_title));

        projectList = findViewById(R.id.rv_projects);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        projectList.setLayoutManager(layoutManager);
        projectList.setAdapter(new ProjectAdapter());

        selectProjectLayout = findViewById(R.id.layout_select_project);
        projectInfoLayout = findViewById(R.id.layout_project_info);

        projectLabel = findViewById(R.id.tv_project_label);
        projectLabel.setText(StringResolver.getInstance().getString(context,
            R.string.publish_select_project_label));

        languageText = findViewById(R.id.tv_summary);

        descriptionText = findViewById(R.id.tv_description);
        descriptionText.setText(StringResolver.getInstance().getString(context,
            R.string.publish_select_project_desc));

        appTitleText = findViewById(R.id.tv_app_title);
    }

    /**
     * Switches from the project picker to the project info and fills both texts.
     */
    public void showSummary(String language, String appTitle) {
        selectProjectLayout.setVisibility(View.GONE);
        projectInfoLayout.setVisibility(View.VISIBLE);
        languageText.setText(language);
        appTitleText.setText(appTitle);
    }

    /**
     * Toggles only the project picker. The project info keeps whatever visibility it has.
     */
    public void setVisibilityLayoutSelectProject(int visibility) {
        selectProjectLayout.setVisibility(visibility);
    }

    public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> {

        /**
         * -1 means no row is chosen. The adapter's own methods never change it.
         */
        public int selectedPosition = -1;

        public ProjectAdapter() {
        }

        @Override
        public void onBindViewHolder(ProjectViewHolder holder, int position) {
            HashMap<String, Object> map = projects.get(position);
            String scId = MapValueReader.getString(map, "sc_id");

            // The default icon is set first, so a recycled row never keeps the previous project's
            // custom icon.
            holder.iconImage.setImageResource(R.drawable.ic_default_project);

            // Binding writes to storage: a project with an empty version code gets "1" and "1.0"
            // and is saved at once.
            if (MapValueReader.getString(map, "sc_ver_code").isEmpty()) {
                map.put("sc_ver_code", "1");
                map.put("sc_ver_name", "1.0");
                ProjectDataStore.saveProject(scId, map);
            }

            // A missing or non-positive sketchware_ver is replaced with 61 and saved. Each fix
            // saves on its own, so a row missing both values is saved twice.
            if (MapValueReader.getInt(map, "sketchware_ver") <= 0) {
                map.put("sketchware_ver", 61);
                ProjectDataStore.saveProject(scId, map);
            }

            if (MapValueReader.getBoolean(map, "custom_icon")) {
                Uri imageUri;
                // On Android N and later the icon is read through a FileProvider content Uri whose
                // authority is the package name plus ".provider". Older versions use a plain file
                // Uri. Both point to icons folder, sc_id, icon.png.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(hostContext, hostContext.getPackageName() + ".provider",
                        new File(AdConfig.getIconsDir() + File.separator + scId, "icon.png"));
                } else {
                    imageUri = Uri.fromFile(new File(AdConfig.getIconsDir() + File.separator + scId, "icon.png"));
                }
                holder.iconImage.setImageURI(imageUri);
            }

            holder.appNameText.setText(MapValueReader.getString(map, "my_app_name"));
            holder.workspaceText.setText(MapValueReader.getString(map, "my_ws_name"));
            holder.packageText.setText(MapValueReader.getString(map, "my_sc_pkg_name"));

            // Every row gets the same tag, whatever its project.
            holder.itemView.setTag("custom");
        }

        @Override
        public int getItemCount() {
            return projects.size();
        }

        @Override
        public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publish_project, parent, false);
            return new ProjectViewHolder(v);
        }

        public class ProjectViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout container;
            public CircleImageView iconImage;

            public ImageView badgeImage;
            public TextView appNameText;
            public TextView workspaceText;
            public TextView packageText;

            public ProjectViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.layout_project_item);
                // The click listener receives both this holder and its adapter.
                container.setOnClickListener(new ProjectItemClickListener(this, ProjectAdapter.this));

                iconImage = view.findViewById(R.id.iv_icon);
                workspaceText = view.findViewById(R.id.tv_row_workspace);
                appNameText = view.findViewById(R.id.tv_row_app_name);
                packageText = view.findViewById(R.id.tv_row_package);
                badgeImage = view.findViewById(R.id.iv_badge);
            }
        }
    }

    public class ProjectComparator implements Comparator<HashMap<String, Object>> {

        public ProjectComparator() {
        }

        @Override
        public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2) {
            String scIdA = MapValueReader.getString(map1, "sc_id");
            String scIdB = MapValueReader.getString(map2, "sc_id");

            // Negating compareTo sorts by sc_id in descending string order, not numeric order:
            // 601, 602 and 1000 come out as 602, 601, 1000.
            return (scIdA.compareTo(scIdB)) * -1;
        }
    }
}
