/*
 * Shows a read-only preview of a view about to be shared, filled from a ShareCollectionBean passed
 * to setData. setData copies text from the bean's collectionData map, appends the bean's
 * screenshots and tags to the backing lists, then builds an ImagePagerAdapter and refreshes the
 * ReviewTagAdapter attached in initView. The pager shows screenshots already on the server first,
 * loaded by URL through Glide, then new in-memory bitmaps, with at most three pages. sharedId is
 * shared between setData and the pager URLs, and the pager adapter is only created inside setData,
 * so pages are never built before sharedId is settled.
 */
package com.lanvalio.sketch.shared.views;

import a.a.a.ServerApi;
import app.common.util.BlockInformView;
import app.common.util.DateFormatter;
import app.common.util.DialogViewInflater;
import app.common.util.LayoutSizeHelper;
import app.common.util.MapValueReader;
import app.common.util.StringResolver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.lib.ui.MiddleLineHeader;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Upload preview built from a ShareCollectionBean. It only displays data: saveData and
 * setRequestResult do nothing, and isValid always passes.
 */
public class ShareViewReviewInform extends LinearLayout implements BlockInformView {
  /**
   * Stays -1 unless setData finds a shared_id other than -1, and it is placed twice into every
   * uploaded-screenshot URL.
   */
  public int sharedId = -1;

  public TextView viewNameText;
  public TextView userAliasText;
  public TextView likeCountText;
  public TextView downloadCountText;
  public TextView forkCountText;
  public TextView shortDescText;
  public TextView longDescText;
  public TextView createdText;
  public TextView updatedText;
  public TextView userAliasInfoText;

  public MiddleLineHeader header;
  public Button saveButton;
  public Button cancelButton;

  public ViewPager viewPager;
  public Context context;
  public ImagePagerAdapter pagerAdapter;
  public TabLayout tabLayout;

  /**
   * existScreens holds names appended to the server URL and screenBitmaps holds new images, and
   * the pager shows every existScreens entry before any screenBitmaps entry.
   */
  public ArrayList<String> existScreens;
  public ArrayList<Bitmap> screenBitmaps;

  public ImageView screenPreview;
  public ImageView selectedMark;

  public ImageView badgeImage1;
  public ImageView badgeImage2;
  public ImageView badgeImage3;
  public ImageView badgeImage4;

  public RecyclerView tagRecyclerView;
  /**
   * Backs ReviewTagAdapter, which reads this list on every bind, so additions only appear after
   * notifyDataSetChanged.
   */
  public ArrayList<String> addedTags;
  public FlexboxLayoutManager layoutManager;

  /**
   * The lists are created before initView because initView attaches the tag adapter, whose
   * getItemCount reads addedTags.
   */
  public ShareViewReviewInform(Context context) {
    super(context);
    existScreens = new ArrayList<>();
    screenBitmaps = new ArrayList<>();
    addedTags = new ArrayList<>();
    initView(context);
  }

