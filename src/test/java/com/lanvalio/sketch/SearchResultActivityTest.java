package com.lanvalio.sketch;

import static com.lanvalio.sketch.shared.ServerFixture.shareView;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.shared.ServerFixture;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.common.util.MapValueReader;

/**
 * Search across views, blocks and more blocks (J1, J2) from the home screen's search field,
 * against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    private ServerFixture fixture;

    @Before
    public void start() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void stop() {
        fixture.stop();
    }

    /** J1: a #tag search from the home screen lists only the tagged items of each kind's tab. */
    @Test
    public void tagSearchShowsOnlyTaggedItems() {
        shareView("ann", "Blue button", "0", "button");
        shareView("bob", "Red button", "0");
        shareView("bob", "Round", "0", "button", "form");
        SearchResultActivity search = open("#button", SearchResultActivity.class);
        assertEquals("Results for “#button”", search.getSupportActionBar().getTitle());
        assertEquals(1, search.searchType);
        assertEquals(Arrays.asList("Round", "Blue button"), names(search));
    }

    /** J1: a keyword search puts name matches first; J2: a card opens its detail, whose RESULT_OK searches again. */
    @Test
    public void keywordSearchAndOpeningAResult() {
        shareView("ann", "Login form", "0");
        shareView("ann", "Dialog", "0", "login");
        int id = shareView("bob", "Compact login", "0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SearchResultActivity search = open("login", SearchResultActivity.class);
        assertEquals(Arrays.asList("Compact login", "Login form", "Dialog"), names(search));

        search.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(SharedViewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("shared_id", -1));
        shareView("bob", "Login again", "0");
        shadowOf(search).receiveResult(detail, Activity.RESULT_OK, detail);
        waitFor(() -> !search.isLoading);
        assertEquals("Login again", names(search).get(0));
    }

    /** Types the keyword into the home screen's search field and taps the entry of the screen. */
    public static <T extends Activity> T open(String keyWord, Class<T> screen) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.searchText.setText(keyWord);
        String label = home.getString(screen == SearchResultActivity.class ? R.string.home_search : R.string.home_search_collections);
        for (int i = 0; i < home.entries.getChildCount(); i++) {
            View entry = home.entries.getChildAt(i);
            if (entry instanceof TextView && label.contentEquals(((TextView) entry).getText())) {
                entry.performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(keyWord, intent.getStringExtra("key_word"));
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        if (opened instanceof SearchResultActivity) {
            waitFor(() -> !((SearchResultActivity) opened).isLoading);
        }
        return opened;
    }

    public static List<String> names(SearchResultActivity search) {
        List<String> names = new ArrayList<>();
        for (Object row : search.items) {
            Map<String, ?> map = (Map<String, ?>) row;
            names.add(MapValueReader.getString(map, map.containsKey("view_name") ? "view_name" : "block_name"));
        }
        return names;
    }
}
