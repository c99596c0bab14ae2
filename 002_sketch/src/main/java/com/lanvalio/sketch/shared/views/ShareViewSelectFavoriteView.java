package com.lanvalio.sketch.shared.views;

import sketch.common.util.LocaleManager;
import sketch.common.util.ShareCollectionView;
import sketch.common.util.ToastUtil;
import sketch.common.util.ViewHolderClickListener;
import sketch.common.util.ViewInflater;
import sketch.common.util.ViewSizer;
import sketch.common.util.WidgetCollectionManager;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.beans.WidgetCollectionBean;

import java.util.ArrayList;

/**
 * Share step for picking exactly one favorite widget collection. isValid refuses to continue until
 * a row is selected.
 */
public class ShareViewSelectFavoriteView extends LinearLayout implements ShareCollectionView {
  public RecyclerView collectionList;
  
  public FavoriteViewAdapter viewAdapter;
  
  public TextView emptyText;
  
  public ArrayList<WidgetCollectionBean> favoriteViews = null;
  
  public ShareViewSelectFavoriteView(Context paramContext) {
    super(paramContext);
    initView(paramContext);
  }
  
  public final void initView(Context paramContext) {
    ViewInflater.inflateInto(paramContext, this, 2131427696);
    ViewSizer.resize(this, 600, 200, null);
    // Must run before the size check below. favoriteViews stays null until this call.
    loadFavoriteViews();
    this.collectionList = (RecyclerView)findViewById(2131231446);
    this.collectionList.setHasFixedSize(true);
    LinearLayoutManager collectionLayoutManager = new LinearLayoutManager(paramContext, 1, false);
    this.collectionList.setLayoutManager(collectionLayoutManager);
    this.viewAdapter = new FavoriteViewAdapter();
    this.collectionList.setAdapter(this.viewAdapter);
    this.emptyText = (TextView)findViewById(2131231997);
    this.emptyText.setText(LocaleManager.getInstance().getTranslatedString(paramContext, 2131626206));
    // With no favorites, the list is hidden (8, GONE) and the empty message is shown (0, VISIBLE).
    if (this.favoriteViews.size() > 0) {
      this.collectionList.getAdapter().notifyDataSetChanged();
    } else {
      this.collectionList.setVisibility(8);
      this.emptyText.setVisibility(0);
    } 
  }
  
  public final void loadFavoriteViews() {
    this.favoriteViews = WidgetCollectionManager.getInstance().getWidgetCollections();
  }
  
  @Override
  public void applyCollection(ShareCollectionBean paramShareCollectionBean) {
    // Call only after isValid has returned true. While selectedPosition is -1, get throws
    // IndexOutOfBoundsException.
    WidgetCollectionBean widgetCollectionBean = this.favoriteViews.get(this.viewAdapter.selectedPosition);
    paramShareCollectionBean.collectionData.put("view_name", widgetCollectionBean.name);
    paramShareCollectionBean.selectedView = widgetCollectionBean;
  }
  
  public void setData(ShareCollectionBean paramShareCollectionBean) {
    // Restores an earlier choice by matching on name. The first favorite with that name wins. If
    // none matches, nothing changes and isValid still fails.
    if (paramShareCollectionBean.selectedView == null)
      return; 
    for (int i = 0; i < this.favoriteViews.size(); i++) {
      WidgetCollectionBean widgetCollectionBean = this.favoriteViews.get(i);
      if (widgetCollectionBean.name.equals(paramShareCollectionBean.selectedView.name)) {
        widgetCollectionBean.isSelected = true;
        this.viewAdapter.selectedPosition = i;
        this.collectionList.getAdapter().notifyDataSetChanged();
        return;
      } 
    } 
  }
  
  @Override
  public boolean isValid() {
    if (this.viewAdapter.selectedPosition == -1) {
      showToast(LocaleManager.getInstance().getTranslatedString(getContext(), 2131626215));
      return false;
    } 
    return true;
  }
  
  public void showToast(String paramString) {
    ToastUtil.makeToast(getContext(), paramString, 1).show();
  }
  
  public void setCollectionSelected(String paramString) {}
  
  @Override
  public void setRequestResult(Intent paramIntent) {}
  
  public class FavoriteViewAdapter extends RecyclerView.Adapter<FavoriteViewAdapter.FavoriteViewHolder> {
    public int previousSelected = -1;
    
    public int selectedPosition = -1;
    
    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup param1ViewGroup, int param1Int) {
      return new FavoriteViewHolder(LayoutInflater.from(param1ViewGroup.getContext()).inflate(2131427697, param1ViewGroup, false));
    }
    
    @Override
    public void onBindViewHolder(FavoriteViewHolder param1FavoriteViewHolder, int param1Int) {
      WidgetCollectionBean widgetCollectionBean = ShareViewSelectFavoriteView.this.favoriteViews.get(param1Int);
      if (widgetCollectionBean.isSelected) {
        param1FavoriteViewHolder.checkIcon.setVisibility(0);
      } else {
        // INVISIBLE (4) rather than GONE, so the row keeps room for the check icon and the layout
        // does not shift.
        param1FavoriteViewHolder.checkIcon.setVisibility(4);
      } 
      // The icon reflects the type of the collection's first widget
      param1FavoriteViewHolder.iconView.setImageResource(ViewBean.getViewTypeResId(widgetCollectionBean.widgets.get(0).type));
      param1FavoriteViewHolder.nameText.setText(widgetCollectionBean.name);
    }
    
    public int getItemCount() {
      return ShareViewSelectFavoriteView.this.favoriteViews.size();
    }
    
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
      public CardView cardView;
      
      public ImageView iconView;
      
      public TextView nameText;
      
      public ImageView checkIcon;
      
      public FavoriteViewHolder(View param2View) {
        super(param2View);
        this.cardView = (CardView)param2View.findViewById(2131230946);
        this.iconView = (ImageView)param2View.findViewById(2131231151);
        this.nameText = (TextView)param2View.findViewById(2131232055);
        this.checkIcon = (ImageView)param2View.findViewById(2131231181);
        this.cardView.setOnClickListener(new ViewHolderClickListener(this, FavoriteViewAdapter.this));
      }
    }
  }
}
