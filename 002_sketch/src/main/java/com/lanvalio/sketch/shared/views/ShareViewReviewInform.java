package com.lanvalio.sketch.shared.views;

import sketch.common.util.CollectionDataUtil;
import sketch.common.util.DateFormatter;
import sketch.common.util.LocaleManager;
import sketch.common.util.ShareCollectionView;
import sketch.common.util.SketchPagerAdapter;
import sketch.common.util.ViewInflater;
import sketch.common.util.ViewSizer;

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
import androidx.viewpager.widget.ViewPager;

import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.lib.ui.MiddleLineHeader;
import com.lanvalio.sketch.shared.ShareCollectionActivity;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Review step of the share flow: shows the collection summary, its screenshots and its tags.
 * applyCollection, setCollectionSelected and setRequestResult do nothing, and isValid always
 * returns true, so this step never blocks the flow or changes the bean.
 */
public class ShareViewReviewInform extends LinearLayout implements ShareCollectionView {
  public TextView userAliasText;
  
  public TextView viewNameText;
  
  public TextView downloadCountText;
  
  public TextView likeCountText;
  
  public TextView viewCountText;
  
  public TextView shortDescText;
  
  public TextView longDescText;
  
  public TextView createdDateText;
  
  public TextView updatedDateText;
  
  public TextView authorText;
  
  public ImageView previewImage;
  
  public ImageView unavailableImage;
  
  public ImageView hiddenIconTop;
  
  public ImageView hiddenIconBottom;
  
  public ImageView hiddenIconLeft;
  
  public ImageView hiddenIconRight;
  
  public MiddleLineHeader header;
  
  public ViewPager screenPager;
  
  public ScreenPagerAdapter screenAdapter;
  
  public TabLayout pagerTabs;
  
  public RecyclerView tagList;
  
  public FlexboxLayoutManager tagLayoutManager;
  
  public ArrayList<String> existScreenNames = new ArrayList<>();
  
  public ArrayList<Bitmap> screenBitmaps = new ArrayList<>();
  
  public ArrayList<String> tagNames = new ArrayList<>();
  
  public Context context;
  
  public int sharedId = -1;
  
  public Button primaryButton;
  
  public Button secondaryButton;
  
  public ShareViewReviewInform(Context paramContext) {
    super(paramContext);
    initView(paramContext);
  }
  
  /**
   * Resolves every child view once and sets the header, button and static label texts from
   * localized strings. The four hidden icons always start as GONE (8).
   */
  public final void initView(Context paramContext) {
    ViewInflater.inflateInto(paramContext, this, 2131427694);
    this.context = paramContext;
    ViewSizer.resize(this, 600, 200, null);
    this.header = (MiddleLineHeader)findViewById(2131231078);
    this.header.titleText.setText(LocaleManager.getInstance().getTranslatedString(getContext(), 2131626246));
    this.viewNameText = (TextView)findViewById(2131232055);
    this.userAliasText = (TextView)findViewById(2131232265);
    this.downloadCountText = (TextView)findViewById(2131232031);
    this.likeCountText = (TextView)findViewById(2131231919);
    this.viewCountText = (TextView)findViewById(2131231959);
    this.shortDescText = (TextView)findViewById(2131232163);
    this.longDescText = (TextView)findViewById(2131232037);
    this.createdDateText = (TextView)findViewById(2131232263);
    this.updatedDateText = (TextView)findViewById(2131232114);
    this.authorText = (TextView)findViewById(2131232046);
    TextView textView = (TextView)findViewById(2131232165);
    textView.setText(LocaleManager.getInstance().getTranslatedString(paramContext, 2131626204));
    textView = (TextView)findViewById(2131232039);
    textView.setText(LocaleManager.getInstance().getTranslatedString(paramContext, 2131626202));
    textView = (TextView)findViewById(2131232115);
    textView.setText(LocaleManager.getInstance().getTranslatedString(paramContext, 2131626294));
    textView = (TextView)findViewById(2131232264);
    textView.setText(LocaleManager.getInstance().getTranslatedString(paramContext, 2131626293));
    textView = (TextView)findViewById(2131232129);
    textView.setText(LocaleManager.getInstance().getTranslatedString(getContext(), 2131626258));
    textView = (TextView)findViewById(2131230846);
    textView.setText(LocaleManager.getInstance().getTranslatedString(getContext(), 2131626244));
    this.primaryButton = (Button)findViewById(2131230820);
    this.primaryButton.setText(LocaleManager.getInstance().getTranslatedString(getContext(), 2131624990));
    this.secondaryButton = (Button)findViewById(2131230842);
    this.secondaryButton.setText(LocaleManager.getInstance().getTranslatedString(getContext(), 2131625015));
    this.screenPager = (ViewPager)findViewById(2131231585);
    this.pagerTabs = (TabLayout)findViewById(2131231779);
    this.previewImage = (ImageView)findViewById(2131231116);
    this.unavailableImage = (ImageView)findViewById(2131231152);
    this.hiddenIconTop = (ImageView)findViewById(2131231115);
    this.hiddenIconBottom = (ImageView)findViewById(2131231146);
    this.hiddenIconLeft = (ImageView)findViewById(2131231117);
    this.hiddenIconRight = (ImageView)findViewById(2131231185);
    this.hiddenIconTop.setVisibility(8);
    this.hiddenIconLeft.setVisibility(8);
    this.hiddenIconBottom.setVisibility(8);
    this.hiddenIconRight.setVisibility(8);
    // Tags run in a row (direction 0) and wrap onto further lines (wrap 1), so any number of tags
    // fits the available width.
    this.tagLayoutManager = new FlexboxLayoutManager(getContext());
    this.tagLayoutManager.setFlexDirection(0);
    this.tagLayoutManager.setJustifyContent(0);
    this.tagLayoutManager.setFlexWrap(1);
    this.tagLayoutManager.setAlignItems(4);
    this.tagList = (RecyclerView)findViewById(2131231466);
    this.tagList.setLayoutManager(this.tagLayoutManager);
    this.tagList.setAdapter(new TagAdapter());
  }
  
