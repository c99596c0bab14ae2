/*
 * Lets the user pick which project images go with a shared view, shown as a grid of thumbnails
 * with checkboxes. setData swaps in the image list from ImageManager and preselects images: those
 * already in the bean's selectedImages if there are any, otherwise the images used by the chosen
 * widget collection. Each ProjectResourceBean's isSelected flag holds the selection; the adapter
 * renders it and saveData collects it back into the bean. Thumbnail taps go to
 * ImageItemClickListener, which is given the holder and the adapter.
 */
package com.lanvalio.sketch.shared.views;

import a.a.a.AdConfig;
import app.common.util.BlockInformView;
import app.common.util.LayoutSizeHelper;
import app.common.util.ImageManager;
import app.common.util.DialogViewInflater;
import app.common.util.StringResolver;
import app.common.util.ImageItemTarget;
import app.common.util.ImageItemClickListener;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.SelectableBean;
import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.beans.WidgetCollectionBean;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class ShareViewSelectRequiredImages extends LinearLayout implements BlockInformView {
  public ArrayList<ProjectResourceBean> resources;

  public RecyclerView recyclerView;
  public TextView emptyText;

  public ShareViewSelectRequiredImages(Context context) {
    super(context);
    // Starts empty so the adapter attached in initView has a list to count before setData replaces
    // it.
    this.resources = new ArrayList<>();
    initView(context);
  }

  private int getSpanCount() {
    Resources res = getResources();
    // The column count is the screen width in dp divided by 100; for example, 1080 pixels at
    // density 3.0 is 360 dp, which gives 3 columns.
    int width = (int) ((float) res.getDisplayMetrics().widthPixels / res.getDisplayMetrics().density);
    return width / 100;
  }

  public final void initView(Context context) {
    DialogViewInflater.inflate(context, this, R.layout.share_view_select_resource_images);
    LayoutSizeHelper.apply(this, 600, 200, null);

    recyclerView = findViewById(R.id.recycler_image);
    recyclerView.setHasFixedSize(true);

    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getSpanCount());
    recyclerView.setLayoutManager(layoutManager);
    // The adapter reads the resources field on every call, so after setData assigns a new list,
    // notifyDataSetChanged is enough to show it.
    recyclerView.setAdapter(new ImageAdapter());

    emptyText = findViewById(R.id.tv_empty_view);
    emptyText.setText(StringResolver.getInstance().getString(getContext(), R.string.design_share_upload_select_require_image_empty_message));
  }

  public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    public int lastIndex = -1;

    public int getItemCount() {
      return resources.size();
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
      ProjectResourceBean resource = resources.get(position);
      // Builds the thumbnail path rootPath/image/data/resFullName using the platform's file
      // separator.
      String url = AdConfig.getRootPath()
              + File.separator
              + "image"
              + File.separator
              + "data"
              + File.separator
              + resource.resFullName;

      holder.checkBox.setVisibility(View.VISIBLE);

      if (resource.isNinePatch()) {
        holder.ninePatchBadge.setVisibility(View.VISIBLE);
      } else {
        holder.ninePatchBadge.setVisibility(View.GONE);
      }

      BitmapRequestBuilder<String, Bitmap> builder =
              Glide.with(getContext())
                      .load(url)
                      .asBitmap();

      // The image loads as a center-cropped bitmap into an ImageItemTarget wrapping the select
      // button, and pic_default_image is shown if loading fails.
      builder.centerCrop()
              .error(R.drawable.pic_default_image)
              .into(new ImageItemTarget(this, holder.selectButton));

      holder.nameText.setText(resources.get(position).resName);
      // The checkbox is set from isSelected on every bind, so a recycled row never keeps the state
      // of its previous item.
      holder.checkBox.setChecked(resources.get(position).isSelected);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_view_image_item, parent, false);
      return new ImageViewHolder(view);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
      public CheckBox checkBox;
      public TextView nameText;
      public ImageView selectButton;
      public ImageView ninePatchBadge;

      public ImageViewHolder(View view) {
        super(view);

        checkBox = view.findViewById(R.id.cb_select);
        nameText = view.findViewById(R.id.tv_title);
        selectButton = view.findViewById(R.id.iv_selected);
        ninePatchBadge = view.findViewById(R.id.iv_ninepatch);

        checkBox.setVisibility(View.VISIBLE);

        selectButton.setOnClickListener(new ImageItemClickListener(this, ImageAdapter.this));
      }
    }
  }

  @Override
  public void saveData(ShareCollectionBean bean) {
    // Keeps the selected images in their order in resources; an empty result is accepted, since
    // isValid never blocks this step.
    ArrayList<ProjectResourceBean> selectedList = new ArrayList<>();

    for (ProjectResourceBean rb : resources) {
      if (rb.isSelected) {
        selectedList.add(rb);
      }
    }

    bean.selectedImages = selectedList;
  }

  public void setCollectionSelected(String name) {
    // Marks only the first resource whose resName matches and never clears a flag; an unknown name
    // changes nothing.
    for (ProjectResourceBean rb : resources) {
      if (rb.resName.equals(name)) {
        rb.isSelected = true;
        break;
      }
    }
  }

  @Override
  public boolean isValid() {
    return true;
  }

  public void selectUsedImages(SelectableBean selectedView) {
    // Only WidgetCollectionBean selections are checked, and for each widget both the layout
    // background and the image name can be marked; null, NONE and default_image are skipped.
    if (selectedView instanceof WidgetCollectionBean) {
      for (ViewBean vb :
              ((WidgetCollectionBean) selectedView).widgets) {
        String backgroundResource = vb.layout.backgroundResource;
        String resName = vb.image.resName;

        if (backgroundResource != null
                && !backgroundResource.equals("NONE")
                && !backgroundResource.equals("default_image")) {
          setCollectionSelected(backgroundResource);
        }
        if (resName != null
                && !resName.equals("NONE")
                && !resName.equals("default_image")) {
          setCollectionSelected(resName);
        }
      }
    }
  }

  public void setData(ShareCollectionBean bean) {
    resources = ImageManager.getInstance().getItems();
    if (resources.size() > 0) {
      // An earlier selection stored in the bean takes priority; only when it is empty are the
      // collection's own images preselected.
      if (bean.selectedImages.size() > 0) {
        for (ProjectResourceBean rb : bean.selectedImages) {
          setCollectionSelected(rb.resName);
        }
      } else {
        selectUsedImages(bean.selectedView);
      }
      recyclerView.getAdapter().notifyDataSetChanged();
    } else {
      // With no project images, the grid is hidden and the empty message is shown in its place.
      recyclerView.setVisibility(View.GONE);
      emptyText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void setRequestResult(Intent data) {
    // do nothing
  }

  public static ArrayList getImages(ShareViewSelectRequiredImages step) {
    return step.resources;
  }
}
