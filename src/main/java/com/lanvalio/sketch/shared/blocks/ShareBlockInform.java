/*
 * Backs the block-sharing form in a share wizard: a LinearLayout that collects a short and a long
 * description, up to three screenshots and up to ten tags, and reports input problems with toasts.
 * The host fills it from a ShareCollectionBean with setData, checks it with isValid and writes it
 * back with saveData. One TextWatcher serves all three text fields and tells them apart by focus,
 * updating length counters and driving tag entry and suggestion filtering. Three nested
 * RecyclerView adapters read the outer lists directly: existing server screenshots followed by
 * newly picked bitmaps, added tags, and filtered suggestions. Picked images come back through
 * setRequestResult, which decodes them, rotates them by their EXIF orientation and appends them to
 * the screenshot list.
 */
package com.lanvalio.sketch.shared.blocks;

import app.core.util.BitmapUtil;
import app.common.util.BlockInformView;
import app.core.util.KeyboardUtil;
import app.core.util.DialogNegativeListener;
import app.core.util.DialogPositiveListener;
import app.common.util.DialogViewInflater;
import app.common.util.LayoutSizeHelper;
import app.common.util.MapValueReader;
import app.core.util.ScreenAddClickListener;
import app.core.util.ScreenRemoveClickListener;
import app.common.util.StringResolver;
import app.core.util.SuggestClickListener;
import app.core.util.TagClickListener;
import app.core.util.TagEditorActionListener;
import a.a.a.AppDialog;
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

import a.a.a.ServerApi;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.shared.ShareCollectionActivity;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.Locale;

public class ShareBlockInform extends LinearLayout implements BlockInformView, TextWatcher
{
    public TextView blockNameView;
    public TextView longDescCounter;
    public EditText longDescEdit;
    public TextView shortDescCounter;
    public EditText shortDescEdit;
    public EditText tagEdit;
    public TextView tagCounter;

    public RecyclerView screenRecycler;
    public RecyclerView tagRecycler;
    public FlexboxLayoutManager flexLayoutManager;
    public RecyclerView suggestRecycler;
    public SuggestAdapter suggestAdapter;
    public LinearLayout suggestLayout;
    /**
     * File names of screenshots already on the server; ScreenAdapter appends each one to a URL
     * built from screenFolder and sharedId, and lists them before the new bitmaps.
     */
    public ArrayList<String> existScreens = new ArrayList();
    /**
     * Tags the user has added, stored lowercase with any leading '#' removed; addTag keeps at most
     * ten and rejects duplicates, and TagAdapter shows one chip per entry.
     */
    public ArrayList<String> addedTags = new ArrayList();
    /**
     * Screenshots picked on this device and not yet uploaded; they follow existScreens in the
     * screen grid, so their adapter index is shifted by existScreens.size().
     */
    public ArrayList<Bitmap> screenBitmaps = new ArrayList();
    /**
     * Pool of known tags that filterSuggestions searches; it is only replaced by setData and never
     * changed here.
     */
    public ArrayList<String> allTags = new ArrayList();
    public String removeScreenSeq = "";
    // Server folder of the shared item's screenshots; the view wizard sets "shared_view/".
    public String screenFolder = "shared_block/";
    /**
     * Id of the shared item; -1 means none was supplied, and it forms two path segments of each
     * existing screenshot's URL.
     */
    public int sharedId = -1;
    public Context context;

