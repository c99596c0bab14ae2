/*
 * Builds the form for sharing a block: a short description (up to 80 characters), a long
 * description (up to 1024), up to ten tags with search suggestions, and a grid of screenshots.
 * setData fills the form from a ShareCollectionBean. Typing then drives onTextChanged, which
 * updates the counters and commits tags. Images picked through the chooser come back through
 * setRequestResult, isValid checks the form, and saveData writes the results back into the bean.
 * The three adapters read the outer lists existScreens, screenBitmaps and addedTags directly, so
 * each change to those lists must be followed by a notify call on the matching adapter.
 */
package com.lanvalio.sketch.shared.moreblocks;

import a.a.a.AppDialog;
import a.a.a.ServerApi;
import app.common.util.BlockInformView;
import app.core.util.KeyboardUtil;
import app.common.util.DialogViewInflater;
import app.core.util.ImageMenuCancelListener;
import app.core.util.ImageMenuDeleteListener;
import app.common.util.LayoutSizeHelper;
import app.core.util.BitmapUtil;
import app.common.util.MapValueReader;
import app.core.util.MenuButtonClickListener;
import app.core.util.PickButtonClickListener;
import app.common.util.StringResolver;
import app.core.util.SuggestionClickListener;
import app.core.util.TagInputEditorActionListener;
import app.core.util.TagItemClickListener;
import app.common.util.ToastUtil;
import app.core.util.UriPathResolver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Acts as the single TextWatcher for all three inputs, so onTextChanged must work out which input
 * changed by checking which one has focus.
 */
public class ShareMoreBlockInform extends LinearLayout implements BlockInformView, TextWatcher {
    public TextView blockNameView;
    public EditText shortDescInput;
    public EditText longDescInput;
    public TextView shortDescCounter;
    public TextView longDescCounter;
    public EditText tagInput;
    public TextView tagCounter;
    public LinearLayout suggestionLayout;
    public RecyclerView imageList;
    public RecyclerView suggestionList;
    public RecyclerView tagList;
    /**
     * Image names appended to the server URL built in ImageAdapter; they come first in the image
     * grid, before the newly picked bitmaps.
     */
    public ArrayList<String> existScreens;
    public ArrayList<Bitmap> screenBitmaps;
    /**
     * Tags stored lowercased and without the leading '#'; TagAdapter adds the '#' back only for
     * display.
     */
    public ArrayList<String> addedTags;
    /**
     * Pool searched by updateSuggestions; it stays empty unless setData receives a non-empty list.
     */
    public ArrayList<String> allTags;
    /**
     * Keeps whatever value setData loaded; saveData writes it back only when it is non-empty.
     */
    public String removeScreenSeq = "";
    public FlexboxLayoutManager flexLayoutManager;
    public SuggestionAdapter suggestionAdapter;
    public Context context;
    /**
     * Stays -1 until setData reads a shared_id other than -1; ImageAdapter puts it into the path
     * of each existing image.
     */
    public int sharedId = -1;

    public ShareMoreBlockInform(Context context) {
        super(context);
        this.existScreens = new ArrayList();
        this.screenBitmaps = new ArrayList();
        this.addedTags = new ArrayList();
        this.allTags = new ArrayList();
        // Must run before setData or any other method, because every view field is assigned there.
        initViews(context);
    }

    public void setCollectionSelected(String selectedGroup) {
    }

    /**
     * Shows raw, untrimmed lengths, while onTextChanged shows trimmed ones. setData needs this
     * method because its programmatic setText calls happen while no input has focus, so
     * onTextChanged skips every counter branch.
     */
    public final void updateCounters() {
        int lengthShort = shortDescInput.length();
        shortDescCounter.setText("(" + lengthShort + "/" + 80 + ")");
        int lengthLong = longDescInput.length();
        longDescCounter.setText("(" + lengthLong + "/" + 1024 + ")");
        int tagCount = addedTags.size();
        tagCounter.setText("(" + tagCount + "/" + 10 + ")");
    }

