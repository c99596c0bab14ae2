package app.common.util;

import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvalio.sketch.R;

import java.util.ArrayList;

/**
 * Checks a name typed into a TextInputLayout: not empty and not one of the existing names.
 */
public class InputValidator {
    private final Context context;
    private final TextInputLayout layout;
    private final ArrayList<String> existingNames;

    public InputValidator(Context context, TextInputLayout layout, ArrayList<String> existingNames) {
        this.context = context;
        this.layout = layout;
        this.existingNames = existingNames;
    }

    /** Shows the error on the layout and answers false when the name is refused. */
    public boolean validate() {
        String name = layout.getEditText().getText().toString().trim();
        if (name.isEmpty()) {
            layout.setError(context.getString(R.string.input_error_empty));
            return false;
        }
        if (existingNames.contains(name)) {
            layout.setError(context.getString(R.string.input_error_duplicate));
            return false;
        }
        layout.setError(null);
        return true;
    }
}