    public ShareBlockInform(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Refreshes all three counters in the form "(length/limit)", using the raw EditText lengths,
     * so surrounding spaces count here although onTextChanged and isValid use trimmed lengths.
     */
    public final void updateCounters() {
        int shortLen = shortDescEdit.length();
        shortDescCounter.setText("(" + shortLen + "/" + 80 + ")");

        int longLen = longDescEdit.length();
        longDescCounter.setText("(" + longLen + "/" + 1024 + ")");

        int tagCount = addedTags.size();
        tagCounter.setText("(" + tagCount + "/" + 10 + ")");
    }

    /**
     * Must run before any other method, since every view field and adapter is looked up or created
     * here after the layout is inflated into this view.
     */
    public final void initView(Context context) {
        this.context = context;

        DialogViewInflater.inflate(context, this, R.layout.share_block_inform);
        LayoutSizeHelper.apply(this, 600, 200, null);

        ((TextView) findViewById(R.id.tv_title_collection_name)).setText(StringResolver.getInstance().getString(getContext(), R.string.share_inform_label_name));
        ((TextView) findViewById(R.id.tv_title_short_description)).setText(StringResolver.getInstance().getString(getContext(), R.string.design_share_upload_label_title));
        ((TextView) findViewById(R.id.tv_desc_short_description)).setText(StringResolver.getInstance().getString(getContext(), R.string.design_share_upload_label_short_desc));
        ((TextView) findViewById(R.id.tv_title_long_description)).setText(StringResolver.getInstance().getString(getContext(), R.string.share_inform_title_long_desc));
        ((TextView) findViewById(R.id.tv_title_screen)).setText(StringResolver.getInstance().getString(getContext(), R.string.share_inform_title_screen));
        ((TextView) findViewById(R.id.tv_desc_screen)).setText(StringResolver.getInstance().getString(getContext(), R.string.share_inform_desc_screen));

        // The same watcher (this) is registered on all three fields; onTextChanged decides which
        // one changed by checking focus.
        shortDescEdit = findViewById(R.id.edt_shortdescription);
        shortDescEdit.addTextChangedListener(this);
        shortDescEdit.setHint(StringResolver.getInstance().getString(getContext(), R.string.share_inform_hint_short_desc));

        longDescEdit = findViewById(R.id.edt_longdescription);
        longDescEdit.addTextChangedListener(this);
        longDescEdit.setHint(StringResolver.getInstance().getString(getContext(), R.string.share_inform_hint_long_desc));

        tagEdit = findViewById(R.id.edt_tag);
        tagEdit.addTextChangedListener(this);
        tagEdit.setHint(StringResolver.getInstance().getString(getContext(), R.string.share_inform_hint_tag));
        // The editor action on the tag field is handled by TagEditorActionListener, which is given
        // this form.
        tagEdit.setOnEditorActionListener(new TagEditorActionListener(this));

        blockNameView = findViewById(R.id.block_name);
        shortDescCounter = findViewById(R.id.text_short_counter);
        longDescCounter = findViewById(R.id.text_long_counter);
        tagCounter = findViewById(R.id.text_tag_counter);

        screenRecycler = findViewById(R.id.list_screen);
        screenRecycler.setHasFixedSize(true);

        // Screenshots are laid out four per row, although ScreenAdapter never reports more than
        // three items.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
        screenRecycler.setLayoutManager(gridLayoutManager);
        screenRecycler.setAdapter(new ScreenAdapter());

        // Tag chips flow left to right and wrap onto new lines when a row fills.
        flexLayoutManager = new FlexboxLayoutManager(getContext());
        flexLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexLayoutManager.setAlignItems(AlignItems.STRETCH);

        tagRecycler = findViewById(R.id.list_tag);
        tagRecycler.setLayoutManager(flexLayoutManager);
        tagRecycler.setAdapter(new TagAdapter());

        suggestAdapter = new SuggestAdapter();
        suggestRecycler = findViewById(R.id.list_suggest);
        suggestRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL,  false));
        suggestRecycler.setAdapter(suggestAdapter);

