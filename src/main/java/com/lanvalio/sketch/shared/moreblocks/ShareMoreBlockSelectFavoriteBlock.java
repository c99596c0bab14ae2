/*
 * Lets the user pick one favorite more block to share and writes that choice into a
 * ShareCollectionBean. initView loads the favorites from MoreBlockCollectionManager and shows them
 * in a vertical list, or shows an empty-state text if there are none. Each row draws the block
 * with its parameter blocks plugged in. Selection is tracked through the adapter's
 * selectedPosition and each bean's isSelected flag. setData restores an earlier choice by name,
 * isValid rejects the step while nothing is selected, and saveData copies the selected block out.
 */
package com.lanvalio.sketch.shared.moreblocks;

import app.common.util.BlockClickListener;
import app.common.util.BlockInformView;
import app.common.util.BlockTypeHelper;
import app.common.util.BlockView;
import app.common.util.DialogViewInflater;
import app.common.util.LayoutSizeHelper;
import app.sketch.common.MoreBlockCollectionManager;
import app.common.util.BlockSpecSplitter;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.MoreBlockCollectionBean;
import com.lanvalio.sketch.beans.ShareCollectionBean;

import java.util.ArrayList;

public class ShareMoreBlockSelectFavoriteBlock extends LinearLayout implements BlockInformView {

    /**
     * Favorites shared with the adapter, loaded in initView and indexed by list position.
     */
    public ArrayList<MoreBlockCollectionBean> blocks;
    public RecyclerView blockList;
    public BlockAdapter adapter;
    public TextView emptyText;

    public ShareMoreBlockSelectFavoriteBlock(Context context) {
        super(context);
        initView(context);
    }

    public final void loadBlocks() {
        blocks = MoreBlockCollectionManager.getInstance().getFavorites();
    }