    public final void initViews(Context context) {
        this.context = context;
        // Inflates the layout into this view itself, so the findViewById calls below search this
        // view's own children.
        DialogViewInflater.inflate(context, this, R.layout.more_block_share_dialog);
        LayoutSizeHelper.apply(this, 600, 200, null);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(StringResolver.getInstance().getString(getContext(), R.string.share_title_more_block));
        ((TextView) findViewById(R.id.tv_block_name_hint)).setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_block));
        ((TextView) findViewById(R.id.tv_short_desc)).setText(StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_short_desc_title));
        ((TextView) findViewById(R.id.tv_long_desc)).setText(StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_long_desc_title));
        ((TextView) findViewById(R.id.tv_tag_title)).setText(StringResolver.getInstance().getString(getContext(), R.string.design_tag_title));
        ((TextView) findViewById(R.id.tv_image)).setText(StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_image_title));
        shortDescInput = (EditText) findViewById(R.id.edit_short_desc);
        // The same listener is attached to all three inputs, and onTextChanged tells them apart by
        // focus.
        shortDescInput.addTextChangedListener(this);
        shortDescInput.setHint(StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_short_desc_hint));
        longDescInput = (EditText) findViewById(R.id.edit_long_desc);
        longDescInput.addTextChangedListener(this);
        longDescInput.setHint(StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_long_desc_hint));
        tagInput = (EditText) findViewById(R.id.edit_tag);
        tagInput.addTextChangedListener(this);
        tagInput.setHint(StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_tag_hint));
        // Receives this view, so editor actions on the tag input can reach its methods.
        tagInput.setOnEditorActionListener(new TagInputEditorActionListener(this));
        blockNameView = (TextView) findViewById(R.id.tv_block_name);
        shortDescCounter = (TextView) findViewById(R.id.tv_short_desc_counter);
        longDescCounter = (TextView) findViewById(R.id.tv_long_desc_counter);
        tagCounter = (TextView) findViewById(R.id.tv_tag_counter);
        imageList = (RecyclerView) findViewById(R.id.rv_image);
        imageList.setHasFixedSize(true);
        // Four columns, but ImageAdapter never reports more than three cells.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
        imageList.setLayoutManager(gridLayoutManager);
        imageList.setAdapter(new ImageAdapter());
        // A wrapping row layout lets tag chips of different widths flow onto new lines.
        this.flexLayoutManager = new FlexboxLayoutManager(getContext());
        this.flexLayoutManager.setFlexDirection(FlexDirection.ROW);
        this.flexLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        this.flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
        this.flexLayoutManager.setAlignItems(AlignItems.STRETCH);
        tagList = (RecyclerView) findViewById(R.id.rv_tag);
        tagList.setLayoutManager(this.flexLayoutManager);
        tagList.setAdapter(new TagAdapter());
        suggestionAdapter = new SuggestionAdapter();
        suggestionList = (RecyclerView) findViewById(R.id.rv_suggestion);
        suggestionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        suggestionList.setAdapter(suggestionAdapter);
        suggestionLayout = (LinearLayout) findViewById(R.id.suggestion_container);
    }

    /**
     * Expects a non-empty string, since charAt(0) throws on an empty one. For example "#Java"
     * becomes "java" and is added, while "#" becomes "" and is then rejected by isNewTagValid as
     * empty.
     */
    public final void addTag(String tag) {
        // The limit is checked before any parsing, so once ten tags exist even an invalid entry
        // only produces the max-tags toast.
        if (addedTags.size() == 10) {
            ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_error_max_tags), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only one leading '#' is stripped, so "##a" leaves "#a", which isNewTagValid rejects.
        if (tag.charAt(0) == '#') {
            tag = tag.substring(1);
        }
        // The tag is lowercased with the default locale before validation, so the duplicate check
        // compares it with the stored lowercase tags.
        String lowerCaseTag = tag.toLowerCase(Locale.getDefault());
        if (isNewTagValid(lowerCaseTag)) {
            addedTags.add(lowerCaseTag);
            tagList.getAdapter().notifyDataSetChanged();
            // The tag list is made visible if it is currently GONE, so it appears once the first
            // tag is added.
            if (tagList.getVisibility() == View.GONE) {
                tagList.setVisibility(View.VISIBLE);
            }
            tagCounter.setText("(" + addedTags.size() + "/" + 10 + ")");
            // At exactly ten tags the counter turns red; below that it goes back to black.
            if (addedTags.size() == 10) {
                tagCounter.setTextColor(ContextCompat.getColor(context, R.color.red_600));
            } else {
                tagCounter.setTextColor(Color.parseColor("#000000"));
            }
            // Clearing the input runs onTextChanged again with an empty string, which hides the
            // suggestions; the next line then empties the suggestion list too.
            tagInput.setText("");
            updateSuggestions(tagInput.getText().toString());
        }
    }

    /**
     * Rebuilds the suggestions as every tag in allTags that contains the query as a substring,
     * ignoring case. For example the query "#Ja" becomes "ja" and matches both "java" and "ninja".
     */
    public final void updateSuggestions(String text) {
        if (text.length() > 0 && text.charAt(0) == '#') {
            text = text.substring(1);
        }
        String query = text.toLowerCase(Locale.getDefault());
        suggestionAdapter.suggestions.clear();
        // An empty query adds nothing, so the container is hidden below.
        if (query.length() > 0) {
            Iterator<String> it = allTags.iterator();
            while (it.hasNext()) {
                String tag = it.next();
                if (tag.toLowerCase().contains(query)) {
                    suggestionAdapter.suggestions.add(tag);
                }
            }
        }
        suggestionAdapter.notifyDataSetChanged();
        if (suggestionAdapter.getItemCount() == 0) {
            suggestionLayout.setVisibility(View.GONE);
        } else {
            suggestionLayout.setVisibility(View.VISIBLE);
            // Scrolls back to the top because the previous list may have been scrolled further
            // down.
            suggestionList.smoothScrollToPosition(0);
        }
    }

    /**
     * Runs three checks in order: empty, then any '#' character, then duplicate. Each failure
     * shows a toast and returns false. The first two also clear the input, but a duplicate leaves
     * the typed text in place.
     */
    public final boolean isNewTagValid(String tag) {
        if (tag.length() == 0) {
            ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_error_empty_tag), Toast.LENGTH_SHORT).show();
            tagInput.setText("");
            return false;
        }
        for (int i = 0; i < tag.length(); i++) {
            if (tag.charAt(i) == '#') {
                ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_error_invalid_tag), Toast.LENGTH_SHORT).show();
                tagInput.setText("");
                return false;
            }
        }
        // This is an exact comparison, which works because addTag lowercases the tag before
        // calling this method.
        Iterator<String> it = addedTags.iterator();
        while (it.hasNext()) {
            if (it.next().equals(tag)) {
                ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_error_duplicate_tag), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void saveData(ShareCollectionBean shareCollectionBean) {
        KeyboardUtil.hideKeyboard(getContext(), shortDescInput);
        KeyboardUtil.hideKeyboard(getContext(), longDescInput);
        KeyboardUtil.hideKeyboard(getContext(), tagInput);
        // Both descriptions are stored trimmed, matching the trimmed lengths that isValid checks.
        shareCollectionBean.collectionData.put("short_desc", shortDescInput.getText().toString().trim());
        shareCollectionBean.collectionData.put("long_desc", longDescInput.getText().toString().trim());
        // remove_screen_seq is written back only when a screenshot was removed; otherwise the key
        // stays as it was.
        if (removeScreenSeq.length() > 0) {
            shareCollectionBean.collectionData.put("remove_screen_seq", removeScreenSeq);
        }
        // The lists are assigned by reference, so the bean and this view share the same list
        // objects afterwards.
        shareCollectionBean.arrExistScreens = existScreens;
        shareCollectionBean.arrScreens = screenBitmaps;
        shareCollectionBean.arrAddedTags = addedTags;
    }

    public void showMessage(String message) {
        ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setRequestResult(Intent intent) {
        // Handles the image chosen in the chooser. If the path cannot be resolved, it returns
        // without a message.
        Uri imageUri = intent.getData();
        String imagePath = UriPathResolver.getPath(context, imageUri);
        if (imagePath == null) {
            return;
        }
        try {
            // Decoded through BitmapUtil with 512 by 512 passed in.
            Bitmap bitmap = BitmapUtil.decodeSampled(imagePath, 512, 512);
            // Turn the picture upright according to its EXIF orientation
            int rotation = 0;
            // Reading the tag defaults to -1 when it is missing. That value, and any orientation
            // other than the three rotations handled here, leaves the rotation at 0.
            switch (new ExifInterface(imagePath).getAttributeInt("Orientation", -1)) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
            // Adding to the list makes the new image appear in the grid after the existing ones,
            // or in place of the add cell once three cells are shown.
            screenBitmaps.add(BitmapUtil.rotate(bitmap, rotation));
            imageList.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_failed_to_load_image), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isValid() {
        // The checks run in order and stop at the first failure, so only one message is shown.
        // Tags are not required here.
        if (shortDescInput.getText().toString().trim().length() <= 0) {
            showMessage(StringResolver.getInstance().getString(context, R.string.design_shared_more_block_info_error_empty_short_desc));
            return false;
        } else if (shortDescInput.getText().toString().trim().length() > 80) {
            showMessage(StringResolver.getInstance().getString(context, R.string.design_shared_more_block_info_error_exceeding_max_length));
            return false;
        } else if (longDescInput.getText().toString().trim().length() > 1024) {
            showMessage(StringResolver.getInstance().getString(context, R.string.design_shared_more_block_info_error_exceeding_max_length));
            return false;
        } else if (existScreens.size() <= 0 && screenBitmaps.size() <= 0) {
            showMessage(StringResolver.getInstance().getString(getContext(), R.string.design_shared_more_block_info_error_image_required));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies each value only when it is present and non-empty, so the defaults stay in place
     * otherwise: sharedId stays -1 and the lists stay empty.
     */
    public void setData(ShareCollectionBean shareCollectionBean) {
        if (shareCollectionBean.collectionData.containsKey("shared_id") && MapValueReader.getInt(shareCollectionBean.collectionData, "shared_id") != -1) {
            sharedId = MapValueReader.getInt(shareCollectionBean.collectionData, "shared_id");
        }
        if (shareCollectionBean.collectionData.containsKey("block_name") && MapValueReader.getString(shareCollectionBean.collectionData, "block_name").length() > 0) {
            blockNameView.setText(MapValueReader.getString(shareCollectionBean.collectionData, "block_name"));
        }
        if (shareCollectionBean.collectionData.containsKey("short_desc") && MapValueReader.getString(shareCollectionBean.collectionData, "short_desc").length() > 0) {
            shortDescInput.setText(MapValueReader.getString(shareCollectionBean.collectionData, "short_desc"));
        }
        if (shareCollectionBean.collectionData.containsKey("long_desc") && MapValueReader.getString(shareCollectionBean.collectionData, "long_desc").length() > 0) {
            longDescInput.setText(MapValueReader.getString(shareCollectionBean.collectionData, "long_desc"));
        }
        if (shareCollectionBean.collectionData.containsKey("remove_screen_seq") && MapValueReader.getString(shareCollectionBean.collectionData, "remove_screen_seq").length() > 0) {
            removeScreenSeq = MapValueReader.getString(shareCollectionBean.collectionData, "remove_screen_seq");
        }
        // Non-empty lists replace the view's own lists by reference, so later edits here change
        // the bean's lists directly.
        if (shareCollectionBean.arrExistScreens.size() > 0) {
            existScreens = shareCollectionBean.arrExistScreens;
        }
        if (shareCollectionBean.arrScreens.size() > 0) {
            screenBitmaps = shareCollectionBean.arrScreens;
        }
        if (shareCollectionBean.arrAddedTags.size() > 0) {
            addedTags = shareCollectionBean.arrAddedTags;
        }
        if (shareCollectionBean.arrAllTags.size() > 0) {
            allTags = shareCollectionBean.arrAllTags;
        }
        // Called explicitly because the setText calls above run without focus, so onTextChanged
        // updates no counter.
        updateCounters();
        imageList.getAdapter().notifyDataSetChanged();
        tagList.getAdapter().notifyDataSetChanged();
        // The tag list is only shown here; it is never hidden when the bean has no tags.
        if (addedTags.size() > 0) {
            tagList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Only the focused input is handled, so text set while no input has focus updates nothing
     * here.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (shortDescInput.isFocused()) {
            // Counts the trimmed length, and the color turns red only past 80, so exactly 80
            // characters stay black.
            shortDescCounter.setText("(" + charSequence.toString().trim().length() + "/" + 80 + ")");
            if (charSequence.toString().trim().length() > 80) {
                shortDescCounter.setTextColor(ContextCompat.getColor(context, R.color.red_600));
            } else {
                shortDescCounter.setTextColor(Color.parseColor("#000000"));
            }
        } else if (longDescInput.isFocused()) {
            longDescCounter.setText("(" + charSequence.toString().trim().length() + "/" + 1024 + ")");
            if (charSequence.toString().trim().length() > 1024) {
                longDescCounter.setTextColor(ContextCompat.getColor(context, R.color.red_600));
            } else {
                longDescCounter.setTextColor(Color.parseColor("#000000"));
            }
        } else if (tagInput.isFocused()) {
            // An empty tag input hides the suggestions and stops here. This is also the path taken
            // when addTag or isNewTagValid clear the input.
            if (charSequence.toString().length() == 0) {
                suggestionLayout.setVisibility(View.GONE);
                return;
            }
            // A trailing space commits the typed tag
            if (charSequence.toString().charAt(charSequence.length() - 1) == ' ') {
                // For example typing "#Java " commits "#Java", which addTag stores as "java". A
                // space on its own is cleared instead of being added.
                String tag = charSequence.toString().trim();
                if (tag.length() > 0) {
                    addTag(tag);
                } else {
                    tagInput.setText("");
                }
            }
            // Runs after a commit as well, using the text as it was before addTag cleared the
            // input.
            updateSuggestions(charSequence.toString());
        }
    }

    /**
     * Shows existing images first, then new bitmaps, then an add cell. Each cell's picker and menu
     * buttons are wired up when the holder is created.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        public int selectedIndex = -1;

        public ImageAdapter() {
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView pickButton;
            public ImageView menuButton;

            public ImageViewHolder(View view) {
                super(view);
                pickButton = (ImageView) view.findViewById(R.id.imgSearch);
                menuButton = (ImageView) view.findViewById(R.id.btnRequestScreen);
                pickButton.setOnClickListener(new PickButtonClickListener(this, ImageAdapter.this));
                menuButton.setOnClickListener(new MenuButtonClickListener(this, ImageAdapter.this));
            }

            public final void pickImage() {
                // Opens the system image picker for external media, limited to image types.
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                ((ShareMoreBlockActivity) context).startActivityForResult(Intent.createChooser(intent, StringResolver.getInstance().getString(context, R.string.common_word_select_image)), 468);
            }

            /**
             * Builds a confirmation dialog; the remove and cancel listeners each receive this
             * holder and the dialog.
             */
            public final void showImageMenu() {
                AppDialog dialog = new AppDialog((ShareMoreBlockActivity) context);
                dialog.setTitle(StringResolver.getInstance().getString(context, R.string.design_share_action));
                dialog.setIcon(R.drawable.ic_not_interested_white_24dp);
                dialog.setMessage(StringResolver.getInstance().getString(context, R.string.share_message_delete_image));
                dialog.setPositiveButton(StringResolver.getInstance().getString(context, R.string.common_word_remove), new ImageMenuDeleteListener(this, dialog));
                dialog.setNegativeButton(StringResolver.getInstance().getString(context, R.string.common_word_cancel), new ImageMenuCancelListener(this, dialog));
                dialog.show();
            }
        }

        // Existing and new images plus one "add" cell, but never more than three cells
        @Override
        public int getItemCount() {
            // For example one existing image and one new image give three cells, with the add cell
            // last. Two existing images and one new image would give four, which is capped at
            // three, so no add cell appears.
            int number = existScreens.size() + screenBitmaps.size() + 1;
            return number < 3 ? number : 3;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_block_image_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ImageViewHolder imageViewHolder, int position) {
            // Positions past the last image are the add cell. Its menu button is made INVISIBLE
            // rather than GONE, so the cell keeps its layout space.
            if (position >= existScreens.size() + screenBitmaps.size()) {
                imageViewHolder.menuButton.setVisibility(View.INVISIBLE);
                imageViewHolder.pickButton.setScaleType(ImageView.ScaleType.CENTER);
                imageViewHolder.pickButton.setImageResource(R.drawable.ic_add_white_24dp);
                imageViewHolder.pickButton.setRotation(0.0f);
            } else if (position < existScreens.size()) {
                imageViewHolder.menuButton.setVisibility(View.VISIBLE);
                imageViewHolder.pickButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                StringBuilder sb = new StringBuilder();
                // For example with sharedId 1234 the path is shared_more_block/4/1234/ followed by
                // the image name, because the subfolder is sharedId modulo 10.
                sb.append(ServerApi.baseUrl() + "shared_more_block/");
                sb.append(sharedId % 10);
                sb.append("/");
                sb.append(sharedId);
                sb.append("/");
                sb.append(existScreens.get(position));
                String url = sb.toString();
                // The signature becomes part of Glide's cache key. A load failure shows the
                // no-image drawable instead.
                Glide.with(context).load(url).signature(SharedCollectionDetailActivity.getImageSignature()).centerCrop().error(R.drawable.ic_no_image_256px).into(imageViewHolder.pickButton);
            } else {
                imageViewHolder.menuButton.setVisibility(View.VISIBLE);
                imageViewHolder.pickButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // New bitmaps come after the existing images, so the position is shifted back by
                // the count of existing ones.
                imageViewHolder.pickButton.setImageBitmap(screenBitmaps.get(position - existScreens.size()));
            }
        }
    }

    /**
     * Draws one colored chip for each entry in addedTags; a click listener is attached to each
     * chip's container.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        public int selectedIndex = -1;

        public TagAdapter() {
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout tagContainer;
            public ImageView tagIcon;
            public TextView tagText;

            public TagViewHolder(View view) {
                super(view);
                tagContainer = (LinearLayout) view.findViewById(R.id.tag_container);
                tagText = (TextView) view.findViewById(R.id.tv_tag);
                tagIcon = (ImageView) view.findViewById(R.id.iv_icon);
                tagContainer.setOnClickListener(new TagItemClickListener(this, TagAdapter.this));
            }
        }

        @Override
        public int getItemCount() {
            return addedTags.size();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new TagViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_block_tag_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(TagViewHolder tagViewHolder, int position) {
            tagViewHolder.tagIcon.setVisibility(View.VISIBLE);
            // The '#' is added only for display, since stored tags do not include it.
            String tagLabel = "#" + addedTags.get(position);
            setTagColor(tagViewHolder.tagContainer, position);
            tagViewHolder.tagText.setText(tagLabel);
        }

        // Tag backgrounds cycle through six colors
        public void setTagColor(View view, int index) {
            // Calling mutate means that changing the color does not affect other views that share
            // this background's state. The cast requires the background to be a GradientDrawable.
            GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
            // For example position 7 gives 7 % 6 = 1, which is cyan. The stroke is one pixel wide
            // and the same color as the fill.
            switch (index % 6) {
                case 0:
                    drawable.setColor(getResources().getColor(R.color.blue_600));
                    drawable.setStroke(1, getResources().getColor(R.color.blue_600));
                    return;
                case 1:
                    drawable.setColor(getResources().getColor(R.color.cyan_600));
                    drawable.setStroke(1, getResources().getColor(R.color.cyan_600));
                    return;
                case 2:
                    drawable.setColor(getResources().getColor(R.color.green_600));
                    drawable.setStroke(1, getResources().getColor(R.color.green_600));
                    return;
                case 3:
                    drawable.setColor(getResources().getColor(R.color.deep_orange_600));
                    drawable.setStroke(1, getResources().getColor(R.color.deep_orange_600));
                    return;
                case 4:
                    drawable.setColor(getResources().getColor(R.color.purple_600));
                    drawable.setStroke(1, getResources().getColor(R.color.purple_600));
                    return;
                case 5:
                    drawable.setColor(getResources().getColor(R.color.red_600));
                    drawable.setStroke(1, getResources().getColor(R.color.red_600));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The suggestions list is filled directly by updateSuggestions, which then calls
     * notifyDataSetChanged.
     */
    public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {
        public int selectedIndex = -1;
        public ArrayList<String> suggestions = new ArrayList<>();

        public SuggestionAdapter() {
        }

        public class SuggestionViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout suggestionContainer;
            public TextView suggestionText;

            public SuggestionViewHolder(View view) {
                super(view);
                suggestionContainer = (LinearLayout) view.findViewById(R.id.suggestion_container);
                // Each row's click listener is given this holder and the adapter, so a click can
                // find which suggestion was chosen.
                suggestionContainer.setOnClickListener(new SuggestionClickListener(this, SuggestionAdapter.this));
                suggestionText = (TextView) view.findViewById(R.id.tv_suggestion);
            }
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new SuggestionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_block_tag_suggest_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder suggestionViewHolder, int position) {
            suggestionViewHolder.suggestionText.setText(suggestions.get(position));
        }
    }
}
