/*
 * Shows a yes/no radio choice about uploading an APK during publishing, and controls the move to
 * the next publish step. The constructor stores a preselected radio id. initView then inflates the
 * layout, attaches the group's listener and checks either that id or the upload option.
 * confirmUpload either opens an OK/Cancel confirmation dialog or tells the hosting PublishActivity
 * to go on, and getCheckedUploadApkRadioBtnId reports the current choice.
 */
package com.lanvalio.sketch.publish.publishsteps;

import a.a.a.AppDialog;
import sketch.shared.util.CancelClickListener;
import sketch.shared.util.ConfirmClickListener;
import app.common.util.DialogViewInflater;
import app.common.util.StringResolver;
import sketch.shared.util.UploadChoiceListener;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

public class PublishCheckUploadApk extends LinearLayout {

    /**
     * Set in initView. confirmUpload and showConfirmDialog cast it to PublishActivity, so this
     * view only works when created with that activity as its context.
     */
    public Context hostContext;

    public RadioButton noApkRadioButton;
    public RadioButton uploadApkRadioButton;
    public RadioGroup uploadRadioGroup;

    /**
     * When false, confirmUpload skips the dialog and advances at once.
     */
    public boolean showDialogOnUpload = true;

    public int checkedRadioId;

    public PublishCheckUploadApk(Context context, int checkedId) {
        super(context);
        // Must be stored before initView, which reads it to pick the initially checked button.
        checkedRadioId = checkedId;
        initView(context);
    }

    public void confirmUpload() {
        // While the radio group is hidden, this method does nothing: it shows no dialog and
        // does not advance to the next step.
        if (uploadRadioGroup.getVisibility() == View.VISIBLE) {
            if (showDialogOnUpload) {
                showConfirmDialog();
            } else {
                ((PublishActivity) hostContext).goNextStep();
            }
        }
    }

    public final void initView(Context context) {
        hostContext = context;
        DialogViewInflater.inflate(hostContext, this, R.layout.publish_check_upload_apk);

        uploadRadioGroup = findViewById(R.id.rg_upload_apk);
        // The listener is attached before the initial check below, so it also receives that first
        // selection.
        uploadRadioGroup.setOnCheckedChangeListener(new UploadChoiceListener(this));

        uploadApkRadioButton = findViewById(R.id.rb_upload_apk);
        uploadApkRadioButton.setText(StringResolver.getInstance().getString(context, R.string.publish_upload_apk_yes));

        noApkRadioButton = findViewById(R.id.rb_no_apk);
        noApkRadioButton.setText(StringResolver.getInstance().getString(context, R.string.publish_upload_apk_no));

        // -1 means there is no earlier choice, so the upload option is checked. Any other id must
        // belong to a RadioButton in this layout, or the cast fails.
        if (checkedRadioId != -1) {
            ((RadioButton) findViewById(checkedRadioId))
                .setChecked(true);
        } else {
            uploadApkRadioButton.setChecked(true);
        }
    }

    public final void showConfirmDialog() {
        AppDialog dialog = new AppDialog((PublishActivity) hostContext);
        dialog.setTitle(StringResolver.getInstance().getString(hostContext, R.string.publish_upload_apk_confirm_title));
        dialog.setIcon(R.drawable.ic_dialog_success);
        dialog.setMessage(StringResolver.getInstance().getString(hostContext, R.string.publish_upload_apk_confirm_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(hostContext, R.string.common_word_ok), new ConfirmClickListener(this, dialog));
        dialog.setNegativeButton(StringResolver.getInstance().getString(hostContext, R.string.common_word_cancel), new CancelClickListener(this, dialog));
        dialog.show();
    }

    /**
     * Returns -1 when nothing is checked, the same value the constructor treats as no earlier
     * choice.
     */
    public int getCheckedUploadApkRadioBtnId() {
        return uploadRadioGroup.getCheckedRadioButtonId();
    }
}
