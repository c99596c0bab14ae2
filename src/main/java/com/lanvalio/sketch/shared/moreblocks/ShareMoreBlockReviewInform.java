/*
 * Builds the final review page of the more-block sharing flow, a read-only preview of the block
 * before upload. initView inflates the layout, labels the static texts and buttons, and attaches
 * an initially empty tag list. setData then copies values from a ShareCollectionBean into the
 * views, fills the screen and tag lists that the two inner adapters read, and greys out resource
 * sections that have nothing selected. Both adapters read the outer class's lists directly, so
 * those lists must be filled before the adapters are created or notified. Likes, downloads and
 * comments always show zero, and both dates show the current time.
 */
package com.lanvalio.sketch.shared.moreblocks;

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
import com.bumptech.glide.Glide;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ShareMoreBlockReviewInform extends LinearLayout implements BlockInformView {
    public Context context;
    public MiddleLineHeader header;
    public TextView blockNameView;
    public TextView shortDescView;
    public TextView longDescView;
    public TextView createdView;
    public TextView updatedView;
    public TextView userAliasView;
    public TextView userAliasInfoView;
    public TextView likesText;
    public TextView downloadsText;
    public TextView commentsText;
    public RecyclerView tagList;
    public FlexboxLayoutManager flexLayoutManager;
    /**
     * Tag strings shown as chips by TagAdapter. It is created in the constructor before initView,
     * so the adapter attached there never reads a null list.
     */
    public ArrayList<String> addedTags;
    public ViewPager viewPager;
    public ScreenPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    /**
     * Names of screen images already stored on the server. They come first in the pager and are
     * loaded by URL.
     */
    public ArrayList<String> existScreenNames = new ArrayList<>();
    /**
     * Local screen bitmaps, shown in the pager after the server images.
     */
    public ArrayList<Bitmap> screenBitmaps = new ArrayList<>();
    public Button confirmButton;
    public Button cancelButton;
    /**
     * Server id of an earlier shared copy. It stays -1 unless setData finds a "shared_id" other
     * than -1, and it forms two parts of each server image URL.
     */
    public int sharedId = -1;
    public ImageView imagesSectionIcon;
    public ImageView imagesSectionPreview;
    public ImageView fontsSectionIcon;
    public ImageView fontsSectionPreview;
    public ImageView soundsSectionIcon;
    public ImageView soundsSectionPreview;

    public ShareMoreBlockReviewInform(Context context) {
        super(context);
        // Must come before initView, which attaches a TagAdapter whose item count reads this list.
        this.addedTags = new ArrayList<>();
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        // Inflates the review layout into this LinearLayout itself, so the findViewById calls
        // below search that inflated tree.
        DialogViewInflater.inflate(context, this, R.layout.dialog_more_block_review_upload);
        LayoutSizeHelper.apply(this, 600, 200, null);
        this.header = findViewById(R.id.block_upload_header);
        this.header.titleText.setText(StringResolver.getInstance().getString(getContext(), R.string.share_more_block_confirm_upload_message));

        blockNameView = findViewById(R.id.block_name);
        userAliasView = findViewById(R.id.user_alias);
        likesText = findViewById(R.id.txt_likes);
        downloadsText = findViewById(R.id.txt_downloads);
        commentsText = findViewById(R.id.txt_comments);
        shortDescView = findViewById(R.id.block_short_description);
        longDescView = findViewById(R.id.block_long_description);
        createdView = findViewById(R.id.block_created);
        updatedView = findViewById(R.id.block_updated);
        userAliasInfoView = findViewById(R.id.block_user_alias);

        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_upload));
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_cancel));
        viewPager = findViewById(R.id.screen_pager);
        tabLayout = findViewById(R.id.tab_layout);

        TextView tvStats = findViewById(R.id.tv_stats);
        tvStats.setText(StringResolver.getInstance().getString(context, R.string.cb_group_stats));
        TextView tvDetails = findViewById(R.id.tv_details);
        tvDetails.setText(StringResolver.getInstance().getString(context, R.string.cb_group_details));
        TextView tvCreatedDate = findViewById(R.id.tv_created_date);
        tvCreatedDate.setText(StringResolver.getInstance().getString(context, R.string.cb_created_date));
        TextView tvUpdatedDate = findViewById(R.id.tv_updated_date);
        tvUpdatedDate.setText(StringResolver.getInstance().getString(context, R.string.cb_updated_date));
        TextView tvCreatedWith = findViewById(R.id.tv_created_with);
        tvCreatedWith.setText(StringResolver.getInstance().getString(getContext(), R.string.cb_created_with));
        TextView tvAddedResources = findViewById(R.id.tv_added_files);
        tvAddedResources.setText(StringResolver.getInstance().getString(getContext(), R.string.cb_added_files));

        imagesSectionIcon = findViewById(R.id.images_section_icon);
        imagesSectionPreview = findViewById(R.id.images_section_preview);
        fontsSectionIcon = findViewById(R.id.fonts_section_icon);
        fontsSectionPreview = findViewById(R.id.fonts_section_preview);
        soundsSectionIcon = findViewById(R.id.sounds_section_icon);
        soundsSectionPreview = findViewById(R.id.sounds_section_preview);
        // Row direction with wrapping lets tags flow left to right and start a new line when a row
        // is full, instead of staying on a single line.
        flexLayoutManager = new FlexboxLayoutManager(getContext());
        flexLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexLayoutManager.setAlignItems(AlignItems.STRETCH);
        tagList = findViewById(R.id.tag_list);
        tagList.setLayoutManager(flexLayoutManager);
        // The adapter starts with whatever addedTags holds, which is empty after construction;
        // setData fills the list and notifies it later.
        tagList.setAdapter(new TagAdapter());
    }

    @Override
    public void saveData(ShareCollectionBean shareCollectionBean) {

    }

    @Override
    public boolean isValid() {
        // The review step has no input of its own, so it never stops the flow.
        return true;
    }

    public void setData(ShareCollectionBean shareCollectionBean) {
        // The preview has no real creation time, so both date fields use the current local time in
        // a year-month-day, 24-hour pattern.
        String createDate = new DateFormatter().formatNow("yyyy-MM-dd HH:mm:ss");
        // The id is read only when the key exists and its value is not -1; otherwise sharedId
        // keeps its previous value, which is -1 on a fresh view.
        if (shareCollectionBean.collectionData.containsKey("shared_id")) {
            if (MapValueReader.getInt(shareCollectionBean.collectionData, "shared_id") != -1) {
                this.sharedId = MapValueReader.getInt(shareCollectionBean.collectionData, "shared_id");
            }
        }

        this.blockNameView.setText(MapValueReader.getString(shareCollectionBean.collectionData, "block_name"));
        this.userAliasView.setText(MapValueReader.getString(shareCollectionBean.collectionData, "user_alias"));
        // Counters are fixed at zero in the preview.
        this.likesText.setText("0");
        this.downloadsText.setText("0");
        this.commentsText.setText("0");
        this.shortDescView.setText(MapValueReader.getString(shareCollectionBean.collectionData, "short_desc"));
        this.longDescView.setText(MapValueReader.getString(shareCollectionBean.collectionData, "long_desc"));
        this.createdView.setText(createDate);
        this.updatedView.setText(createDate);
        this.userAliasInfoView.setText(StringResolver.getInstance().getFormattedString(getContext(), R.string.share_more_block_added_by, MapValueReader.getString(shareCollectionBean.collectionData, "user_alias")));
        // These lists are appended to, not replaced. The pager and tag adapter read them directly,
        // so they must be filled before the adapters below are created or notified.
        this.existScreenNames.addAll(shareCollectionBean.arrExistScreens);
        this.screenBitmaps.addAll(shareCollectionBean.arrScreens);
        this.addedTags.addAll(shareCollectionBean.arrAddedTags);
        this.pagerAdapter = new ScreenPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        // Keeping as many off-screen pages as there are pages (at most three) means no page is
        // destroyed and reloaded while swiping.
        this.viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        // Creates one tab per pager page, so the tab count follows getCount.
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.tagList.getAdapter().notifyDataSetChanged();
        // Runs last; it only adds grey markings and never clears them.
        markEmptySections(shareCollectionBean);
    }

    public void setCollectionSelected(String selectedGroup) {

    }

    @Override
    public void setRequestResult(Intent result) {

    }

    /**
     * Shows the existing server screenshots first, then the local bitmaps, as one combined page
     * sequence.
     */
    public class ScreenPagerAdapter extends PagerAdapter {
        public ScreenPagerAdapter() {
        }

        public int getCount() {
            // Caps the page count at three. For example, two server names plus four bitmaps make
            // six, so only three pages exist: the two server images and the first bitmap.
            if (ShareMoreBlockReviewInform.this.existScreenNames.size() + ShareMoreBlockReviewInform.this.screenBitmaps.size() <= 3) {
                return ShareMoreBlockReviewInform.this.existScreenNames.size() + ShareMoreBlockReviewInform.this.screenBitmaps.size();
            }
            return 3;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View page = DialogViewInflater.inflate(ShareMoreBlockReviewInform.this.context, R.layout.item_image);
            ImageView imageView = page.findViewById(R.id.img_screen);
            // Positions below the number of server names map to server images. The rest map into
            // screenBitmaps, shifted down by that number.
            if (position < ShareMoreBlockReviewInform.this.existScreenNames.size()) {
                // The path is baseUrl, then "shared_more_block/", then the last decimal digit of
                // sharedId, then sharedId, then the file name. For example, sharedId 1234 and
                // "a.png" give ".../shared_more_block/4/1234/a.png".
                String imageUrl = ServerApi.baseUrl() + "shared_more_block/" + (ShareMoreBlockReviewInform.this.sharedId % 10) + "/" + ShareMoreBlockReviewInform.this.sharedId + "/" + ShareMoreBlockReviewInform.this.existScreenNames.get(position);
                // The signature becomes part of Glide's cache key, so the same URL is fetched
                // again when that signature changes. Failed loads show default_img.
                Glide.with(ShareMoreBlockReviewInform.this.context)
                        .load(imageUrl)
                        .signature(SharedCollectionDetailActivity.getImageSignature())
                        .error(R.drawable.default_img)
                        .into(imageView);
            } else {
                // With one server name, position 2 shows screenBitmaps index 1.
                imageView.setImageBitmap(ShareMoreBlockReviewInform.this.screenBitmaps.get(position - ShareMoreBlockReviewInform.this.existScreenNames.size()));
            }
            // ViewPager needs the page added to the container here. The returned page is the key
            // object that isViewFromObject compares against.
            container.addView(page);
            return page;
        }

        public void destroyItem(ViewGroup container, int position, Object view) {
            // The key object is the page view itself, so it can be removed directly.
            container.removeView((View) view);
        }
    }

    /**
     * Shows each added tag as a coloured chip in the flexbox list.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        public int selectedPosition = -1;

        public TagAdapter() {
        }

        public int getItemCount() {
            return ShareMoreBlockReviewInform.this.addedTags.size();
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            // Tags are stored without the hash sign; it is added only for display.
            String tagName = "#" + ShareMoreBlockReviewInform.this.addedTags.get(position);
            applyTagColor(holder.container, position);
            holder.tagText.setText(tagName);
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_tag, parent, false));
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout container;
            public TextView tagText;
            public ImageView iconView;

            public TagViewHolder(View itemView) {
                super(itemView);
                this.container = itemView.findViewById(R.id.tag_container);
                this.tagText = itemView.findViewById(R.id.tag_text);
                this.iconView = itemView.findViewById(R.id.img_plus);
            }
        }


        public void applyTagColor(View view, int position) {
            // mutate() gives this view its own drawable state, so recolouring one chip does not
            // change other chips that share the same background resource. The background must be a
            // GradientDrawable, or the cast fails.
            GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
            // Colours cycle through six entries by position; for example, position 7 gets color
            // 01. The fill and the 1-pixel stroke use the same colour.
            switch (position % 6) {
                case 0:
                    drawable.setColor(getResources().getColor(R.color.shared_tag_color_00));
                    drawable.setStroke(1, getResources().getColor(R.color.shared_tag_color_00));
                    break;
                case 1:
                    drawable.setColor(getResources().getColor(R.color.shared_tag_color_01));
                    drawable.setStroke(1, getResources().getColor(R.color.shared_tag_color_01));
                    break;
                case 2:
                    drawable.setColor(getResources().getColor(R.color.shared_tag_color_02));
                    drawable.setStroke(1, getResources().getColor(R.color.shared_tag_color_02));
                    break;
                case 3:
                    drawable.setColor(getResources().getColor(R.color.shared_tag_color_03));
                    drawable.setStroke(1, getResources().getColor(R.color.shared_tag_color_03));
                    break;
                case 4:
                    drawable.setColor(getResources().getColor(R.color.shared_tag_color_04));
                    drawable.setStroke(1, getResources().getColor(R.color.shared_tag_color_04));
                    break;
                case 5:
                    drawable.setColor(getResources().getColor(R.color.shared_tag_color_05));
                    drawable.setStroke(1, getResources().getColor(R.color.shared_tag_color_05));
                    break;
            }
        }
    }

    /**
     * Checks images, fonts and sounds in turn. A section counts as having resources only when at
     * least one bean in its list has isSelected set, so an empty list counts as empty. Empty
     * sections get a remove icon and a grey preview; sections with a selection are left untouched.
     */
    public void markEmptySections(ShareCollectionBean shareCollectionBean) {
        // Marks sections that a more block has no selected resources of:
        //    Images, Fonts, and Sounds sections.

        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns the preview into greyscale while keeping its brightness.
        cm.setSaturation(0);

        ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(cm);

        for (int i = 0; i < 3; i++) {
            // 0 for "Images", 1 for "Fonts", and 2 for "Sounds"

            if (i == 0) {
                boolean hasResource = false;

                for (ProjectResourceBean projectResourceBean : shareCollectionBean.selectedImages) {
                    if (projectResourceBean.isSelected) {
                        hasResource = true;
                        break;
                    }
                }

                if (!hasResource) {
                    // none of the image resources are selected. Mark as empty.
                    imagesSectionIcon.setImageResource(R.drawable.ic_remove_grey600_24dp);
                    imagesSectionPreview.setColorFilter(grayscaleFilter);
                }

            } else if (i == 1) {
                boolean hasResource = false;

                for (ProjectResourceBean projectResourceBean : shareCollectionBean.selectedFonts) {
                    if (projectResourceBean.isSelected) {
                        hasResource = true;
                        break;
                    }
                }

                if (!hasResource) {
                    // none of the font resources are selected. Mark as empty.
                    fontsSectionIcon.setImageResource(R.drawable.ic_remove_grey600_24dp);
                    fontsSectionPreview.setColorFilter(grayscaleFilter);
                }

            } else if (i == 2) {
                boolean hasResource = false;

                for (ProjectResourceBean projectResourceBean : shareCollectionBean.selectedSounds) {
                    if (projectResourceBean.isSelected) {
                        hasResource = true;
                        break;
                    }
                }

                if (!hasResource) {
                    // none of the sound resources are selected. Mark as empty.
                    soundsSectionIcon.setImageResource(R.drawable.ic_remove_grey600_24dp);
                    soundsSectionPreview.setColorFilter(grayscaleFilter);
                }
            }
        }
    }
}