  @Override
  public void applyCollection(ShareCollectionBean paramShareCollectionBean) {}
  
  /**
   * Both dates show the moment setData runs, formatted as yyyy-MM-dd HH:mm:ss. All three counters
   * show "0" whatever the bean holds.
   */
  public void setData(ShareCollectionBean paramShareCollectionBean) {
    String str = (new DateFormatter()).format("yyyy-MM-dd HH:mm:ss");
    // sharedId stays -1 unless the bean carries a shared_id other than -1. instantiateItem builds
    // the remote screenshot paths from it.
    if (paramShareCollectionBean.collectionData.containsKey("shared_id") && CollectionDataUtil.getInt(paramShareCollectionBean.collectionData, "shared_id") != -1)
      this.sharedId = CollectionDataUtil.getInt(paramShareCollectionBean.collectionData, "shared_id"); 
    this.viewNameText.setText(CollectionDataUtil.getString(paramShareCollectionBean.collectionData, "view_name"));
    this.userAliasText.setText(CollectionDataUtil.getString(paramShareCollectionBean.collectionData, "user_alias"));
    this.downloadCountText.setText("0");
    this.likeCountText.setText("0");
    this.viewCountText.setText("0");
    this.shortDescText.setText(CollectionDataUtil.getString(paramShareCollectionBean.collectionData, "short_desc"));
    this.longDescText.setText(CollectionDataUtil.getString(paramShareCollectionBean.collectionData, "long_desc"));
    this.createdDateText.setText(str);
    this.updatedDateText.setText(str);
    this.authorText.setText(LocaleManager.getInstance().getFormattedString(getContext(), 2131626354, new Object[] { CollectionDataUtil.getString(paramShareCollectionBean.collectionData, "user_alias")
        }));
    // These lists are appended to, not replaced, so calling setData twice on the same view repeats
    // the screens and tags.
    this.existScreenNames.addAll(paramShareCollectionBean.arrExistScreens);
    this.screenBitmaps.addAll(paramShareCollectionBean.arrScreens);
    this.tagNames.addAll(paramShareCollectionBean.arrAddedTags);
    this.screenAdapter = new ScreenPagerAdapter();
    this.screenPager.setAdapter(this.screenAdapter);
    // Every page is kept alive, so screenshots are not reloaded while swiping. getCount caps this
    // at three pages.
    this.screenPager.setOffscreenPageLimit(this.screenAdapter.getCount());
    this.pagerTabs.setupWithViewPager(this.screenPager);
    // The tag adapter was attached in initView while tagNames was still empty, so it has to be
    // told that the data changed.
    this.tagList.getAdapter().notifyDataSetChanged();
    updatePreviewImage(paramShareCollectionBean);
  }
  
  // Falls back to the placeholder and greys out the image when no image is selected
  public void updatePreviewImage(ShareCollectionBean paramShareCollectionBean) {
    // A saturation of 0 makes this a grayscale filter.
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(0.0F);
    ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
    // Any selected image ends the method and leaves both images untouched. An empty selectedImages
    // list falls through to the placeholder.
    for (ProjectResourceBean imageBean : paramShareCollectionBean.selectedImages) {
      if (imageBean.isSelected)
        return; 
    } 
    this.previewImage.setImageResource(2131165943);
    this.unavailableImage.setColorFilter(colorMatrixColorFilter);
  }
  
  @Override
  public boolean isValid() {
    return true;
  }
  
  public void setCollectionSelected(String paramString) {}
  
  @Override
  public void setRequestResult(Intent paramIntent) {}
  
  public class ScreenPagerAdapter extends SketchPagerAdapter {
    // Shows at most three screens
    public int getCount() {
      // With 2 existing names and 3 bitmaps the sum is 5, so the pager shows 3 pages. With 1 name
      // and 1 bitmap it shows 2.
      return (ShareViewReviewInform.this.existScreenNames.size() + ShareViewReviewInform.this.screenBitmaps.size() < 3) ? (ShareViewReviewInform.this.existScreenNames.size() + ShareViewReviewInform.this.screenBitmaps.size()) : 3;
    }
    
