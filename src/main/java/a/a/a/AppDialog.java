package a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's dialog. Its buttons do not close it by themselves: each button listener dismisses
 * the dialog when it is done (a name dialog stays open on a refused name).
 */
public class AppDialog extends AlertDialog {
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public AppDialog(Activity activity) {
        super(activity);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, (DialogInterface.OnClickListener) null);
        positiveListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, (DialogInterface.OnClickListener) null);
        negativeListener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (positiveListener != null) {
            getButton(BUTTON_POSITIVE).setOnClickListener(positiveListener);
        }
        if (negativeListener != null) {
            getButton(BUTTON_NEGATIVE).setOnClickListener(negativeListener);
        }
    }
}
