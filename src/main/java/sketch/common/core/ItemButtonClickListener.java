/*
 * Routes a tap on one of a row's action buttons by comparing the tapped view with the layout's
 * three button fields. Download passes the row's language code to the activity's download task,
 * modify opens the upload dialog, and delete passes the whole row map to the delete task.
 */
package sketch.common.core;

import android.view.View;

import com.lanvalio.sketch.language.MySharedLanguageActivity;
import com.lanvalio.sketch.language.MySharedLanguageButtonLayout;

import app.common.util.MapValueReader;

/**
 * A row's action buttons: download and import, modify (through the upload dialog), delete. The
 * buttons hide again after a tap.
 */
public class ItemButtonClickListener implements View.OnClickListener {
    private final MySharedLanguageActivity.ViewHolder holder;
    private final MySharedLanguageActivity activity;
    private final MySharedLanguageButtonLayout buttonLayout;

    public ItemButtonClickListener(MySharedLanguageActivity.ViewHolder holder, MySharedLanguageActivity activity,
                                   MySharedLanguageButtonLayout buttonLayout) {
        this.holder = holder;
        this.activity = activity;
        this.buttonLayout = buttonLayout;
    }

    @Override
    public void onClick(View view) {
        // Hidden before the comparison, so the panel closes even when the tapped view matches none
        // of the buttons.
        buttonLayout.setVisibility(View.GONE);
        if (view == buttonLayout.downloadButton) {
            activity.new DownloadLanguageTask(activity.getApplicationContext(),
                MapValueReader.getString(holder.data, "language_code")).execute();
        } else if (view == buttonLayout.modifyButton) {
            // UploadConfirmListener treats any type but 0 as a modify of the row's language, so
            // type 1 plus the row map means editing this language.
            activity.showUploadDialog(1, holder.data);
        } else if (view == buttonLayout.deleteButton) {
            activity.new DeleteLanguageTask(activity.getApplicationContext(), holder.data).execute();
        }
    }
}
