/*
 * Shows a read-only list of the blocks in one shared block. onCreate builds a scrolling vertical
 * layout with a title, then starts LoadBlocksTask. The task downloads block_data into a cache
 * folder for that id and parses each non-empty line as a JSON BlockBean. Its onSuccess adds one
 * BlockView per block under the title, while a failure only shows a toast.
 */
package com.lanvalio.sketch.shared.blocks;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import a.a.a.FileUtil;
import a.a.a.FileDownloader;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import app.common.util.BlockView;
import app.common.util.DialogViewInflater;
import app.common.util.ToastUtil;

import com.google.gson.Gson;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Preview of a shared block (extra "shared_id"): downloads its block_data and shows each block as
 * a BlockView, one under the other.
 */
public class SharedBlockPreviewActivity extends BaseAppCompatActivity {

    public int sharedId;
    public LinearLayout blockLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the id is -1, and that value is still used for the cache folder and
        // the download request.
        sharedId = getIntent().getIntExtra("shared_id", -1);
        int padding = (int) DialogViewInflater.dpToPx(this, 16);
        blockLayout = new LinearLayout(this);
        blockLayout.setOrientation(LinearLayout.VERTICAL);
        blockLayout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.shared_block_preview_title);
        title.setTextSize(20);
        blockLayout.addView(title);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(blockLayout);
        setContentView(scrollView);
        // The task is started only after blockLayout exists, because onSuccess adds views to it.
        new LoadBlocksTask(getApplicationContext()).execute();
    }

    /**
     * Downloads block_data into the cache and reads one BlockBean per non-empty line.
     */
    public class LoadBlocksTask extends ProgressTask implements ProgressCallback {

        public ArrayList<BlockBean> blocks = new ArrayList<>();

        public LoadBlocksTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork() throws Exception {
            // Each shared id gets its own cache folder, and the folder is cleared first. A
            // block_data left from an earlier preview is therefore never parsed.
            File dir = new File(getCacheDir(), "block_preview/" + sharedId);
            new FileUtil().deletePath(dir.getAbsolutePath());
            dir.mkdirs();
            String path = new File(dir, "block_data").getAbsolutePath();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("file_name", "block_data");
            // The task itself is passed as the downloader's progress callback. A false result
            // throws, so nothing is parsed from a missing file.
            if (!new FileDownloader(this).download(params, path)) {
                throw new Exception("block_data not found");
            }
            Gson gson = new Gson();
            // Blank lines are skipped, including the one after a trailing newline. A line that is
            // not valid BlockBean JSON makes Gson throw and stops the parse.
            for (String line : new FileUtil().readFile(path).split("\n")) {
                if (!line.trim().isEmpty()) {
                    blocks.add(gson.fromJson(line, BlockBean.class));
                }
            }
        }

        /**
         * A block's text is its parameters, or its type when it has none.
         */
        @Override
        public void onSuccess() {
            hideProgress();
            int margin = (int) DialogViewInflater.dpToPx(SharedBlockPreviewActivity.this, 4);
            for (int i = 0; i < blocks.size(); i++) {
                BlockBean block = blocks.get(i);
                // For example, parameters ["a", "b"] give the text "a b", while an empty parameter
                // list shows the type.
                String text = block.parameters.isEmpty() ? block.type : TextUtils.join(" ", block.parameters);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = margin;
                // The list position i is passed as the view's number, so the first block gets 0.
                blockLayout.addView(new BlockView(SharedBlockPreviewActivity.this, i, text, block.type, ""), params);
            }
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
            // The failure message is ignored, and the user always sees one fixed string.
            ToastUtil.makeText(getApplicationContext(), R.string.shared_block_preview_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void reportProgress(long done, long total) {
        }
    }
}
