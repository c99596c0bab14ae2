/*
 * Shows a read-only summary of a block collection about to be shared. setData copies text fields,
 * screen names, bitmaps and tags out of a ShareCollectionBean into the views and lists. It then
 * builds the screen pager, refreshes the tag list and greys out resource kinds that have nothing
 * selected. The inner ScreenPagerAdapter and TagListAdapter read the outer existScreens,
 * screenBitmaps, tags and sharedId directly, so those lists must be filled before the adapters
 * draw. setupViews must run first, as the constructor does, because setData writes into the views
 * it looks up. As a BlockInformView step it writes nothing back into the bean, and isValid always
 * returns true.
 */
package com.lanvalio.sketch.shared.blocks;

import a.a.a.ServerApi;
import app.common.util.LayoutSizeHelper;
import app.common.util.BlockInformView;
import app.common.util.DateFormatter;
import app.common.util.DialogViewInflater;
import app.common.util.StringResolver;
import app.common.util.MapValueReader;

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

public class ShareBlockReviewInform extends LinearLayout implements BlockInformView {

    public ImageView imagesIcon;
    public ImageView imagesBadge;
    public ImageView fontsIcon;
    public ImageView fontsBadge;
    public ImageView soundsIcon;
    public ImageView soundsBadge;
    public TextView blockNameView;
    public TextView userAliasView;
    public TextView firstCountView;
    public TextView secondCountView;
    public TextView thirdCountView;
    public TextView shortDescView;
    public TextView longDescView;
    public TextView createdAtView;
    public TextView updatedAtView;
    public TextView authorView;
    public ScreenPagerAdapter pagerAdapter;
    public FlexboxLayoutManager tagLayoutManager;
    /**
     * Server id of the collection; it stays -1 unless setData finds a shared_id other than -1, and
     * it forms part of the URL of each existing screen's image.
     */
    public int sharedId = -1;
    public Button confirmButton;
    public Button cancelButton;
    public MiddleLineHeader header;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public Context context;
    public RecyclerView tagList;
    /**
     * File names of screens already uploaded; the pager loads these by URL and shows them before
     * any local bitmaps.
     */
    public ArrayList<String> existScreens = new ArrayList<>();
    /**
     * Screen images held in memory; they fill the pager positions that come after existScreens.
     */
    public ArrayList<Bitmap> screenBitmaps = new ArrayList<>();
    /**
     * Tag texts shown by TagListAdapter, stored without the leading '#' that binding adds.
     */
    public ArrayList<String> tags = new ArrayList<>();

    public ShareBlockReviewInform(Context context) {
        super(context);
        setupViews(context);
    }

