package com.lanvalio.sketch.publish;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseDialogActivity;

import java.util.HashMap;

import a.a.a.ProjectDataStore;
import app.common.util.MapValueReader;

/**
 * Google Play does not know the project's package yet: tells the user to create the app once by
 * hand in the Play Console under that package, then publish again. Extra sc_id.
 */
public class OneFinalStepActivity extends BaseDialogActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_one_final_step);
        HashMap<String, Object> project = ProjectDataStore.getProject(getIntent().getStringExtra("sc_id"));
        String packageName = project == null ? "" : MapValueReader.getString(project, "my_sc_pkg_name");
        setDialogTitle(getString(R.string.publish_final_step_title));
        ((TextView) findViewById(R.id.tv_final_step)).setText(getString(R.string.publish_final_step_message, packageName));
        setPositiveButtonText(getString(R.string.common_word_ok));
        positiveButton.setOnClickListener(this);
        negativeButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
