package a.a.a;

import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvalio.sketch.R;

/**
 * A field whose text must be min to max characters long; the error shows on its layout.
 */
public class LengthValidator {
    private final Context context;
    private final TextInputLayout layout;
    private final int min;
    private final int max;

    public LengthValidator(Context context, TextInputLayout layout, int min, int max) {
        this.context = context;
        this.layout = layout;
        this.min = min;
        this.max = max;
    }

    public boolean validate() {
        int length = layout.getEditText().getText().length();
        if (length < min || length > max) {
            layout.setError(context.getString(R.string.keystore_error_length, min, max));
            return false;
        }
        layout.setError(null);
        return true;
    }
}
