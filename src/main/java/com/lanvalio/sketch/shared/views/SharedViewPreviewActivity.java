/*
 * Downloads one shared view's data file into the app cache and lists one row per widget it
 * describes. onCreate builds the screen in code, binds a list adapter to the widgets field and
 * starts LoadViewTask. The task parses the file in doWork into its own rows list. onSuccess then
 * copies those rows into widgets and notifies the adapter, so the visible list changes only there.
 */
package com.lanvalio.sketch.shared.views;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import a.a.a.FileUtil;
import a.a.a.FileDownloader;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import app.common.util.MapValueReader;
import app.common.util.ToastUtil;

import com.google.gson.Gson;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Preview of a shared view: downloads its view_data (extras "shared_id", "file_seq") and lists the
 * widgets it holds, one row per widget (its type).
 */
public class SharedViewPreviewActivity extends BaseAppCompatActivity {

    public int sharedId;
    public ArrayList<String> widgets = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra this stays -1, and -1 is then used as is in the cache folder name and in
        // the request.
        sharedId = getIntent().getIntExtra("shared_id", -1);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.shared_view_preview_title);
        title.setTextSize(20);
        // 16 dp converted to pixels, for example 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        root.addView(title);
        ListView list = new ListView(this);
        // The adapter is built over the widgets list itself, so adding to widgets and calling
        // notifyDataSetChanged is enough to show new rows.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, widgets);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        new LoadViewTask(getApplicationContext()).execute();
    }

    /**
     * Downloads view_data into the cache and reads one widget per non-empty line.
     */
    public class LoadViewTask extends ProgressTask implements ProgressCallback {

        public ArrayList<String> rows = new ArrayList<>();

        public LoadViewTask(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork() throws Exception {
            File dir = new File(getCacheDir(), "view_preview/" + sharedId);
            // The folder for this id is deleted and recreated before each download, so a file left
            // from an earlier preview is never parsed.
            new FileUtil().deletePath(dir.getAbsolutePath());
            dir.mkdirs();
            String path = new File(dir, "view_data").getAbsolutePath();
            HashMap<String, Object> params = new HashMap<>();
            params.put("shared_id", sharedId);
            params.put("file_name", "view_data");
            // The task passes itself as the ProgressCallback. Its reportProgress does nothing, so
            // only the progress shown by showProgress is visible.
            if (!new FileDownloader(this).download(params, path)) {
                throw new Exception("view_data not found");
            }
            Gson gson = new Gson();
            for (String line : new FileUtil().readFile(path).split("\n")) {
                // Each non-blank line is parsed as one JSON object. Rows are numbered from 1 and
                // count only parsed lines, so a blank line between widgets 2 and 3 still gives the
                // next row the number 3.
                if (!line.trim().isEmpty()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> widget = gson.fromJson(line, Map.class);
                    rows.add(getString(R.string.shared_view_preview_widget, rows.size() + 1, MapValueReader.getInt(widget, "type")));
                }
            }
        }

        @Override
        public void onSuccess() {
            hideProgress();
            // The rows from doWork are added to the adapter's list only here.
            widgets.addAll(rows);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
            ToastUtil.makeText(getApplicationContext(), R.string.shared_view_preview_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void reportProgress(long done, long total) {
        }
    }
}
