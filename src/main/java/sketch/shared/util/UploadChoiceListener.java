package sketch.shared.util;

import android.widget.RadioGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.publishsteps.PublishCheckUploadApk;

/** The first radio uploads an APK, which is confirmed by a dialog; the second uploads none. */
public class UploadChoiceListener implements RadioGroup.OnCheckedChangeListener {
    private final PublishCheckUploadApk view;

    public UploadChoiceListener(PublishCheckUploadApk view) {
        this.view = view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        view.showDialogOnUpload = checkedId == R.id.rb_upload_apk;
    }
}
