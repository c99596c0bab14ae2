/*
 * Lists the user's saved widget collections so that one can be chosen as the view to share.
 * initView loads the collections from WidgetCollectionManager and attaches FavoriteAdapter, or
 * shows an empty-state message when there are none. The choice lives in the adapter's
 * selectedPosition: setData restores it by name from a ShareCollectionBean, isValid blocks with a
 * toast while it is -1, and saveData writes the chosen collection back into the bean. Card clicks
 * go to FavoriteItemClickListener, which is given the holder and the adapter.
 */
package com.lanvalio.sketch.shared.views;

import app.common.util.BlockInformView;
import app.common.util.DialogViewInflater;
import app.common.util.FavoriteItemClickListener;
import app.common.util.LayoutSizeHelper;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import app.common.util.WidgetCollectionManager;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.beans.WidgetCollectionBean;

import java.util.ArrayList;

public class ShareViewSelectFavoriteView extends LinearLayout implements BlockInformView {
  public RecyclerView recyclerView;
  public FavoriteAdapter adapter;
  public TextView emptyText;
  public ArrayList<WidgetCollectionBean> favorites;

  public ShareViewSelectFavoriteView(Context context) {
    super(context);
    initView(context);
  }

  public final void loadFavorites() {
    // favorites must be set before the adapter is attached, because getItemCount reads this list.
    favorites = WidgetCollectionManager.getInstance().getWidgetCollections();
  }

  public final void initView(Context context) {
    DialogViewInflater.inflate(context, this, R.layout.share_view_select_favorite_widget);
    LayoutSizeHelper.apply(this, 600, 200, null);

    loadFavorites();

    recyclerView = findViewById(R.id.recycler_favorites);
    recyclerView.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);

    adapter = new FavoriteAdapter();
    recyclerView.setAdapter(adapter);

    emptyText = findViewById(R.id.tv_empty_view);
    emptyText.setText(StringResolver.getInstance().getString(context, R.string.design_favorite_share_empty_message));

    // With no collections, the list is hidden and the empty message is shown in its place.
    if (favorites.size() > 0) {
      recyclerView.getAdapter().notifyDataSetChanged();
    } else {
      recyclerView.setVisibility(View.GONE);
      emptyText.setVisibility(View.VISIBLE);
    }
  }

  public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {
    public int lastIndex = -1;
    /**
     * -1 means nothing is chosen. isValid and saveData depend on this value.
     */
    public int selectedPosition = -1;

    public int getItemCount() {
      return favorites.size();
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
      WidgetCollectionBean collection = favorites.get(position);

      if (collection.isSelected) {
        holder.checkIcon.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE rather than GONE keeps the row layout the same whether or not the item is
        // checked.
        holder.checkIcon.setVisibility(View.INVISIBLE);
      }

      // The icon comes from the first widget's type, so every listed collection needs at least one
      // widget.
      int type = collection.widgets.get(0).type;
      holder.iconImage.setImageResource(
              ViewBean.getViewTypeResId(type)
      );
      holder.nameText.setText(collection.name);
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_view_favorite_item, parent, false);
      return new FavoriteViewHolder(view);
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
      public CardView card;
      public ImageView iconImage;
      public TextView nameText;
      public ImageView checkIcon;

      public FavoriteViewHolder(View view) {
        super(view);

        card = view.findViewById(R.id.card);
        iconImage = view.findViewById(R.id.iv_icon);
        nameText = view.findViewById(R.id.tv_title);
        checkIcon = view.findViewById(R.id.iv_selected);

        card.setOnClickListener(new FavoriteItemClickListener(this, FavoriteAdapter.this));
      }
    }
  }

  @Override
  public void saveData(ShareCollectionBean bean) {
    // Requires isValid to have passed; with selectedPosition still -1, ArrayList.get throws
    // IndexOutOfBoundsException.
    WidgetCollectionBean item = favorites.get(adapter.selectedPosition);

    // The review step reads view_name from collectionData and shows it as the view name.
    bean.collectionData.put("view_name", item.name);
    bean.selectedView = item;
  }

  public void setCollectionSelected(String name) {
    // do nothing
  }

  public void showToast(String message) {
    ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
  }

  @Override
  public boolean isValid() {
    if (adapter.selectedPosition == -1) {
      showToast(StringResolver.getInstance().getString(getContext(), R.string.design_share_upload_select_view_select_single));
      return false;
    }
    return true;
  }

  public void setData(ShareCollectionBean bean) {
    if (bean.selectedView == null) {
      return;
    }

    // Matches by name rather than by object and stops at the first match; if no name matches,
    // nothing is selected.
    for (int i = 0; i < favorites.size(); i++) {
      WidgetCollectionBean item = favorites.get(i);

      if (item.name.equals(bean.selectedView.name)) {
        item.isSelected = true;
        adapter.selectedPosition = i;
        recyclerView.getAdapter().notifyDataSetChanged();
        break;
      }
    }
  }

  @Override
  public void setRequestResult(Intent data) {
    // do nothing
  }

  /**
   * Returns the field's list itself, so changes made through it show in the adapter.
   */
  public static ArrayList getFavorites(ShareViewSelectFavoriteView step) {
    return step.favorites;
  }
}
