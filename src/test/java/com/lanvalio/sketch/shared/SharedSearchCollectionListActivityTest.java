/*
 * Drives the per-kind search results screen under Robolectric against the fixture server, opening
 * it through SearchResultActivityTest.open with a query. It also holds the load and names helpers
 * that the bookmark list test uses. Each tab click, result or scroll starts a server load, so the
 * tests call load or waitFor before reading list.items.
 */
package com.lanvalio.sketch.shared;

import static com.lanvalio.sketch.SearchResultActivityTest.open;
import static com.lanvalio.sketch.shared.ServerFixture.share;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.common.util.MapValueReader;
import app.common.util.PageLoader;

/**
 * Searching one kind per tab (J3, J4) from the home screen's search field, against the replacement
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedSearchCollectionListActivityTest {
    @Rule
    public final ServerFixture server = new ServerFixture();

    /** J3: the keyword matches items of the chosen tab's kind by name, description or tag; the tabs replace the sort bar. */
    @Test
    public void keywordSearchListsTheMatchingItemsOfEachTab() {
        String[] kinds = {"view", "block", "more_block"};
        for (String kind : kinds) {
            share(kind, "ann", "Login " + kind, "000");
            // Dialog matches only through its login tag and Other not at all. The expected order
            // puts the name match before the tag match.
            share(kind, "ann", "Dialog " + kind, "000", "login");
            share(kind, "bob", "Other " + kind, "000");
        }
        SharedSearchCollectionListActivity list = load(open("login", SharedSearchCollectionListActivity.class));
        assertEquals("Matching “login”", list.getSupportActionBar().getTitle());
        assertEquals(View.GONE, list.findViewById(R.id.tv_recent).getVisibility());
        int[] tabs = {R.id.ln_view, R.id.ln_blockset, R.id.ln_moreblock};
        for (int i = 2; i >= 0; i--) {
            list.findViewById(tabs[i]).performClick();
            load(list);
            assertEquals(Arrays.asList("Login " + kinds[i], "Dialog " + kinds[i]), names(list));
        }
    }

    /** J4: a card opens the detail of the tab's kind; its RESULT_OK loads the list again. */
    @Test
    public void cardOpensTheDetail() {
        int id = share("more_block", "ann", "Login loop", "000");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedSearchCollectionListActivity list = load(open("login", SharedSearchCollectionListActivity.class));
        list.findViewById(R.id.ln_moreblock).performClick();
        load(list);
        // The first row is Login loop, the only more block matching login at this point.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(SharedMoreBlocksDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("shared_id", -1));
        // This item is shared while the detail is open, so it shows only if RESULT_OK reloads the
        // list. Being newer, it is expected first.
        share("more_block", "bob", "Login again", "000");
        shadowOf(list).receiveResult(detail, Activity.RESULT_OK, detail);
        load(list);
        assertEquals(Arrays.asList("Login again", "Login loop"), names(list));
    }

    /** J3 without ads: a view shared after a short first page (a tag match, so it sorts last) shows at the end. */
    @Test
    public void adFreeScrollingShowsAViewSharedMeanwhile() {
        // A saved subscription purchase puts the screen on the ad-free path, and the finally
        // clears it whatever the outcome.
        PageLoader purchase = new PageLoader(RuntimeEnvironment.getApplication());
        purchase.save("GPA.1", "token", "subscription", System.currentTimeMillis());
        try {
            for (int i = 1; i <= 5; i++) {
                share("view", "ann", "Form " + i, "000");
            }
            SharedSearchCollectionListActivity list = load(open("form", SharedSearchCollectionListActivity.class));
            // Dialog is shared after the first page of five Form views was fetched, so only the
            // next page can bring it.
            share("view", "bob", "Dialog", "000", "form");
            // The first scroll reaches the end and fetches the next page. The second scroll lays
            // out row 5 so its view holder exists.
            list.recyclerView.scrollBy(0, 100000);
            waitFor(() -> list.items.size() == 6);
            list.recyclerView.scrollBy(0, 100000);
            View lastRow = list.recyclerView.findViewHolderForAdapterPosition(5).itemView;
            assertEquals("Dialog", ((TextView) lastRow.findViewById(R.id.tv_item_title)).getText().toString());
        } finally {
            purchase.clear();
        }
    }

    /**
     * Polls isLoading until it is false and hands back the same list, typed as the caller's
     * subclass. When no load is running it returns at once, so it is called after the action that
     * starts one.
     */
    static <T extends SharedCollectionListActivity> T load(T list) {
        waitFor(() -> !list.isLoading);
        return list;
    }

    static List<String> names(SharedCollectionListActivity list) {
        List<String> names = new ArrayList<>();
        for (Object row : list.items) {
            // Rows are maps, and a row without view_name is read by block_name, so the key is
            // picked per row. For example, a row whose view_name is "Form 1" adds "Form 1".
            Map<String, ?> map = (Map<String, ?>) row;
            names.add(MapValueReader.getString(map, map.containsKey("view_name") ? "view_name" : "block_name"));
        }
        return names;
    }
}