    /**
     * Positions below existScreenNames.size() load a remote screenshot. Later positions index
     * screenBitmaps, shifted by that size. With 1 name and 2 bitmaps, page 0 is the URL and pages
     * 1 and 2 are bitmaps 0 and 1.
     */
    public Object instantiateItem(ViewGroup param1ViewGroup, int param1Int) {
      View view = ViewInflater.inflate(ShareViewReviewInform.this.context, 2131427444);
      ImageView imageView = (ImageView)view.findViewById(2131231685);
      if (param1Int < ShareViewReviewInform.this.existScreenNames.size()) {
        // The middle path segment is sharedId % 10, so sharedId 1234 gives .../4/1234/<name>.
        // Glide loads the image with the activity's shared signature and shows the error drawable
        // if the load fails.
        String str = "http://shared.example/shared_view/" + (ShareViewReviewInform.this.sharedId % 10) + "/" + ShareViewReviewInform.this.sharedId + "/" + ShareViewReviewInform.this.existScreenNames.get(param1Int);
        ((DrawableRequestBuilder)Glide.with(ShareViewReviewInform.this.context).load(str)).signature(ShareCollectionActivity.getGlideSignature()).error(2131165858).into(imageView);
      } else {
        imageView.setImageBitmap(ShareViewReviewInform.this.screenBitmaps.get(param1Int - ShareViewReviewInform.this.existScreenNames.size()));
      } 
      param1ViewGroup.addView(view);
      return view;
    }
    
    /**
     * instantiateItem returns the page view itself, so identity comparison is enough here.
     */
    public boolean isViewFromObject(View param1View, Object param1Object) {
      return (param1View == param1Object);
    }
    
    public void destroyItem(ViewGroup param1ViewGroup, int param1Int, Object param1Object) {
      param1ViewGroup.removeView((View)param1Object);
    }
  }
  
  public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
    public int selectedPosition = -1;
    
    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup param1ViewGroup, int param1Int) {
      return new TagViewHolder(LayoutInflater.from(param1ViewGroup.getContext()).inflate(2131427744, param1ViewGroup, false));
    }
    
    // Cycles the tag background through six colors
    public void applyTagColor(View param1View, int param1Int) {
      // The tag background must be a GradientDrawable, or this cast throws ClassCastException.
      GradientDrawable gradientDrawable = (GradientDrawable)param1View.getBackground();
      // Fill and 1px stroke always use the same color. Position 7 gives 7 % 6 = 1, the second
      // color. The default branch is reached only for negative positions.
      switch (param1Int % 6) {
        default:
          return;
        case 0:
          gradientDrawable.setColor(ShareViewReviewInform.this.getResources().getColor(2131034288));
          gradientDrawable.setStroke(1, ShareViewReviewInform.this.getResources().getColor(2131034288));
          return;
        case 1:
          gradientDrawable.setColor(ShareViewReviewInform.this.getResources().getColor(2131034300));
          gradientDrawable.setStroke(1, ShareViewReviewInform.this.getResources().getColor(2131034300));
          return;
        case 2:
          gradientDrawable.setColor(ShareViewReviewInform.this.getResources().getColor(2131034292));
          gradientDrawable.setStroke(1, ShareViewReviewInform.this.getResources().getColor(2131034292));
          return;
        case 3:
          gradientDrawable.setColor(ShareViewReviewInform.this.getResources().getColor(2131034166));
          gradientDrawable.setStroke(1, ShareViewReviewInform.this.getResources().getColor(2131034166));
          return;
        case 4:
          gradientDrawable.setColor(ShareViewReviewInform.this.getResources().getColor(2131034174));
          gradientDrawable.setStroke(1, ShareViewReviewInform.this.getResources().getColor(2131034174));
          return;
        case 5:
          break;
      } 
      gradientDrawable.setColor(ShareViewReviewInform.this.getResources().getColor(2131034293));
      gradientDrawable.setStroke(1, ShareViewReviewInform.this.getResources().getColor(2131034293));
    }
    
    @Override
    public void onBindViewHolder(TagViewHolder param1TagViewHolder, int param1Int) {
      // The '#' is added only for display, and tagNames keeps the names unprefixed.
      String str = "#" + ShareViewReviewInform.this.tagNames.get(param1Int);
      applyTagColor(param1TagViewHolder.tagContainer, param1Int);
      param1TagViewHolder.tagText.setText(str);
    }
    
    public int getItemCount() {
      return ShareViewReviewInform.this.tagNames.size();
    }
    
    public class TagViewHolder extends RecyclerView.ViewHolder {
      public LinearLayout tagContainer;
      
      public TextView tagText;
      
      public ImageView tagIcon;
      
      public TagViewHolder(View param2View) {
        super(param2View);
        this.tagContainer = (LinearLayout)param2View.findViewById(2131231409);
        this.tagText = (TextView)param2View.findViewById(2131232188);
        this.tagIcon = (ImageView)param2View.findViewById(2131231121);
      }
    }
  }
}
