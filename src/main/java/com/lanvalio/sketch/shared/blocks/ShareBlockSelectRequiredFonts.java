/*
 * A wizard step view that lists a resource collection as checkable rows and writes the ticked ones
 * into a ShareCollectionBean. The wizard calls setData to load the collection and restore earlier
 * choices, the user ticks rows through onClick, and saveData stores the ticked resources. isValid
 * accepts any choice, including none. getCollection, getEmptyMessage, getSelected and setSelected
 * are what tie the step to fonts.
 */
package com.lanvalio.sketch.shared.blocks;

import app.common.util.BlockInformView;
import app.common.util.DialogViewInflater;
import app.common.util.FontManager;
import app.common.util.ImageManager;
import app.common.util.LayoutSizeHelper;
import app.common.util.StringResolver;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.ShareCollectionBean;

import java.util.ArrayList;

/**
 * Wizard step that picks the fonts of the local collection that go with the share (every wizard
 * with a fonts step). ShareBlockSelectRequiredSounds is the same step for sounds.
 */
public class ShareBlockSelectRequiredFonts extends LinearLayout implements BlockInformView, View.OnClickListener {
    public ArrayList<ProjectResourceBean> resources = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyText;

    public ShareBlockSelectRequiredFonts(Context context) {
        super(context);
        // Reuses the image step's layout, so the list is found under recycler_image.
        DialogViewInflater.inflate(context, this, R.layout.share_view_select_resource_images);
        LayoutSizeHelper.apply(this, 600, 200, null);
        recyclerView = findViewById(R.id.recycler_image);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ResourceAdapter());
        emptyText = findViewById(R.id.tv_empty_view);
        emptyText.setText(StringResolver.getInstance().getString(context, getEmptyMessage()));
    }

    public ImageManager getCollection() {
        return FontManager.getInstance();
    }

    public int getEmptyMessage() {
        return R.string.share_select_fonts_empty_message;
    }

    public ArrayList<ProjectResourceBean> getSelected(ShareCollectionBean bean) {
        return bean.selectedFonts;
    }

    public void setSelected(ShareCollectionBean bean, ArrayList<ProjectResourceBean> selected) {
        bean.selectedFonts = selected;
    }

    /**
     * Lists the collection and ticks the resources chosen before.
     */
    public void setData(ShareCollectionBean bean) {
        // resources is replaced with the collection's item list before any ticking, so earlier
        // choices are restored by name onto these objects.
        resources = getCollection().getItems();
        for (ProjectResourceBean chosen : getSelected(bean)) {
            setCollectionSelected(chosen.resName);
        }
        // With no resources, the list is hidden and the empty message is shown instead.
        if (resources.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // Needed because resources was replaced; the adapter reads the field on every call.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setCollectionSelected(String name) {
        // Every resource whose name matches is ticked, so duplicates of a name are all ticked;
        // names not in the collection are ignored.
        for (ProjectResourceBean resource : resources) {
            if (resource.resName.equals(name)) {
                resource.isSelected = true;
            }
        }
    }

    @Override
    public void saveData(ShareCollectionBean bean) {
        // A new list in display order replaces the bean's selection, so unticking a row drops it
        // on the next save.
        ArrayList<ProjectResourceBean> selected = new ArrayList<>();
        for (ProjectResourceBean resource : resources) {
            if (resource.isSelected) {
                selected.add(resource);
            }
        }
        setSelected(bean, selected);
    }

    @Override
    public boolean isValid() {
        // Accepts an empty choice, so this step never rejects the user's selection.
        return true;
    }

    /**
     * Empty because this step starts no activity for a result.
     */
    @Override
    public void setRequestResult(Intent data) {
    }

    /**
     * A tap on a row ticks or unticks its resource.
     */
    @Override
    public void onClick(View view) {
        // The listener is set on each row in onCreateViewHolder, so view is a row; NO_POSITION,
        // for a row that is no longer bound, is ignored.
        int position = recyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            resources.get(position).isSelected = !resources.get(position).isSelected;
            // Rebinding the row updates its checkbox from the new flag.
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ResourceViewHolder> {

        @Override
        public int getItemCount() {
            return resources.size();
        }

        @Override
        public ResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_select_resource_item, parent, false);
            // Row taps go to the step's onClick, which maps the row back to its position.
            view.setOnClickListener(ShareBlockSelectRequiredFonts.this);
            return new ResourceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ResourceViewHolder holder, int position) {
            holder.nameText.setText(resources.get(position).resName);
            holder.checkBox.setChecked(resources.get(position).isSelected);
        }

        public class ResourceViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public TextView nameText;

            public ResourceViewHolder(View view) {
                super(view);
                checkBox = view.findViewById(R.id.cb_select);
                nameText = view.findViewById(R.id.tv_title);
            }
        }
    }
}
