package sketch.common.core;

import android.view.View;

import com.lanvalio.sketch.language.MySharedLanguageActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.FileUtil;

/**
 * The upload dialog's confirm button: reads the version and the language code from the local
 * strings.xml ("xmlversion", "xmllanguagecode"; empty when missing) and opens the upload (type 0)
 * or the modify screen of the row's language.
 */
public class UploadConfirmListener implements View.OnClickListener {
    private final MySharedLanguageActivity activity;
    private final int uploadType;
    private final HashMap<String, Object> data;
    private final AppDialog dialog;

    public UploadConfirmListener(MySharedLanguageActivity activity, int uploadType, HashMap<String, Object> data,
                                 AppDialog dialog) {
        this.activity = activity;
        this.uploadType = uploadType;
        this.data = data;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        LinkedHashMap<String, String> strings = new LinkedHashMap<>();
        try {
            strings = new XmlParser().read(new FileUtil().readFile(AdConfig.getLanguageFilePath()));
        } catch (IllegalArgumentException e) {
            // Not a strings.xml: both values stay empty, and the checks say so.
        }
        String version = strings.containsKey("xmlversion") ? strings.get("xmlversion") : "";
        String languageCode = strings.containsKey("xmllanguagecode") ? strings.get("xmllanguagecode") : "";
        if (uploadType == 0) {
            activity.openLanguageUpload(version, languageCode);
        } else {
            activity.validateAndOpenLanguageModify(data, version, languageCode);
        }
    }
}