    public final void initView(Context context) {
        DialogViewInflater.inflate(context, this, R.layout.dialog_more_block_select_favorite_block);
        LayoutSizeHelper.apply(this, 600, 200, null);
        // Must run before the adapter is attached and before the size check below, because both
        // read blocks.
        loadBlocks();
        blockList = findViewById(R.id.block_list);
        blockList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        blockList.setLayoutManager(linearLayoutManager);
        adapter = new BlockAdapter();
        blockList.setAdapter(adapter);
        emptyText = findViewById(R.id.tv_blocks_empty);
        emptyText.setText(StringResolver.getInstance().getString(context, R.string.share_more_block_list_empty));
        // With no favorites, the list is hidden and the empty text is shown instead.
        if (blocks.size() > 0) {
            blockList.getAdapter().notifyDataSetChanged();
        } else {
            blockList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void saveData(ShareCollectionBean shareCollectionBean) {
        // Needs a valid selection: while selectedPosition is still -1 the get throws, so isValid
        // must have returned true first.
        MoreBlockCollectionBean moreBlockCollectionBean = blocks.get(adapter.selectedPosition);
        shareCollectionBean.collectionData.put("block_name", moreBlockCollectionBean.name);
        shareCollectionBean.selectedMoreBlock = moreBlockCollectionBean;
    }

    public void showToast(String message) {
        ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isValid() {
        // A value of -1 means no row has been selected yet, so the user gets a long toast and the
        // method returns false.
        if (adapter.selectedPosition == -1) {
            showToast(StringResolver.getInstance().getString(getContext(), R.string.share_more_block_message_select_block));
            return false;
        }
        return true;
    }

    public void setData(ShareCollectionBean shareCollectionBean) {
        // With no earlier choice, the list keeps its current state.
        if (shareCollectionBean.selectedMoreBlock == null) {
            return;
        }

        for (int i = 0; i < blocks.size(); i++) {
            MoreBlockCollectionBean moreBlockCollectionBean = blocks.get(i);
            // Matches by name only. The first favorite with that name is selected, and if none
            // matches, nothing changes.
            if (moreBlockCollectionBean.name.equals(shareCollectionBean.selectedMoreBlock.name)) {
                moreBlockCollectionBean.isSelected = true;
                adapter.selectedPosition = i;
                blockList.getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    public void setCollectionSelected(String selectedGroup) {

    }

    @Override
    public void setRequestResult(Intent result) {

    }

    public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.BlockViewHolder> {
        /**
         * Index of the chosen row in blocks; -1 means none.
         */
        public int selectedPosition = -1;
        public int previousSelected = -1;

        public BlockAdapter() {
        }

        @Override
        public int getItemCount() {
            return blocks.size();
        }

        @Override
        public void onBindViewHolder(BlockViewHolder blockViewHolder, final int position) {
            BlockView blockView;
            MoreBlockCollectionBean moreBlockCollectionBean = blocks.get(position);
            // The check icon uses INVISIBLE rather than GONE, so the row layout does not shift
            // when the selection changes.
            if (moreBlockCollectionBean.isSelected) {
                blockViewHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                blockViewHolder.iconView.setVisibility(View.INVISIBLE);
            }
            blockViewHolder.nameText.setText(moreBlockCollectionBean.name);
            // Holders are recycled, so views from the previously bound block must be cleared
            // before this one is built.
            blockViewHolder.specLayout.removeAllViews();
            // The main block for the spec; parameter blocks are connected into its inputs below.
            BlockView definedFunctionBlock = new BlockView(getContext(), 0, moreBlockCollectionBean.spec, " ", "definedFunc");
            blockViewHolder.specLayout.addView(definedFunctionBlock);
            ArrayList<String> arrTokens = BlockSpecSplitter.splitSpec(moreBlockCollectionBean.spec);
            int paramIndex = 0;
            for (String token : arrTokens) {
                // Only tokens starting with '%' are parameters; plain words of the spec are
                // skipped here.
                if (token.charAt(0) == '%') {
                    switch(token.charAt(1)) {
                        case 'b':
                            // For b, d and s tokens, the name is everything after the first three
                            // characters; for example, "%s.title" gives "title".
                            blockView = new BlockView(getContext(), paramIndex+1, token.substring(3), "b", "getVar");
                            break;
                        case 'm':
                            // For a token such as "%m.textview.label", elementClass is "label" and
                            // widgetType is "textview", the part between the first and last dot.
                            String elementClass = token.substring(token.lastIndexOf(".")+1);
                            String widgetType = token.substring(token.indexOf(".")+1, token.lastIndexOf("."));
                            // token is reused to hold the type code that BlockTypeHelper returns
                            // for the widget type.
                            token = BlockTypeHelper.getTypeCode(widgetType);
                            blockView = new BlockView(getContext(), paramIndex+1, elementClass, token, BlockTypeHelper.getTypeName(widgetType), "getVar");
                            break;
                        case 'd':
                            blockView = new BlockView(getContext(), paramIndex+1, token.substring(3), "d", "getVar");
                            break;
                        case 's':
                            blockView = new BlockView(getContext(), paramIndex+1, token.substring(3), "s", "getVar");
                            break;
                        default:
                            // Unknown parameter types are skipped without advancing paramIndex, so
                            // later parameters still fill the next free input.
                            continue;
                    }

                    blockViewHolder.specLayout.addView(blockView);
                    // paramIndex indexes definedFunctionBlock.inputs, so that block must have one
                    // input for each parameter connected here.
                    definedFunctionBlock.connect(definedFunctionBlock.inputs.get(paramIndex), blockView);
                    paramIndex++;
                }
            }

            // Redraws the main block after all parameters are connected.
            definedFunctionBlock.refresh();
        }

        @Override
        public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BlockViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_block, parent, false));
        }

        public class BlockViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public RelativeLayout specLayout;
            public ImageView iconView;
            public CardView card;

            public BlockViewHolder(View itemView) {
                super(itemView);
                this.card = itemView.findViewById(R.id.block_card_view);
                this.specLayout = itemView.findViewById(R.id.arg_layout);
                this.nameText = itemView.findViewById(R.id.block_name);
                this.iconView = itemView.findViewById(R.id.img_selected);
                card.setOnClickListener(new BlockClickListener(this, BlockAdapter.this));
            }
        }

    }
}
