package com.lanvalio.sketch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * A search entry of the home screen: opens its search screen with the text of the search field
 * (on the Search screen a leading # searches by tag; the one-kind screen sends the text as typed).
 * Nothing opens while the field is empty.
 */
public class HomeSearchListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Class<? extends Activity> screen;

    public HomeSearchListener(MainActivity activity, Class<? extends Activity> screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void onClick(View view) {
        String keyWord = activity.searchText.getText().toString().trim();
        if (!keyWord.isEmpty()) {
            activity.startActivity(new Intent(activity, screen).putExtra("key_word", keyWord));
        }
    }
}
