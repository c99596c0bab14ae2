/*
 * Checks that a TextInputLayout's field holds text other than whitespace. When it does not, the
 * layout shows the required-field message; the result goes back to the caller.
 */
package a.a.a;

import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvalio.sketch.R;

/**
 * A field that must not be empty; the error shows on its layout.
 */
public class RequiredValidator {
    protected final Context context;
    protected final TextInputLayout layout;

    public RequiredValidator(Context context, TextInputLayout layout) {
        this.context = context;
        this.layout = layout;
    }

    public boolean validate() {
        // Because of trim, a field holding only spaces counts as empty.
        if (layout.getEditText().getText().toString().trim().isEmpty()) {
            layout.setError(context.getString(R.string.keystore_error_required));
            return false;
        }
        // Clearing the error here removes one left by an earlier failed check.
        layout.setError(null);
        return true;
    }
}