  public final void initView(Context context) {
    this.context = context;

    // The layout must be inflated into this view first, because every findViewById below looks
    // inside it.
    DialogViewInflater.inflate(context, this, R.layout.share_view_review_inform);
    LayoutSizeHelper.apply(this, 600, 200, null);

    header = findViewById(R.id.header);
    header.titleText.setText(StringResolver.getInstance().getString(getContext(), R.string.design_share_upload_dialog_preview_title));

    viewNameText = findViewById(R.id.tv_view_name);
    userAliasText = findViewById(R.id.tv_user_alias);

    likeCountText = findViewById(R.id.tv_like_count);
    downloadCountText = findViewById(R.id.tv_download_count);
    forkCountText = findViewById(R.id.tv_fork_count);

    shortDescText = findViewById(R.id.tv_short_desc);
    longDescText = findViewById(R.id.tv_long_desc);

    createdText = findViewById(R.id.tv_date_created);
    updatedText = findViewById(R.id.tv_date_updated);
    userAliasInfoText = findViewById(R.id.tv_user_alias_info);

    saveButton = findViewById(R.id.btn_save);
    saveButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_upload));

    cancelButton = findViewById(R.id.btn_cancel);
    cancelButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_close));

    viewPager = findViewById(R.id.view_pager);
    tabLayout = findViewById(R.id.tab_layout);

    TextView textView = (TextView) findViewById(R.id.title_view_name);
    textView.setText(StringResolver.getInstance().getString(context, R.string.design_share_upload_label_title));

    textView = (TextView) findViewById(R.id.title_desc);
    textView.setText(StringResolver.getInstance().getString(context, R.string.design_share_upload_label_short_desc));

    textView = (TextView) findViewById(R.id.title_created_date);
    textView.setText(StringResolver.getInstance().getString(context, R.string.design_share_upload_label_create_date));

    textView = (TextView) findViewById(R.id.title_updated_date);
    textView.setText(StringResolver.getInstance().getString(context, R.string.design_share_upload_label_update_date));

    textView = (TextView) findViewById(R.id.title_tag_info);
    textView.setText(StringResolver.getInstance().getString(getContext(), R.string.design_share_upload_label_tag_count));

    textView = (TextView) findViewById(R.id.tv_screenshot_title);
    textView.setText(StringResolver.getInstance().getString(getContext(), R.string.design_share_upload_label_screenshot));

    screenPreview = findViewById(R.id.iv_preview);
    selectedMark = findViewById(R.id.iv_has_mark);

    badgeImage1 = (ImageView) findViewById(R.id.iv_badge1);
    badgeImage2 = (ImageView) findViewById(R.id.iv_badge2);
    badgeImage3 = (ImageView) findViewById(R.id.iv_badge3);
    badgeImage4 = (ImageView) findViewById(R.id.iv_badge4);

    // All four badges start hidden, and nothing in this class makes them visible again.
    badgeImage1.setVisibility(View.GONE);
    badgeImage3.setVisibility(View.GONE);
    badgeImage2.setVisibility(View.GONE);
    badgeImage4.setVisibility(View.GONE);

    // Tags flow left to right in a row and wrap onto new lines when the row is full.
    layoutManager = new FlexboxLayoutManager(getContext());
    layoutManager.setFlexDirection(FlexDirection.ROW);
    layoutManager.setJustifyContent(JustifyContent.FLEX_START);
    layoutManager.setFlexWrap(FlexWrap.WRAP);
    layoutManager.setAlignItems(AlignItems.STRETCH);

    tagRecyclerView = findViewById(R.id.recycler_tags);
    tagRecyclerView.setLayoutManager(layoutManager);

    // Attached while addedTags is still empty; setData fills the list and calls
    // notifyDataSetChanged on this adapter.
    ReviewTagAdapter tagAdapter = new ReviewTagAdapter();
    tagRecyclerView.setAdapter(tagAdapter);
  }

  /**
   * Each page is a view inflated from R.layout.image_view; positions below existScreens.size() map
   * to uploaded screenshots, later positions to screenBitmaps.
   */
  public class ImagePagerAdapter extends PagerAdapter {

    public ImagePagerAdapter() {}

    public int getCount() {
      int total = existScreens.size() + screenBitmaps.size();

      // With 2 uploaded and 2 new screenshots the total is 4, so 3 is returned and the second new
      // bitmap gets no page.
      if (total >= 3) {
        return 3;
      }
      return existScreens.size() + screenBitmaps.size();
    }

    public Object instantiateItem(ViewGroup container, int position) {
      View view = DialogViewInflater.inflate(context, R.layout.image_view);
      ImageView imageView = view.findViewById(R.id.iv_screenshot);

      // Example: sharedId 1234 and name a.png give baseUrl + shared_view/4/1234/a.png; with two
      // uploaded screenshots, position 2 falls to the else branch and shows screenBitmaps index 0.
      if (position < existScreens.size()) {
        // Uploaded screenshots are grouped by the last digit of the shared id
        String existUrl =
                ServerApi.baseUrl() + "shared_view/"
                        + (sharedId % 10)
                        + "/"
                        + sharedId
                        + "/"
                        + existScreens.get(position);

        DrawableRequestBuilder<String> builder =
                Glide.with(context)
                        .load(existUrl);

        // The signature is part of Glide's cache key, so a changed signature makes Glide fetch the
        // image again rather than reuse a cached copy; share_no_image is shown if loading fails.
        builder.signature(SharedCollectionDetailActivity.getImageSignature())
                .error(R.drawable.share_no_image)
                .into(imageView);

      } else {
        Bitmap bitmap = screenBitmaps.get( (position - existScreens.size()) );
        imageView.setImageBitmap(bitmap);
      }

      // The page view is added to the container here and returned as its own key, so
      // isViewFromObject matches by identity and destroyItem removes that same view.
      container.addView(view);
      return view;
    }

    public void destroyItem(ViewGroup collection, int position, Object view) {
      collection.removeView((View) view);
    }

    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  public class ReviewTagAdapter extends RecyclerView.Adapter<ReviewTagAdapter.TagViewHolder> {
    public int selectedIndex;

    public ReviewTagAdapter() {
      this.selectedIndex = -1;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.share_tag_item, parent, false);

      return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
      // Example: a stored tag game is shown as #game.
      String tagName = "#" + addedTags.get(position);

      LinearLayout container = holder.container;
      applyTagColor(container, position);

      TextView titleText = holder.titleText;
      titleText.setText(tagName);
    }

    @Override
    public int getItemCount() {
      return addedTags.size();
    }

    public void applyTagColor(View view, int position) {
      // mutate() gives this item's background its own drawable state, so recoloring one tag does
      // not recolor other tags that share the same background; the cast requires that background
      // to be a GradientDrawable.
      GradientDrawable border = (GradientDrawable) view.getBackground().mutate();

      // Colors repeat every six tags: position 8 gives 8 % 6 = 2 and uses tag_2 for both the fill
      // and the 1-pixel stroke.
      switch (position % 6) {
        case 2:
          border.setColor(getResources().getColor(R.color.tag_2));
          border.setStroke(1, getResources().getColor(R.color.tag_2));
          break;
        case 3:
          border.setColor(getResources().getColor(R.color.tag_3));
          border.setStroke(1, getResources().getColor(R.color.tag_3));
          break;
        case 4:
          border.setColor(getResources().getColor(R.color.tag_4));
          border.setStroke(1, getResources().getColor(R.color.tag_4));
          break;
        case 5:
          border.setColor(getResources().getColor(R.color.tag_5));
          border.setStroke(1, getResources().getColor(R.color.tag_5));
          break;
        case 1:
          border.setColor(getResources().getColor(R.color.tag_1));
          border.setStroke(1, getResources().getColor(R.color.tag_1));
          break;
        case 0:
          border.setColor(getResources().getColor(R.color.tag_0));
          border.setStroke(1, getResources().getColor(R.color.tag_0));
          break;
      }
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
      public LinearLayout container;
      public TextView titleText;
      public ImageView iconImage;

      public TagViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.tag_container);
        titleText = itemView.findViewById(R.id.tv_title);
        iconImage = itemView.findViewById(R.id.iv_tagged);
      }
    }
  }

  @Override
  public void saveData(ShareCollectionBean bean) {
    // do nothing
  }

  public void setCollectionSelected(String name) {
    // do nothing
  }

  @Override
  public boolean isValid() {
    return true;
  }

  public void updatePreviewImage(ShareCollectionBean bean) {
    // Saturation 0 makes the filter convert colors to grey.
    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(0);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

    // One selected image is enough to leave the preview untouched; an empty selectedImages list
    // falls through to the placeholder.
    for (ProjectResourceBean rb : bean.selectedImages) {
      if (rb.isSelected) {
        return;
      }
    }

    // No image selected: show the empty preview and grey out the mark
    screenPreview.setImageResource(R.drawable.empty_draw_image);
    selectedMark.setColorFilter(filter);
  }

  public void setData(ShareCollectionBean bean) {
    String createdTime = new DateFormatter().formatNow(
            "yyyy-MM-dd HH:mm:ss");

    // A missing key or a value of -1 leaves sharedId unchanged, so the pager URLs use the earlier
    // or default id.
    if (bean.collectionData.containsKey("shared_id")
            && MapValueReader.getInt(bean.collectionData, "shared_id") != -1) {
      sharedId = MapValueReader.getInt(bean.collectionData, "shared_id");
    }

    viewNameText.setText(MapValueReader.getString(bean.collectionData, "view_name"));
    userAliasText.setText(MapValueReader.getString(bean.collectionData, "user_alias"));
    // Like, download and fork counters always start at 0 in this preview.
    likeCountText.setText("0");
    downloadCountText.setText("0");
    forkCountText.setText("0");
    shortDescText.setText(MapValueReader.getString(bean.collectionData, "short_desc"));
    longDescText.setText(MapValueReader.getString(bean.collectionData, "long_desc"));

    createdText.setText(createdTime);
    updatedText.setText(createdTime);
    userAliasInfoText.setText(StringResolver.getInstance().getFormattedString(getContext(), R.string.design_share_upload_label_by_user, MapValueReader.getString(bean.collectionData, "user_alias")));

    // The lists must be filled before the adapter below is created, because getCount, which sets
    // the offscreen limit, reads their sizes.
    existScreens.addAll(bean.arrExistScreens);
    screenBitmaps.addAll(bean.arrScreens);
    addedTags.addAll(bean.arrAddedTags);

    pagerAdapter = new ImagePagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    // Keeping every page (at most three) in memory means swiping does not re-inflate pages or
    // reload their images.
    viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
    // One tab is created for each page the adapter reports.
    tabLayout.setupWithViewPager(viewPager);

    tagRecyclerView.getAdapter().notifyDataSetChanged();

    // Runs last and reads only bean.selectedImages, deciding whether the placeholder preview and
    // greyed mark are shown.
    updatePreviewImage(bean);
  }

  @Override
  public void setRequestResult(Intent data) {
    // do nothing
  }
}
