/*
 * Home-screen click handler shared by the two language entries. The flag picks the target screen,
 * and only the user variant reads the login session to fill its extras.
 */
package com.lanvalio.sketch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanvalio.sketch.language.LanguageShowAllActivity;
import com.lanvalio.sketch.language.MySharedLanguageActivity;

import a.a.a.LoginSession;

/**
 * The home screen's language entries: my shared languages, or the languages of one user (the
 * signed-in user).
 */
public class LanguageEntryListener implements View.OnClickListener {
    private final Activity activity;
    private final boolean userLanguages;

    public LanguageEntryListener(Activity activity, boolean userLanguages) {
        this.activity = activity;
        this.userLanguages = userLanguages;
    }

    @Override
    public void onClick(View view) {
        if (!userLanguages) {
            activity.startActivity(new Intent(activity, MySharedLanguageActivity.class));
            return;
        }
        LoginSession session = new LoginSession(activity);
        Intent intent = new Intent(activity, LanguageShowAllActivity.class);
        // The target screen receives the user as two extras, user_id and user_alias, both read
        // from a session built at click time.
        intent.putExtra("user_id", session.getUserId());
        intent.putExtra("user_alias", session.getUserAlias());
        activity.startActivity(intent);
    }
}
