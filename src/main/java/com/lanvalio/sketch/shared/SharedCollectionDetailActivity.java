/*
 * Base screen for the detail page of one shared item: onCreate binds the layout and wires the
 * comment, download, preview, report and account buttons to onClick, which the screens override,
 * and bindDetail later fills the page from a server row kept in sharedData. The owner-only menu
 * items, the tag line and the image names all derive from sharedData, so they change only through
 * bindDetail. Helpers read downloaded block and widget files line by line and rename resource
 * references in them. dataChanged decides whether leaving reports RESULT_OK to the caller.
 */
package com.lanvalio.sketch.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import a.a.a.FileUtil;
import app.common.util.DateFormatter;
import app.common.util.MapValueReader;
import app.common.util.ToastUtil;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.lib.base.BaseSessionAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One shared item (view, block or more block) with its screenshots, counts, comments and a list
 * of related items. The screens fill it through bindDetail and run their actions in onAction.
 */
public abstract class SharedCollectionDetailActivity extends BaseSessionAppCompatActivity
        implements View.OnClickListener {

    /**
     * Static, so every detail screen in the process shares one signature; it starts from the
     * class-load time and changes only through refreshImageSignature.
     */
    private static Key imageSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));

    public int sharedId;
    public HashMap<String, Object> sharedData = new HashMap<>();
    public int collectionType;
    public boolean bookmarked;
    public boolean liked;
    public boolean dataChanged;
    public boolean pendingRefresh;
    public int commentId;
    public List<Object> comments;
    public List<Object> relatedItems = new ArrayList<>();
    public RecyclerView relatedListView;
    public ArrayList<String> imageNames = new ArrayList<>();
    public ViewPager imagePager;
    public TabLayout tabLayout;
    public TextView titleText;
    public TextView uploaderText;
    public TextView likeCountText;
    public TextView commentCountText;
    private TextView tagsText;
    public LinearLayout commentsLayout;
    public EditText commentInput;
    public ScrollView scrollView;
    public DateFormatter dateFormatter;
    public View headerExtraLayout;
    public View statsExtraLayout;
    public View infoExtraLayout;
    public View footerExtraLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_collection_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        scrollView = findViewById(R.id.scroll_view);
        imagePager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        titleText = findViewById(R.id.tv_title);
        uploaderText = findViewById(R.id.tv_uploader);
        likeCountText = findViewById(R.id.tv_like_count);
        commentCountText = findViewById(R.id.tv_comment_count);
        tagsText = findViewById(R.id.tv_tags);
        headerExtraLayout = findViewById(R.id.layout_header_extra);
        statsExtraLayout = findViewById(R.id.layout_stats_extra);
        infoExtraLayout = findViewById(R.id.layout_info_extra);
        footerExtraLayout = findViewById(R.id.layout_footer_extra);
        relatedListView = findViewById(R.id.recycler_related);
        commentsLayout = findViewById(R.id.layout_comments);
        commentInput = findViewById(R.id.et_comment);
        // -1 when the caller passed no shared_id.
        sharedId = getIntent().getIntExtra("shared_id", -1);
        dateFormatter = new DateFormatter();
        relatedListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the relatedItems field on each bind, so screens can fill or replace
        // that list and then notify the adapter.
        relatedListView.setAdapter(new RelatedAdapter());
        findViewById(R.id.bt_comment).setOnClickListener(this);
        findViewById(R.id.bt_download).setOnClickListener(this);
        findViewById(R.id.bt_preview_deploy).setOnClickListener(this);
        findViewById(R.id.bt_report_shared_block).setOnClickListener(this);
        findViewById(R.id.iv_account_image).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shared_collection_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_detail_like).setChecked(liked);
        menu.findItem(R.id.action_add_view).setChecked(bookmarked);
        // The delete and edit items show only when someone is signed in and the row's user_id
        // equals that user's id; bindDetail calls invalidateOptionsMenu so this check runs again
        // for each new row.
        boolean owner = loginSession.isLoggedIn()
                && MapValueReader.getInt(sharedData, "user_id") == loginSession.getUserId();
        menu.findItem(R.id.menu_detail_delete).setVisible(owner);
        menu.findItem(R.id.menu_detail_edit).setVisible(owner);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Callers reload on RESULT_OK and read req_update_design_activity from this intent.
        if (dataChanged) {
            // When nothing changed, no result is set here.
            setResult(RESULT_OK, getIntent());
        }
        super.onBackPressed();
    }

    /**
     * Empty here; the screens override it and switch on the ids bound in onCreate.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * After a login the next finishing task reloads the like and bookmark state.
     */
    @Override
    public void onRequestResult(int requestCode) {
        pendingRefresh = true;
        super.onRequestResult(requestCode);
    }

    /**
     * Keeps the detail row and shows its screenshots and counts; a signed-in user's like (0) and
     * bookmark (1) state are then loaded through the screen's onAction.
     */
    public void bindDetail(HashMap<String, Object> row) {
        // The row replaces sharedData outright, and imageNames is rebuilt from its screens list; a
        // missing or non-list screens value leaves no images.
        sharedData = row;
        imageNames.clear();
        if (row.get("screens") instanceof List) {
            for (Object name : (List<?>) row.get("screens")) {
                imageNames.add(String.valueOf(name));
            }
        }
        likeCountText.setText(String.valueOf(MapValueReader.getInt(row, "like_cnt")));
        commentCountText.setText(String.valueOf(MapValueReader.getInt(row, "comment_cnt")));
        // The tags become one line: for example ["ui","list"] gives "#ui #list", trim drops the
        // last space, and no tags give an empty line.
        StringBuilder tags = new StringBuilder();
        for (String tag : getTags()) {
            tags.append('#').append(tag).append(' ');
        }
        tagsText.setText(tags.toString().trim());
        // Makes onPrepareOptionsMenu run again, so the like, bookmark and owner items follow the
        // new row.
        invalidateOptionsMenu();
        if (loginSession.isLoggedIn()) {
            requireLogin(0);
            requireLogin(1);
        }
    }

    /**
     * The item's tags (a new empty list when it has none).
     */
    public ArrayList<String> getTags() {
        ArrayList<String> tags = new ArrayList<>();
        // Each element goes through String.valueOf, so a non-string tag becomes its text and a
        // null element becomes "null".
        if (sharedData.get("tags") instanceof List) {
            for (Object tag : (List<?>) sharedData.get("tags")) {
                tags.add(String.valueOf(tag));
            }
        }
        return tags;
    }

    /**
     * Opens the included-resources screen (images, fonts, sounds) of this item.
     */
    public void openIncludedResources(int collectionType) {
        // Started from the application context; file_seq is passed exactly as it appears in the
        // row.
        Intent intent = new Intent(getApplicationContext(), IncludedCollectionDetailActivity.class);
        intent.putExtra("shared_id", sharedId);
        intent.putExtra("collection_type", collectionType);
        intent.putExtra("file_seq", MapValueReader.getString(sharedData, "file_seq"));
        startActivity(intent);
    }

    /**
     * Hook: the screens start their download task here.
     */
    public void startDownload(int requestCode) {
    }

    public void onLoadFailed() {
        ToastUtil.makeText(this, R.string.common_error_retry, Toast.LENGTH_SHORT).show();
    }

    public void showCompleteMessage(String message) {
        ToastUtil.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Blocks of a downloaded file: one Gson BlockBean per non-empty line.
     */
    public ArrayList<BlockBean> readBlocks(FileUtil files, String path) {
        ArrayList<BlockBean> blocks = new ArrayList<>();
        Gson gson = new Gson();
        // Splits on \n only and skips lines that are empty or only whitespace; a line that is not
        // valid JSON makes Gson throw out of this method.
        for (String line : files.readFile(path).split("\n")) {
            if (!line.trim().isEmpty()) {
                blocks.add(gson.fromJson(line, BlockBean.class));
            }
        }
        return blocks;
    }

    /**
     * Widgets of a downloaded view_data file: one Gson ViewBean per non-empty line.
     */
    public ArrayList<ViewBean> readViewBeans(FileUtil files, String path) {
        ArrayList<ViewBean> views = new ArrayList<>();
        Gson gson = new Gson();
        // Same parsing as readBlocks, but for widget rows; the returned beans are what
        // renameImageResource edits.
        for (String line : files.readFile(path).split("\n")) {
            if (!line.trim().isEmpty()) {
                views.add(gson.fromJson(line, ViewBean.class));
            }
        }
        return views;
    }

    /**
     * All three rename helpers share replaceParameter, which ignores the block type, so any
     * parameter equal to oldName is renamed whatever kind of resource it names.
     */
    public void replaceImageName(ArrayList<BlockBean> blocks, String oldName, String newName) {
        replaceParameter(blocks, oldName, newName);
    }

    public void replaceFontName(ArrayList<BlockBean> blocks, String oldName, String newName) {
        replaceParameter(blocks, oldName, newName);
    }

    public void replaceSoundName(ArrayList<BlockBean> blocks, String oldName, String newName) {
        replaceParameter(blocks, oldName, newName);
    }

    /**
     * A block names a resource by its name in its parameters.
     */
    private void replaceParameter(ArrayList<BlockBean> blocks, String oldName, String newName) {
        // Edits the beans in place with exact, case-sensitive matches, e.g. parameters ["bg",
        // "10"] with oldName "bg" and newName "bg_2" become ["bg_2", "10"]; blocks without a
        // parameter list are skipped.
        for (BlockBean block : blocks) {
            if (block.parameters == null) {
                continue;
            }
            for (int i = 0; i < block.parameters.size(); i++) {
                if (oldName.equals(block.parameters.get(i))) {
                    block.parameters.set(i, newName);
                }
            }
        }
    }

    /**
     * Points the widgets' image and background references from oldName to newName.
     */
    public void renameImageResource(ArrayList<ViewBean> views, String oldName, String newName) {
        // Both references are checked on every widget, so one widget can be renamed in both
        // places; widgets without image or layout data are skipped for that part.
        for (ViewBean view : views) {
            if (view.image != null && oldName.equals(view.image.resName)) {
                view.image.resName = newName;
            }
            if (view.layout != null && oldName.equals(view.layout.backgroundResource)) {
                view.layout.backgroundResource = newName;
            }
        }
    }

    /**
     * Glide signature of shared screenshots; renewed after an edit so the same URLs load fresh.
     */
    public static Key getImageSignature() {
        return imageSignature;
    }

    /**
     * Every later load that uses getImageSignature gets the new key, so screenshots cached under
     * the old key are not reused.
     */
    public static void refreshImageSignature() {
        imageSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * One row of the related list: the item's name.
     */
    private class RelatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            // 8 dp converted to pixels and truncated; at density 2.0 this is 16 px on each side.
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            text.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            // The holder is an empty anonymous subclass because RecyclerView.ViewHolder is
            // abstract.
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are server maps; collectionType 0 shows view_name, and any other type shows
            // block_name.
            HashMap<String, Object> row = (HashMap<String, Object>) relatedItems.get(position);
            ((TextView) holder.itemView).setText(MapValueReader.getString(row, collectionType == 0 ? "view_name" : "block_name"));
        }

        @Override
        public int getItemCount() {
            // Null-checked because relatedItems is a public field that can be reassigned.
            return relatedItems == null ? 0 : relatedItems.size();
        }
    }

    /**
     * One comment row (item_comment): author, staff badge, date and text.
     */
    public static class CommentItemView extends LinearLayout {

        public TextView aliasText;
        public ImageView adminBadge;
        public TextView dateText;
        public TextView commentText;

        public CommentItemView(Context context) {
            super(context);
            // Inflates item_comment into this layout itself, so the four views can be found as its
            // children right after.
            inflate(context, R.layout.item_comment, this);
            aliasText = findViewById(R.id.tv_comment_alias);
            adminBadge = findViewById(R.id.iv_admin_badge);
            dateText = findViewById(R.id.tv_comment_date);
            commentText = findViewById(R.id.tv_comment_text);
        }
    }
}
