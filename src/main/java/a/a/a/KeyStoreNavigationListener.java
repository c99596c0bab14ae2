package a.a.a;

import android.view.View;

import com.lanvalio.sketch.tools.NewKeyStoreActivity;

/**
 * The toolbar's back arrow of the new key store screen.
 */
public class KeyStoreNavigationListener implements View.OnClickListener {
    private final NewKeyStoreActivity activity;

    public KeyStoreNavigationListener(NewKeyStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