    /**
     * Inflates the dialog layout into this view, sizes it, looks up each child view and sets the
     * localized titles and button labels; setData and applyResourceFilters depend on the fields
     * assigned here, so this must complete before either runs.
     */
    public final void setupViews(Context context) {
        this.context = context;

        DialogViewInflater.inflate(context, this, R.layout.dialog_share_collection_review_inform);
        LayoutSizeHelper.apply(this, 600, 200, null);

        header = findViewById(R.id.header);
        header.titleText.setText(StringResolver.getInstance().getString(getContext(), R.string.sharecollection_desc_review));

        blockNameView = findViewById(R.id.block_name);
        userAliasView = findViewById(R.id.user_alias);
        firstCountView = findViewById(R.id.first_count);
        secondCountView = findViewById(R.id.second_count);
        thirdCountView = findViewById(R.id.third_count);
        shortDescView = findViewById(R.id.short_desc);
        longDescView = findViewById(R.id.long_desc);
        createdAtView = findViewById(R.id.created_at);
        updatedAtView = findViewById(R.id.updated_at);
        authorView = findViewById(R.id.author);

        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_save));
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_cancel));

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);

        TextView resourcesTitle = findViewById(R.id.txt_attached_resources);
        resourcesTitle.setText(StringResolver.getInstance().getString(context, R.string.sharecollection_title_attach_resource));
        TextView tagsTitle = findViewById(R.id.txt_tags);
        tagsTitle.setText(StringResolver.getInstance().getString(context, R.string.sharecollection_title_test_tag));
        TextView createdAtTitle = findViewById(R.id.txt_created_at);
        createdAtTitle.setText(StringResolver.getInstance().getString(context, R.string.sharecollection_title_created_at));
        TextView updatedAtTitle = findViewById(R.id.txt_updated_at);
        updatedAtTitle.setText(StringResolver.getInstance().getString(context, R.string.sharecollection_title_updated_at));
        TextView authorTitle = findViewById(R.id.txt_author);
        authorTitle.setText(StringResolver.getInstance().getString(getContext(), R.string.sharecollection_title_author));
        TextView statisticsTitle= findViewById(R.id.txt_statisics);
        statisticsTitle.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_stat));

        imagesIcon = findViewById(R.id.icon_images);
        imagesBadge = findViewById(R.id.badge_images);
        fontsIcon = findViewById(R.id.icon_fonts);
        fontsBadge = findViewById(R.id.badge_fonts);
        soundsIcon = findViewById(R.id.icon_sounds);
        soundsBadge = findViewById(R.id.badge_sounds);

        // Tags flow left to right and wrap onto a new row when a row is full, with items stretched
        // to the height of their row.
        tagLayoutManager = new FlexboxLayoutManager(getContext());
        tagLayoutManager.setFlexDirection(FlexDirection.ROW);
        tagLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        tagLayoutManager.setFlexWrap(FlexWrap.WRAP);
        tagLayoutManager.setAlignItems(AlignItems.STRETCH);

        tagList = findViewById(R.id.list_tags);
        tagList.setLayoutManager(tagLayoutManager);
        // The adapter is attached while tags is still empty; setData fills the list later and
        // notifies this adapter.
        tagList.setAdapter(new TagListAdapter());
    }

    /**
     * Writes nothing into the bean, because this step only displays data that is already there.
     */
    @Override
    public void saveData(ShareCollectionBean bean) {}

    /**
     * For images, fonts and sounds in turn, scans the bean's list for any entry with isSelected
     * set. If none is found, and an empty list counts as none, that kind's icon becomes the revoke
     * drawable and its badge is drawn in grey through a zero-saturation filter. Kinds that have a
     * selected entry keep the icons they were inflated with.
     */
    public void applyResourceFilters(ShareCollectionBean bean) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every colour to its grey value, so one filter serves all three badges.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

        //Checks selected Item of all resources; Disable Icon if false
        for (int i = 0; i < 3; i++) {
            boolean selected = false;
            switch (i) {
                case 0:
                    for (ProjectResourceBean res : bean.selectedImages) {
                        if (res.isSelected) {
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        imagesIcon.setImageResource(R.drawable.sharecollection_icon_revoke);
                        imagesBadge.setColorFilter(colorFilter);
                    }
                    break;

                case 1:
                    for (ProjectResourceBean res : bean.selectedFonts) {
                        if (res.isSelected) {
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        fontsIcon.setImageResource(R.drawable.sharecollection_icon_revoke);
                        fontsBadge.setColorFilter(colorFilter);
                    }
                    break;

                case 2:
                    for (ProjectResourceBean res : bean.selectedSounds) {
                        if (res.isSelected) {
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        soundsIcon.setImageResource(R.drawable.sharecollection_icon_revoke);
                        soundsBadge.setColorFilter(colorFilter);
                    }
                    break;
            }
        }
    }

    /**
     * This step collects no input, so it never blocks progress.
     */
    @Override
    public boolean isValid() {

        return true;
    }

    public void setCollectionSelected(String name) {}

    /**
     * Fills the views from bean.collectionData and the bean's lists, then builds the pager,
     * refreshes the tags and applies the resource filters. The three lists are appended to, not
     * replaced.
     */
    public void setData(ShareCollectionBean bean) {
        // Date and time formatted as 'yyyy-MM-dd HH:mm:ss'
        DateFormatter formatter = new DateFormatter();
        // Both date views show this same current time rather than a value read from the bean.
        String dateTime = formatter.formatNow("yyyy-MM-dd HH:mm:ss");

        // A missing key or a stored -1 leaves sharedId at its previous value.
        if (bean.collectionData.containsKey("shared_id") && MapValueReader.getInt(bean.collectionData, "shared_id") != -1) {
            sharedId = MapValueReader.getInt(bean.collectionData, "shared_id");
        }
        blockNameView.setText(MapValueReader.getString(bean.collectionData, "block_name"));
        userAliasView.setText(MapValueReader.getString(bean.collectionData, "user_alias"));
        // The three statistics counters always show zero on this screen.
        firstCountView.setText("0");
        secondCountView.setText("0");
        thirdCountView.setText("0");
        shortDescView.setText(MapValueReader.getString(bean.collectionData, "short_desc"));
        longDescView.setText(MapValueReader.getString(bean.collectionData, "long_desc"));
        createdAtView.setText(dateTime);
        updatedAtView.setText(dateTime);
        authorView.setText(StringResolver.getInstance().getFormattedString(getContext(), R.string.sharecollection_write_by, MapValueReader.getString(bean.collectionData, "user_alias")));

        // These lists must be filled before the pager adapter is created and the tag list is
        // notified, because both of them read the lists.
        existScreens.addAll(bean.arrExistScreens);
        screenBitmaps.addAll(bean.arrScreens);
        tags.addAll(bean.arrAddedTags);

        pagerAdapter = new ScreenPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page (at most three) alive, so swiping back never re-inflates a page or
        // reloads its image.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);
        tagList.getAdapter().notifyDataSetChanged();

        // Runs last so that the revoke icons and grey badges replace the icons set at inflation.
        applyResourceFilters(bean);
    }

    @Override
    public void setRequestResult(Intent data) {}

    /**
     * Pages through the existing screens first and then the local bitmaps, with at most three
     * pages in total.
     */
    public class ScreenPagerAdapter extends PagerAdapter {

        /**
         * Sum of both lists, capped at three: for example, 2 existing screens and 4 bitmaps give 3
         * pages, showing both existing screens and then the first bitmap.
         */
        public int getCount() {
            int count = (existScreens.size() + screenBitmaps.size()) < 3 ?
                    (existScreens.size() + screenBitmaps.size()) : 3;
            return count;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View view = DialogViewInflater.inflate(context, R.layout.component_view_screen);
            ImageView screenPreview = view.findViewById(R.id.screen_preview);

            // Positions inside existScreens fetch their image from baseUrl +
            // shared_block/<sharedId % 10>/<sharedId>/<name>; for example, sharedId 1234 and name
            // s.png give shared_block/4/1234/s.png.
            if (position < existScreens.size()) {
                StringBuilder builder = new StringBuilder();
                builder.append(ServerApi.baseUrl() + "shared_block/");
                builder.append((sharedId % 10));
                builder.append("/");
                builder.append(sharedId);
                builder.append("/");
                builder.append(existScreens.get(position));

                String imgUrl = builder.toString();
                // The signature from SharedCollectionDetailActivity keys Glide's cache. A failed
                // load shows the default upload-screen drawable.
                Glide.with(context).load(imgUrl)
                        .signature(SharedCollectionDetailActivity.getImageSignature())
                        .error(R.drawable.sharecollection_default_upload_screen)
                        .into(screenPreview);
            }else {
                // Positions after the existing screens index into screenBitmaps; with 2 existing
                // screens, position 2 maps to bitmap 0.
                int index = position - existScreens.size();
                screenPreview.setImageBitmap(screenBitmaps.get(index));
            }
            // The page must be added to the container, and the same view returned as the key that
            // isViewFromObject compares by identity.
            container.addView(view);
            return view;
        }

        /**
         * Removes a page's view when the pager discards that page.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Binds each tag as a chip with a '#' prefix, whose colour cycles through six colours by list
     * position.
     */
    public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {

        public int selectedIndex = -1;

        public int getItemCount() {
            return tags.size();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_collection_item_tag, parent, false));
        }

        @Override
        public void onBindViewHolder(TagViewHolder viewHolder, int position) {
            // A tag stored as 'ui' is shown as '#ui'.
            StringBuilder builder = new StringBuilder();
            builder.append("#");
            builder.append(tags.get(position));
            String text = builder.toString();

            setTagsBackground(viewHolder.container, position);
            viewHolder.tagText.setText(text);
        }

        /**
         * Casts the background to GradientDrawable, so the item layout's container must use one.
         * mutate() gives this view its own drawable state, so recolouring one chip does not change
         * others that share the same resource. The fill and the 1-pixel stroke use the same
         * colour, chosen by position % 6; for example, position 7 gets tag_color_2.
         */
        public void setTagsBackground(View view, int position) {
            GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
            switch (position % 6) {
                case 0:
                    drawable.setColor(getResources().getColor(R.color.tag_color_1));
                    drawable.setStroke(1, getResources().getColor(R.color.tag_color_1));
                    break;

                case 1:
                    drawable.setColor(getResources().getColor(R.color.tag_color_2));
                    drawable.setStroke(1, getResources().getColor(R.color.tag_color_2));
                    break;

                case 2:
                    drawable.setColor(getResources().getColor(R.color.tag_color_3));
                    drawable.setStroke(1, getResources().getColor(R.color.tag_color_3));
                    break;

                case 3:
                    drawable.setColor(getResources().getColor(R.color.tag_color_4));
                    drawable.setStroke(1, getResources().getColor(R.color.tag_color_4));
                    break;

                case 4:
                    drawable.setColor(getResources().getColor(R.color.tag_color_5));
                    drawable.setStroke(1, getResources().getColor(R.color.tag_color_5));
                    break;

                case 5:
                    drawable.setColor(getResources().getColor(R.color.tag_color_6));
                    drawable.setStroke(1, getResources().getColor(R.color.tag_color_6));
                    break;
            }
        }

        /**
         * Holds the chip container whose background is recoloured and the text view that shows the
         * tag.
         */
        public class TagViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout container;
            public TextView tagText;
            public ImageView tagIcon;

            public TagViewHolder(View view) {
                super(view);

                container = view.findViewById(R.id.container);
                tagText = view.findViewById(R.id.tag_title);
                tagIcon = view.findViewById(R.id.tag_mark);
            }
        }
    }
}
