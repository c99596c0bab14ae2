package com.lanvalio.sketch.shared;

import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.util.BlockInformView;
import app.common.util.MapValueReader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ShareCollectionBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the share wizards: a header, one step view at a time and the next/close/back buttons.
 * The screen sets the step titles and builds the step views.
 */
public abstract class ShareCollectionActivity extends BaseAppCompatActivity implements View.OnClickListener {
    public int currentStep;
    public BlockInformView currentStepView;
    public ShareCollectionBean collectionBean;
    /**
     * 0 for a new share, 1 for an edit of an uploaded one.
     */
    public int requestType;
    public String[] stepTitles;
    public String[] stepSubtitles;

    public ImageView headerImage;
    public TextView stepLabel;
    public TextView advanceButton;
    public View closeButton;
    public View backButton;
    public ViewGroup stepContainer;
    public View contentLayout;

    private TextView stepTitleText;
    private TextView stepSubtitleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_collection);

        headerImage = findViewById(R.id.iv_header);
        stepTitleText = findViewById(R.id.tv_step_title);
        stepSubtitleText = findViewById(R.id.tv_step_subtitle);
        stepLabel = findViewById(R.id.tv_step_label);
        advanceButton = findViewById(R.id.btn_next);
        closeButton = findViewById(R.id.btn_close);
        backButton = findViewById(R.id.btn_back);
        contentLayout = findViewById(R.id.layout_content);
        stepContainer = findViewById(R.id.layout_step_container);

        collectionBean = new ShareCollectionBean();

        advanceButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The inform steps start the image picker with 468.
        if (requestCode == 468 && resultCode == RESULT_OK && currentStepView != null) {
            currentStepView.setRequestResult(data);
        }
    }

    /**
     * Clears the step area and shows the titles of currentStep; the screen then adds the step view.
     */
    public void showCurrentStep() {
        stepContainer.removeAllViews();
        stepTitleText.setText(stepTitles[currentStep]);
        stepSubtitleText.setText(stepSubtitles[currentStep]);
    }

    /**
     * Saves the shown step into collectionBean. The screens check isValid first and move on
     * themselves.
     */
    public void advanceOrUpload() {
        currentStepView.saveData(collectionBean);
    }

    public void handleBackAtFirstStep() {
        finish();
    }

    /**
     * Runs after the screen copied its extras: the uploader's alias for the review, and in edit
     * mode the names of the uploaded screenshots.
     */
    public void initCollection() {
        if (!collectionBean.collectionData.containsKey("user_alias")) {
            collectionBean.collectionData.put("user_alias", loginSession.getUserAlias());
        }
        Object screens = collectionBean.collectionData.get("screens");
        if (screens instanceof List) {
            collectionBean.arrExistScreens = new ArrayList<>();
            for (Object name : (List<?>) screens) {
                collectionBean.arrExistScreens.add(String.valueOf(name));
            }
        }
    }

    /**
     * Close and back step back (or leave at the first step). The next button is the screen's.
     */
    @Override
    public void onClick(View v) {
        if (v == closeButton || v == backButton) {
            onBackPressed();
        }
    }

    /**
     * Fetches every tag in use, as suggestions for the inform step.
     */
    public class CollectionLoadTask extends ProgressTask {
        private List<Object> tags;

        public CollectionLoadTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void doWork() {
            tags = new ServerApi().getTagList(new HashMap<String, Object>());
        }

        @Override
        public void onSuccess() {
            for (Object row : tags) {
                collectionBean.arrAllTags.add(MapValueReader.getString((HashMap<String, Object>) row, "tag_text"));
            }
        }

        @Override
        public void onFailure(String message) {
        }
    }
}
