package a.a.a;

import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The key alias must be given.
 */
public class AliasValidator extends RequiredValidator {

    public AliasValidator(Context context, TextInputLayout layout) {
        super(context, layout);
    }
}
