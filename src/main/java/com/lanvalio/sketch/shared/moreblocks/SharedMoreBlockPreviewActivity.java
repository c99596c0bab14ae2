/*
 * Shows a shared more block as its definition followed by its body. onCreate builds a scrolling
 * vertical layout with a title and starts LoadMoreBlockTask. The task clears a cache folder for
 * that id and downloads spec_data and more_block_data into it. It keeps the spec as raw text and
 * parses each non-empty line of the block data as a JSON BlockBean. onSuccess then adds the
 * definition block and the indented body blocks, while any failure ends in a single toast.
 */
package com.lanvalio.sketch.shared.moreblocks;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import a.a.a.FileUtil;
import a.a.a.FileDownloader;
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
 * Preview of a shared more block (extra "shared_id"): downloads its spec_data and more_block_data
 * and shows the definition block over its body blocks.
 */
public class SharedMoreBlockPreviewActivity extends BaseAppCompatActivity {

    public int sharedId;
    public LinearLayout blockLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves -1, which is then used in the cache path and in both requests.
        sharedId = getIntent().getIntExtra("shared_id", -1);
        int padding = (int) DialogViewInflater.dpToPx(this, 16);
        blockLayout = new LinearLayout(this);
        blockLayout.setOrientation(LinearLayout.VERTICAL);
        blockLayout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.shared_more_block_preview_title);
        title.setTextSize(20);
        blockLayout.addView(title);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(blockLayout);
        setContentView(scrollView);
        new LoadMoreBlockTask(getApplicationContext()).execute();
    }

    /**
     * Downloads the two files into the cache: the spec as text, the blocks one BlockBean a line.
     */
    public class LoadMoreBlockTask extends ProgressTask {

        public String spec;
        public ArrayList<BlockBean> blocks = new ArrayList<>();

        public LoadMoreBlockTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork() throws Exception {
            File dir = new File(getCacheDir(), "more_block_preview/" + sharedId);
            FileUtil files = new FileUtil();
            // The folder is deleted and recreated first, so files from an earlier preview of the
            // same id are never read.
            files.deletePath(dir.getAbsolutePath());
            dir.mkdirs();
            // spec_data is fetched before more_block_data. If the first file is missing, the task
            // throws and the second is never requested.
            for (String fileName : new String[]{"spec_data", "more_block_data"}) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("shared_id", sharedId);
                params.put("file_name", fileName);
                // The downloader gets null rather than the task, since this task does not
                // implement ProgressCallback.
                if (!new FileDownloader(null).download(params, new File(dir, fileName).getAbsolutePath())) {
                    throw new Exception(fileName + " not found");
                }
            }
            // The whole spec_data file is kept as one string and becomes the definition block's
            // text.
            spec = files.readFile(new File(dir, "spec_data").getAbsolutePath());
            Gson gson = new Gson();
            // Blank lines are skipped, and a line that is not valid BlockBean JSON makes Gson
            // throw.
            for (String line : files.readFile(new File(dir, "more_block_data").getAbsolutePath()).split("\n")) {
                if (!line.trim().isEmpty()) {
                    blocks.add(gson.fromJson(line, BlockBean.class));
                }
            }
        }

        /**
         * The definition block first; a body block's text is its parameters, or its type.
         */
        @Override
        public void onSuccess() {
            hideProgress();
            // The definition block takes number 0 and default layout params, so it has no top or
            // left margin.
            blockLayout.addView(new BlockView(SharedMoreBlockPreviewActivity.this, 0, spec, " ", "definedFunc"));
            int margin = (int) DialogViewInflater.dpToPx(SharedMoreBlockPreviewActivity.this, 4);
            for (int i = 0; i < blocks.size(); i++) {
                BlockBean block = blocks.get(i);
                String text = block.parameters.isEmpty() ? block.type : TextUtils.join(" ", block.parameters);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = margin;
                // Body blocks are indented by four times the 4dp gap, which is 16dp, to set them
                // off from the definition.
                params.leftMargin = margin * 4;
                // Numbers start at 1 because 0 belongs to the definition block, so the third body
                // block gets 3.
                blockLayout.addView(new BlockView(SharedMoreBlockPreviewActivity.this, i + 1, text, block.type, ""), params);
            }
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
            // This uses the same failure string as the single-block preview, and the message is
            // ignored.
            ToastUtil.makeText(getApplicationContext(), R.string.shared_block_preview_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