        // Container whose visibility filterSuggestions and onTextChanged toggle to show or hide
        // the suggestion list.
        suggestLayout = findViewById(R.id.layout_suggest);
    }

    /**
     * Copies only the values that are present and non-empty, so missing keys, empty strings, a
     * shared_id of -1 or empty lists leave the current values untouched.
     */
    public void setData(ShareCollectionBean data) {
        if (data.collectionData.containsKey("shared_id")
                && MapValueReader.getInt(data.collectionData, "shared_id") != -1) {
            this.sharedId = MapValueReader.getInt(data.collectionData, "shared_id");
        }

        if (data.collectionData.containsKey("block_name")
                && MapValueReader.getString(data.collectionData, "block_name").length() > 0) {
            blockNameView.setText(MapValueReader.getString(data.collectionData, "block_name"));
        }

        if (data.collectionData.containsKey("short_desc") && MapValueReader.getString(data.collectionData, "short_desc").length() > 0) {
            shortDescEdit.setText(MapValueReader.getString(data.collectionData, "short_desc"));
        }

        if (data.collectionData.containsKey("long_desc") && MapValueReader.getString(data.collectionData, "long_desc").length() > 0) {
            longDescEdit.setText(MapValueReader.getString(data.collectionData, "long_desc"));
        }

        if (data.collectionData.containsKey("remove_screen_seq") && MapValueReader.getString(data.collectionData, "remove_screen_seq").length() > 0) {
            removeScreenSeq = MapValueReader.getString(data.collectionData, "remove_screen_seq");
        }

        // The bean's lists are assigned by reference, not copied, so later edits here change the
        // same list objects the bean holds.
        if (data.arrExistScreens.size() > 0) {
            existScreens = data.arrExistScreens;
        }

        if (data.arrScreens.size() > 0) {
            screenBitmaps = data.arrScreens;
        }

        if (data.arrAddedTags.size() > 0) {
            addedTags = data.arrAddedTags;
        }

        if (data.arrAllTags.size() > 0) {
            allTags = data.arrAllTags;
        }

        // Called explicitly because text set on fields that are not focused does not update
        // counters in onTextChanged.
        updateCounters();

        screenRecycler.getAdapter().notifyDataSetChanged();
        tagRecycler.getAdapter().notifyDataSetChanged();

        // The tag list is only made visible here, never hidden, when the data brings at least one
        // tag.
        if (addedTags.size() > 0) {
            tagRecycler.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void saveData(ShareCollectionBean data) {
        // Hides the keyboard for every field before the values are read, whichever field currently
        // holds it.
        KeyboardUtil.hideKeyboard(this.getContext(), shortDescEdit);
        KeyboardUtil.hideKeyboard(this.getContext(), longDescEdit);
        KeyboardUtil.hideKeyboard(this.getContext(), tagEdit);
        // Descriptions are stored trimmed, matching the trimmed lengths isValid checks.
        data.collectionData.put("short_desc", shortDescEdit.getText().toString().trim());
        data.collectionData.put("long_desc", longDescEdit.getText().toString().trim());

        // remove_screen_seq is written back only when a screen was removed. Otherwise the key is
        // left as it was.
        if (this.removeScreenSeq.length() > 0) {
            data.collectionData.put("remove_screen_seq", this.removeScreenSeq);
        }

        // Hands the same list objects back to the bean, so tags and screenshots added here reach
        // it without copying.
        data.arrExistScreens = existScreens;
        data.arrScreens = screenBitmaps;
        data.arrAddedTags = addedTags;
    }

    public void showToast(String msg) {
        ToastUtil.makeText(this.getContext(), msg, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing a single toast: empty
     * short description, short description over 80, long description over 1024 (all after
     * trimming), then no screenshot at all. One existing or one new screenshot is enough to pass.
     */
    @Override
    public boolean isValid() {
        if (shortDescEdit.getText().toString().trim().length() <= 0)
        {
            showToast(StringResolver.getInstance()
                    .getString(context, R.string.share_inform_error_empty_short_desc));
            return false;
        } else if (shortDescEdit.getText().toString()
                .trim().length() > 80)
        {
            showToast(StringResolver.getInstance()
                    .getString(context, R.string.share_inform_error_too_long));
            return false;
        } else if (longDescEdit.getText().toString()
                .trim().length() > 1024)
        {
            showToast(StringResolver.getInstance()
                    .getString(context, R.string.share_inform_error_too_long));
            return false;
        } else if (existScreens.size() <= 0 && screenBitmaps.size() <= 0)
        {
            showToast(StringResolver.getInstance()
                    .getString(this.getContext(), R.string.share_inform_error_image_required));
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Gatekeeper used by addTag on the already normalized tag. Empty tags and tags containing '#'
     * anywhere clear the tag field; a duplicate is rejected with the typed text kept. For example
     * "##a" has one '#' stripped by addTag, leaves "#a", and is rejected here.
     */
    public final boolean isTagAllowed(String tag)
    {
        if(tag.length() == 0)
        {
            ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.share_inform_error_empty_tag), Toast.LENGTH_SHORT).show();
            tagEdit.setText("");
            return false;
        }

        for(int i = 0; i < tag.length(); i++)
        {
            if(tag.charAt(i) == '#')
            {
                ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.share_inform_error_invalid_tag), Toast.LENGTH_SHORT).show();
                tagEdit.setText("");
                return false;
            }
        }

        // The comparison is exact, which works because addTag lowercases the tag before calling
        // this method and every stored tag went through the same step.
        for(String addedTag : addedTags) {
            if(addedTag.equals(tag))
            {
                ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.share_inform_error_duplicate_tag), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * The limit check comes first, so when ten tags are present nothing is added and the typed
     * text stays in the field.
     */
    public final void addTag(String tag)
    {
        if(addedTags.size() == 10)
        {
            ToastUtil.makeText(getContext(), StringResolver.getInstance().getString(getContext(), R.string.share_inform_error_max_tags), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only one leading '#' is stripped: "#Android" becomes "android" after the lowercase step
        // below.
        if(tag.charAt(0) == '#')
        {
            tag = tag.substring(1);
        }

        // Tags are lowercased before this check, so the duplicate test compares them with the
        // stored lowercase tags.
        tag = tag.toLowerCase(Locale.getDefault());
        if(!isTagAllowed(tag)) {
            return;
        }

        addedTags.add(tag);
        tagRecycler.getAdapter().notifyDataSetChanged();

        if(tagRecycler.getVisibility() == View.GONE)
        {
            tagRecycler.setVisibility(View.VISIBLE);
        }

        // The counter turns the tag_5 color once the list reaches ten and black otherwise.
        tagCounter.setText("(" + addedTags.size() + "/" + 10 + ")");

        if(addedTags.size() == 10)
        {
            tagCounter.setTextColor(ContextCompat.getColor(context, R.color.tag_5));
        } else
        {
            tagCounter.setTextColor(Color.parseColor("#000000"));
        }

        // Clearing the field fires onTextChanged with empty text, and the following call with the
        // now-empty text then clears and hides the suggestions.
        tagEdit.setText("");
        filterSuggestions(tagEdit.getText().toString());
    }

    /**
     * Rebuilds the suggestion list from allTags by case-insensitive substring match, ignoring one
     * leading '#' in the query. For example the query "#And" becomes "and" and matches "Android"
     * and "Handler", which keep their original case. An empty query yields no suggestions, which
     * hides the list.
     */
    public final void filterSuggestions(String query)
    {
        if(query.length() > 0 && query.charAt(0) == '#')
        {
            query = query.substring(1);
        }

        query = query.toLowerCase(Locale.getDefault());
        suggestAdapter.suggestions.clear();

        if(query.length() > 0)
        {
            for (String curTag : allTags) {
                if (curTag.toLowerCase().contains(query)) {
                    suggestAdapter.suggestions.add(curTag);
                }
            }
        }

        suggestAdapter.notifyDataSetChanged();

        if(suggestAdapter.getItemCount() == 0)
        {
            suggestLayout.setVisibility(View.GONE);
        } else
        {
            suggestLayout.setVisibility(View.VISIBLE);
            // Scrolls back to the top so the best-placed suggestion is visible after each
            // refilter.
            suggestRecycler.smoothScrollToPosition(0);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Because one watcher serves all three fields, the changed field is identified by focus; a
     * change made while none of them is focused updates nothing here. The description counters use
     * trimmed length and switch to the tag_5 color past their limits (80 and 1024).
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if(shortDescEdit.isFocused()) {
            shortDescCounter.setText("(" + s.toString().trim().length() + "/" + 80 + ")");
            if(s.toString().trim().length() > 80)
            {
                shortDescCounter.setTextColor(ContextCompat.getColor(context, R.color.tag_5));
            } else
            {
                shortDescCounter.setTextColor(Color.parseColor("#000000"));
            }
        }
        else if(longDescEdit.isFocused()) {
            longDescCounter.setText("(" + s.toString().trim().length() + "/" + 1024 + ")");
            if(s.toString().trim().length() > 1024)
            {
                longDescCounter.setTextColor(ContextCompat.getColor(context, R.color.tag_5));
            } else
            {
                longDescCounter.setTextColor(Color.parseColor("#000000"));
            }
        }
        else if(tagEdit.isFocused())
        {
            // Empty tag text hides suggestions and stops here, which also covers the clearing done
            // by addTag and isTagAllowed.
            if(s.toString().length() == 0)
            {
                suggestLayout.setVisibility(View.GONE);
                return;
            }

            // A trailing space completes the tag being typed
            if(s.toString().charAt(s.length() - 1) == ' ')
            {
                // Trimming removes the completing space; text made only of spaces yields an empty
                // tag, so the field is simply cleared instead of being added.
                String tag = s.toString().trim();
                if(tag.length() > 0)
                {
                    addTag(tag);
                } else
                {
                    tagEdit.setText("");
                }
            }
            filterSuggestions(s.toString());
        }
    }

    public void afterTextChanged(Editable editable)
    {

    }

    /**
     * Any failure while decoding or reading EXIF shows a load-failure toast and adds nothing; a
     * URI that resolves to no file path is ignored silently.
     */
    @Override
    public void setRequestResult(Intent data) {
        Uri uri = data.getData();
        String imagePath = UriPathResolver.getPath(context, uri);
        if(imagePath == null) return;

        try {
            // The decoded image is requested at a 512 by 512 size, and its EXIF orientation tag is
            // then read from the same file path.
            Bitmap bitmap = BitmapUtil.decodeSampled(imagePath, 512, 512);
            ExifInterface exif = new ExifInterface(imagePath);
            int exifOrientation = exif.getAttributeInt("Orientation", -1);

            int degrees = 0;
            // Any orientation not listed below, including the -1 returned when the tag is missing,
            // leaves the image unrotated.
            switch(exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }

            // The rotated bitmap is appended after earlier picks, so it shows in the grid after
            // all existing and previously added screenshots.
            screenBitmaps.add(BitmapUtil.rotate(bitmap, degrees));
            screenRecycler.getAdapter().notifyDataSetChanged();
        } catch (Exception ignore) {
            Toast.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_failed_to_load_image), Toast.LENGTH_LONG).show();
        }
    }

    public void setCollectionSelected(String s) {
    }

    /**
     * Shows existing screenshots first, then new bitmaps, then an add slot while room remains. For
     * example one existing and one new screenshot give positions 0 (server image), 1
     * (screenBitmaps[0]) and 2 (add slot).
     */
    public class ScreenAdapter extends RecyclerView.Adapter<ScreenAdapter.ScreenViewHolder>
    {
        public int selectedPosition = -1;

        public ScreenAdapter()
        {
        }

        /**
         * The count is capped at three: two screenshots give 2 + 1 = 3 items with the add slot
         * last, while three or more give exactly 3 items and no add slot.
         */
        public int getItemCount()
        {
            // At most three slots; one extra slot for adding while fewer than three screens exist
            if(existScreens.size() + screenBitmaps.size() >= 3)
            {
                return 3;
            } else
            {
                return existScreens.size() + screenBitmaps.size() + 1;
            }
        }

        @Override
        public void onBindViewHolder(ScreenViewHolder holder, int position)
        {
            // Positions past the last screenshot are the add slot: a centered plus icon with the
            // remove button hidden but still taking up space.
            if(position >= existScreens.size() + screenBitmaps.size())
            {
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.screenImage.setScaleType(android.widget.ImageView.ScaleType.CENTER);
                holder.screenImage.setImageResource(R.drawable.add_96);
                // Rotation is reset because this recycled view may have been rotated when it was
                // bound before.
                holder.screenImage.setRotation(0f);
            } else if(position < existScreens.size())
            {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.screenImage.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                // The URL is base URL, folder, sharedId modulo 10, sharedId, then file name; for
                // sharedId 1234 and "a.png" the path is shared_block/4/1234/a.png.
                String imageUrl = ServerApi.baseUrl() + screenFolder + sharedId % 10 + "/" + sharedId + "/" + existScreens.get(position);
                // The image signature from SharedCollectionDetailActivity is part of Glide's cache
                // key, and a default project drawable replaces images that fail to load.
                Glide.with(context).load(imageUrl).signature(SharedCollectionDetailActivity.getImageSignature()).centerCrop().error(R.drawable.ic_default_project).into(holder.screenImage);
            } else
            {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.screenImage.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                // New bitmaps are indexed after existing screens, so position minus
                // existScreens.size() gives their index in screenBitmaps.
                holder.screenImage.setImageBitmap(screenBitmaps.get(position - existScreens.size()));
            }
        }

        @Override
        public ScreenViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_screen, parent, false);
            return new ScreenViewHolder(root);
        }

        public class ScreenViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView screenImage;
            public ImageView removeButton;

            public ScreenViewHolder(View view)
            {
                super(view);
                screenImage = view.findViewById(R.id.manage_screen_img);
                removeButton = view.findViewById(R.id.manage_screen_btn_remove);
                // Both listeners receive this holder and its adapter so they can use the holder's
                // position and the methods below.
                screenImage.setOnClickListener(new ScreenAddClickListener(this, ScreenAdapter.this));
                removeButton.setOnClickListener(new ScreenRemoveClickListener(this, ScreenAdapter.this));
            }

            /**
             * Opens a chooser for any image from external media storage; the context must be a
             * ShareCollectionActivity, which starts the request with code 468.
             */
            public final void pickImage()
            {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                ((ShareCollectionActivity) context).startActivityForResult(Intent.createChooser(photoPickerIntent, StringResolver.getInstance().getString(context, R.string.common_word_select_image)), 468);
            }

            /**
             * Asks for confirmation before a screenshot is removed; the OK and Cancel listeners
             * are given this holder and the dialog.
             */
            public final void showImageOptions()
            {
                // The dialog needs the hosting share wizard activity.
                AppDialog dialog = new AppDialog((ShareCollectionActivity) context);
                dialog.setTitle(StringResolver.getInstance().getString(context, R.string.share_remove_screen_title));

                dialog.setIcon(R.drawable.ic_dialog_delete);
                dialog.setMessage(StringResolver.getInstance().getString(context, R.string.share_remove_screen_message));
                dialog.setPositiveButton(StringResolver.getInstance().getString(context, R.string.common_word_ok), new DialogPositiveListener(this, dialog));
                dialog.setNegativeButton(StringResolver.getInstance().getString(context, R.string.common_word_cancel), new DialogNegativeListener(this, dialog));

                dialog.show();
            }
        }
    }

    /**
     * Shows every added tag as a removable chip with a '#' prefix, colored by position.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder>
    {
        public int selectedPosition = -1;

        public TagAdapter()
        {}

        @Override
        public int getItemCount()
        {
            return addedTags.size();
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position)
        {
            holder.tagRemove.setVisibility(View.VISIBLE);
            String newTagText = "#" + addedTags.get(position);
            applyTagColor(holder.tagLayout, position);
            holder.tagText.setText(newTagText);
        }

        /**
         * Colors cycle through six fills by position modulo 6, so position 7 uses the deep orange
         * of case 1. The background is mutated first so that recoloring one chip does not change
         * the shared drawable of other chips.
         */
        public void applyTagColor(View tagLayout, int position)
        {
            GradientDrawable bg = (GradientDrawable) tagLayout.getBackground().mutate();
            switch(position % 6)
            {
                case 0:
                    bg.setColor(getResources().getColor(R.color.blue_8));
                    bg.setStroke(1, getResources().getColor(R.color.blue_8));
                    break;

                case 1:
                    bg.setColor(getResources().getColor(R.color.deep_orange_8));
                    bg.setStroke(1, getResources().getColor(R.color.deep_orange_8));
                    break;

                case 2:
                    bg.setColor(getResources().getColor(R.color.deep_purple_8));
                    bg.setStroke(1, getResources().getColor(R.color.deep_purple_8));
                    break;

                case 3:
                    bg.setColor(getResources().getColor(R.color.light_green_8));
                    bg.setStroke(1, getResources().getColor(R.color.light_green_8));
                    break;

                case 4:
                    bg.setColor(getResources().getColor(R.color.amber_8));
                    bg.setStroke(1, getResources().getColor(R.color.amber_8));
                    break;

                case 5:
                    bg.setColor(getResources().getColor(R.color.pink_8));
                    bg.setStroke(1, getResources().getColor(R.color.pink_8));
                    break;

                default:
                    break;
            }
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.managet_block_tag_chip, parent, false);
            return new TagViewHolder(itemView);
        }

        public class TagViewHolder extends RecyclerView.ViewHolder
        {
            public LinearLayout tagLayout;
            public TextView tagText;
            public ImageView tagRemove;

            public TagViewHolder(View itemView)
            {
                super(itemView);
                tagLayout = itemView.findViewById(R.id.ll_whole_chip);
                tagText = itemView.findViewById(R.id.text_tag);
                tagRemove = itemView.findViewById(R.id.img_btn_remove);
                // Clicks on the whole chip go to TagClickListener with this holder and adapter.
                tagLayout.setOnClickListener(new TagClickListener(this, TagAdapter.this));
            }
        }
    }

    /**
     * Lists the matching tags that filterSuggestions fills; the outer form clears and refills this
     * list on every query.
     */
    public class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.SuggestViewHolder>
    {
        public int selectedPosition = -1;
        public ArrayList<String> suggestions = new ArrayList<>();

        public SuggestAdapter()
        {
        }

        public int getItemCount()
        {
            return suggestions.size();
        }

        @Override
        public void onBindViewHolder(SuggestViewHolder holder, int position)
        {
            holder.itemText.setText(suggestions.get(position));
        }

        @Override
        public SuggestViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_share_collections_suggestion_item, parent, false);
            return new SuggestViewHolder(root);
        }

        public class SuggestViewHolder extends RecyclerView.ViewHolder
        {
            public LinearLayout itemLayout;
            public TextView itemText;

            public SuggestViewHolder(View itemView)
            {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout_suggest);
                // Each suggestion row passes this holder and adapter to SuggestClickListener,
                // which handles the tap on the row.
                itemLayout.setOnClickListener(new SuggestClickListener(this, SuggestAdapter.this));
                itemText = itemView.findViewById(R.id.text_suggest);
            }
        }
    }
}
