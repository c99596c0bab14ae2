/*
 * Shows a dialog of radio buttons for choosing a file type and returns the matching MIME pattern
 * to the caller. onCreate sets the title, button texts and option labels from resolved strings,
 * and routes both dialog buttons to onClick. onClick either cancels, or returns RESULT_OK with the
 * pattern in the mime_type extra. Each resume sends a screen view hit named after the class.
 */
package com.lanvalio.sketch.editor.component;

import app.common.util.StringResolver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseDialogActivity;
import com.google.android.gms.analytics.HitBuilders;

public class ShowFilePickerTypesActivity extends BaseDialogActivity implements View.OnClickListener {

  public RadioGroup typeGroup;

  /**
   * Dispatches on the clicked view's id; any other id falls through and does nothing.
   */
  @Override
  public void onClick(View view){
    int id = view.getId();

    if (id == R.id.bt_cancel){
      // Finishing without setResult leaves the result canceled, with no data.
      finish();
      return;
    }

    if (id == R.id.bt_submit){
      String type;
      if (typeGroup.getCheckedRadioButtonId() == R.id.radio_allFiles){
        type = "*/*";
      }else if (typeGroup.getCheckedRadioButtonId() == R.id.radio_images){
        type = "image/*";
      }else if (typeGroup.getCheckedRadioButtonId() == R.id.radio_audio){
        type = "audio/*";
      }else{
        type = "text/*";
      }

      Intent result = new Intent();
      result.putExtra("mime_type", type);

      setResult(RESULT_OK, result);
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setDialogTitle(StringResolver.getInstance().getString(this, R.string.file_picker_title));
    setPositiveButtonText(StringResolver.getInstance().getString(getApplicationContext(), R.string.file_picker_select));
    setNegativeButtonText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel));
    setContentView(R.layout.show_file_picker_types);

    typeGroup = findViewById(R.id.radiogroup_fileType);

    RadioButton allFiles = findViewById(R.id.radio_allFiles);
    allFiles.setText(StringResolver.getInstance().getString(this, R.string.file_picker_all_files));

    RadioButton images = findViewById(R.id.radio_images);
    images.setText(StringResolver.getInstance().getString(this, R.string.file_picker_images));

    RadioButton audio = findViewById(R.id.radio_audio);
    audio.setText(StringResolver.getInstance().getString(this, R.string.file_picker_audio));

    RadioButton other = findViewById(R.id.radio_other);
    other.setText(StringResolver.getInstance().getString(this, R.string.file_picker_other));

    // Both buttons share this listener, which tells them apart by view id.
    positiveButton.setOnClickListener(this);
    negativeButton.setOnClickListener(this);

  }

  @Override
  public void onResume() {
    super.onResume();
    tracker.setScreenName(ShowFilePickerTypesActivity.class.getSimpleName());
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }


}
