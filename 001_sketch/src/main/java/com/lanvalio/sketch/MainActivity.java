package com.lanvalio.sketch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.competition.CompetitionTermsActivity;
import com.lanvalio.sketch.editor.component.ShowFilePickerTypesActivity;
import com.lanvalio.sketch.lib.base.BaseActivity;
import com.lanvalio.sketch.publish.ManagePublishActivity;
import com.lanvalio.sketch.shared.views.SharedViewsListActivity;

/**
 * Home screen: one entry for each screen that the app starts from here.
 */
public class MainActivity extends BaseActivity {
    private static final int REQUEST_MIME_TYPE = 1;

    public LinearLayout entries;
    public TextView resultText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        entries = findViewById(R.id.layout_entries);
        resultText = findViewById(R.id.tv_result);

        addEntry(R.string.home_competition_terms, v -> startActivity(new Intent(this, CompetitionTermsActivity.class)));
        addEntry(R.string.home_file_picker, v -> startActivityForResult(new Intent(this, ShowFilePickerTypesActivity.class), REQUEST_MIME_TYPE));
        addEntry(R.string.home_shared_views, v -> startActivity(new Intent(this, SharedViewsListActivity.class)));
        addEntry(R.string.home_manage_publish, v -> startActivity(new Intent(this, ManagePublishActivity.class)));
        addEntry(R.string.home_sign_in, v -> startActivity(new Intent(this, LoginActivity.class)));
    }

    public void addEntry(int textId, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(listener);
        entries.addView(button);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MIME_TYPE && resultCode == RESULT_OK) {
            resultText.setText(data.getStringExtra("mime_type"));
        }
    }
}
