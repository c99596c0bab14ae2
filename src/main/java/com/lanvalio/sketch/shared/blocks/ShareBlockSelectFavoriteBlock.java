/*
 * Lets the user pick exactly one favourite block collection to share. setupViews loads the
 * collections from BlockCollectionManager into a vertical list, setData re-marks an earlier choice
 * by name, and taps handled in FavoriteBlockAdapter toggle a single selection. isValid shows a
 * toast and blocks progress until a row is selected; saveData then writes the chosen collection
 * and its name into the ShareCollectionBean. Selection is kept both in each bean's isSelected flag
 * and in the adapter's selectedPosition and lastPosition, and the click handler keeps them in
 * step.
 */
package com.lanvalio.sketch.shared.blocks;

import app.common.util.BlockCollectionManager;
import app.common.util.ToastUtil;
import app.common.util.LayoutSizeHelper;
import app.common.util.BlockInformView;
import app.common.util.DialogViewInflater;
import app.common.util.StringResolver;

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
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.BlockCollectionBean;
import com.lanvalio.sketch.beans.ShareCollectionBean;

import java.util.ArrayList;

public class ShareBlockSelectFavoriteBlock extends LinearLayout implements BlockInformView {

    /**
     * Loaded once in setupViews; adapter positions index directly into this list, and selection is
     * also marked on its beans.
     */
    public ArrayList<BlockCollectionBean> favoriteBlocks;
    public FavoriteBlockAdapter blockAdapter;
    public RecyclerView blockList;

    public ShareBlockSelectFavoriteBlock(Context context) {
        super(context);
        setupViews(context);
    }

    public final void setupViews(Context context) {
        DialogViewInflater.inflate(context, this, R.layout.dialog_share_collection_select_block);
        LayoutSizeHelper.apply(this, 600, 200, null);

        // Loaded before the adapter is created, because getItemCount reads this list.
        loadFavoriteBlocks();
        blockList = findViewById(R.id.select_block);
        blockList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        blockList.setLayoutManager(manager);
        blockAdapter = new FavoriteBlockAdapter();
        blockList.setAdapter(blockAdapter);
        blockList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Needs a selection: with selectedPosition at -1 the get would throw, so isValid must have
     * passed first.
     */
    @Override
    public void saveData(ShareCollectionBean bean) {
        BlockCollectionBean selectedBlock = favoriteBlocks.get(blockAdapter.selectedPosition);
        bean.collectionData.put("block_name", selectedBlock.name);
        bean.selectedBlock = selectedBlock;
    }

    public final void loadFavoriteBlocks() {
        favoriteBlocks = BlockCollectionManager.getInstance().getBlocks();
    }

    public void showToast(String message) {
        ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Fails with a long toast while no row is selected.
     */
    @Override
    public boolean isValid() {
        if (blockAdapter.selectedPosition == -1) {
            showToast(StringResolver.getInstance().getString(getContext(), R.string.sharecollection_select_block_no_selected));
            return false;
        }
        return true;
    }

    public void setCollectionSelected(String name) {}

    /**
     * Restores an earlier choice by matching collection names, marking only the first match. If no
     * block was chosen, or no name matches, the list stays as loaded.
     */
    public void setData(ShareCollectionBean bean) {
        if (bean.selectedBlock == null) {
            return;
        }

        for (int i = 0; i < favoriteBlocks.size(); i++) {
            BlockCollectionBean block = favoriteBlocks.get(i);
            if (block.name.equals(bean.selectedBlock.name)) {
                block.isSelected = true;
                blockAdapter.selectedPosition = i;
                blockAdapter.lastPosition = i;
                blockList.getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void setRequestResult(Intent data) {}

    public class FavoriteBlockAdapter extends RecyclerView.Adapter<FavoriteBlockAdapter.BlockViewHolder> {

        /**
         * lastPosition is the row whose mark is cleared on the next tap elsewhere, and
         * selectedPosition is what isValid and saveData read. Both are -1 when nothing is selected
         * and are always updated together.
         */
        public int lastPosition = -1;
        public int selectedPosition = -1;

        public int getItemCount() {
            return favoriteBlocks.size();
        }

        /**
         * Picks the category icon from the block's type letter; any type not listed falls back to
         * block_category_a.
         */
        public int getBlockIconRes(BlockBean blockBean) {
            if (blockBean.type.equals("c")) {
                return R.drawable.block_category_cb;
            } else if (blockBean.type.equals("b")) {
                return R.drawable.block_category_b;
            } else if (blockBean.type.equals("f")) {
                return R.drawable.block_category_io;
            } else if (blockBean.type.equals("e")) {
                return R.drawable.block_category_e;
            } else if (blockBean.type.equals("d")) {
                return R.drawable.block_category_d;
            } else if (blockBean.type.equals("s")) {
                return R.drawable.block_category_s;
            } else
                return R.drawable.block_category_a;
        }

        @Override
        public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BlockViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_share_select_fav_block_child, parent, false));
        }

        @Override
        public void onBindViewHolder(BlockViewHolder holder, int position) {
            BlockCollectionBean collectionBean = favoriteBlocks.get(position);

            if (collectionBean.isSelected) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.INVISIBLE);
            }
            // The first block of each collection decides its icon, so each collection needs at
            // least one block.
            holder.blockIcon.setImageResource(getBlockIconRes(collectionBean.blocks.get(0)));
            holder.blockName.setText(collectionBean.name);
        }

        public class BlockViewHolder extends RecyclerView.ViewHolder {

            public CardView cardView;
            public ImageView blockIcon;
            public TextView blockName;
            public ImageView selectedMark;

            public BlockViewHolder(View view) {
                super(view);

                cardView = view.findViewById(R.id.block_container);
                blockIcon = view.findViewById(R.id.block_icon);
                blockName = view.findViewById(R.id.block_name);
                selectedMark = view.findViewById(R.id.selected_mark);

                cardView.setOnClickListener(v -> {
                    // NO_POSITION is returned while the adapter has pending updates, and such taps
                    // are ignored.
                    int position = getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        final boolean isSelected = favoriteBlocks.get(position).isSelected;

                        // Tapping a different row while one is selected moves the mark: with row 2
                        // selected, tapping row 5 clears 2, sets 5 and refreshes both rows.
                        // Otherwise (the same row, or nothing selected yet) the tapped row's flag
                        // simply flips.
                        if (lastPosition != position && lastPosition != -1) {
                            favoriteBlocks.get(lastPosition).isSelected = false;
                            favoriteBlocks.get(position).isSelected = true;
                            notifyItemChanged(lastPosition);
                            notifyItemChanged(position);
                        } else {
                            favoriteBlocks.get(position).isSelected = !isSelected;
                            notifyItemChanged(position);
                        }

                        // isSelected holds the state before the tap. A row that was on is now off,
                        // so both positions reset to -1; tapping selected row 5 again clears the
                        // selection this way. A row that was off becomes the single selected row.
                        if (isSelected) {
                            lastPosition = -1;
                            selectedPosition = -1;
                        } else {
                            lastPosition = position;
                            selectedPosition = position;
                        }
                    }
                });
            }
        }
    }
}
