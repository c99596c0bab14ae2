/*
 * Drives the bookmark list screen under Robolectric against the fixture server, signed in as
 * tester. Each test seeds shares and bookmarks through ServerFixture, then opens the screen with a
 * collection_num of 3, 4 or 5. The title checks show these numbers are views, blocks and more
 * blocks. After every action that starts a server load, the test waits on load before reading the
 * rows through names. The ServerFixture rule wraps each test, including start.
 */
package com.lanvalio.sketch.shared;

import static com.lanvalio.sketch.shared.ServerFixture.as;
import static com.lanvalio.sketch.shared.ServerFixture.bookmark;
import static com.lanvalio.sketch.shared.ServerFixture.share;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static com.lanvalio.sketch.shared.SharedSearchCollectionListActivityTest.load;
import static com.lanvalio.sketch.shared.SharedSearchCollectionListActivityTest.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import a.a.a.LoginSession;
import a.a.a.ServerApi;
import app.common.util.PageLoader;

/**
 * The signed-in user's bookmarks (J113–J115) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedCollectionBookmarkListActivityTest {
    @Rule
    public final ServerFixture server = new ServerFixture();
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The screen lists the signed-in user's bookmarks, so each bookmark(kind, "tester", ...)
        // seed below is one the screen should show.
        new LoginSession(app).login("tester");
    }

    /** J113: the bookmark list of each kind shows my bookmarks of that kind and nothing else. */
    @Test
    public void eachKindListsOnlyMyBookmarks() {
        String[] kinds = {"view", "block", "more_block"};
        String[] titles = {"Bookmarked views", "Bookmarked blocks", "Bookmarked more blocks"};
        for (int i = 0; i < 3; i++) {
            // For each kind there is one item bookmarked by tester, one bookmarked only by another
            // user and one bookmarked by nobody, and only the first may show.
            bookmark(kinds[i], "tester", share(kinds[i], "ann", "Mine " + i, "000"));
            bookmark(kinds[i], "other", share(kinds[i], "ann", "Theirs " + i, "000"));
            share(kinds[i], "ann", "None " + i, "000");
        }
        for (int i = 0; i < 3; i++) {
            // Collection numbers 3, 4 and 5 follow the order of kinds and titles: views, blocks,
            // more blocks.
            SharedCollectionBookmarkListActivity list = open(3 + i);
            assertEquals(titles[i], list.getSupportActionBar().getTitle());
            assertEquals(Arrays.asList("Mine " + i), names(list));
        }
    }

    /** J114: the search field finds my bookmarks by text and by #tag, and closing it lists them all again. */
    @Test
    public void searchWithinBookmarks() {
        bookmark("view", "tester", share("view", "ann", "Login form", "0", "form"));
        bookmark("view", "tester", share("view", "ann", "Blue button", "0", "button"));
        // Bob's item matches "button" but is not bookmarked, so the search must stay inside the
        // bookmarks.
        share("view", "bob", "Red button", "0", "button");
        SharedCollectionBookmarkListActivity list = open(3);

        list.searchView.setQuery("button", true);
        load(list);
        assertEquals(Arrays.asList("Blue button"), names(list));
        // A leading # searches tags, and the screen records this as searchType 1.
        list.searchView.setQuery("#form", true);
        load(list);
        assertEquals(Arrays.asList("Login form"), names(list));
        assertEquals(1, list.searchType);
        // The query is emptied without submitting and then the close button is clicked, and the
        // full list must come back. The assertion expects the newer bookmark, Blue button, before
        // Login form.
        list.searchView.setQuery("", false);
        list.searchView.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        load(list);
        assertEquals(Arrays.asList("Blue button", "Login form"), names(list));
    }

    /** J115: a bookmarked item's card opens the detail of its kind; a detail's RESULT_OK reloads the list. */
    @Test
    public void cardOpensTheBookmarkedDetail() {
        String[] kinds = {"view", "block", "more_block"};
        Class<?>[] details = {SharedViewsDetailActivity.class, SharedBlocksDetailActivity.class, SharedMoreBlocksDetailActivity.class};
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 3; i++) {
            int id = share(kinds[i], "ann", "Saved " + i, "000");
            bookmark(kinds[i], "tester", id);
            SharedCollectionBookmarkListActivity list = open(3 + i);
            // Clicking the first row must start the detail screen of that kind, with the item's
            // shared_id as extra.
            list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent detail = shadowOf(list).getNextStartedActivity();
            assertEquals(details[i].getName(), detail.getComponent().getClassName());
            assertEquals(id, detail.getIntExtra("shared_id", -1));
            // This bookmark is made while the detail is open, so it can show only if the RESULT_OK
            // below reloads the list. It is the newer bookmark, so it is expected first.
            bookmark(kinds[i], "tester", share(kinds[i], "ann", "Later " + i, "000"));
            shadowOf(list).receiveResult(detail, Activity.RESULT_OK, detail);
            load(list);
            assertEquals(Arrays.asList("Later " + i, "Saved " + i), names(list));
        }
    }

    /** J114 without ads: my oldest bookmark, renamed to match the search after a short first page, shows at the end. */
    @Test
    public void adFreeScrollingShowsABookmarkThatMatchesMeanwhile() {
        // Saving a subscription purchase runs this test on the ad-free path, and the finally
        // clears it even when an assertion fails.
        PageLoader purchase = new PageLoader(app);
        purchase.save("GPA.1", "token", "subscription", System.currentTimeMillis());
        try {
            // Dialog is bookmarked first, so it is the oldest and sorts after the five Form
            // bookmarks. The first "form" page holds only those five, because Dialog does not
            // match yet.
            int dialog = share("view", "ann", "Dialog", "000");
            bookmark("view", "tester", dialog);
            for (int i = 1; i <= 5; i++) {
                bookmark("view", "tester", share("view", "ann", "Form " + i, "000"));
            }
            SharedCollectionBookmarkListActivity list = open(3);
            list.searchView.setQuery("form", true);
            load(list);
            // After the first page, the owner renames Dialog on the server so that it now matches.
            // The screen learns of this only when scrolling fetches the next page.
            HashMap<String, Object> rename = as("ann");
            rename.put("shared_id", dialog);
            rename.put("view_name", "Dialog form");
            assertEquals("success", new ServerApi().modifyView(rename, null));

            // The large scroll reaches the end and triggers the next page, and waitFor blocks
            // until the sixth row arrives. The second scroll lays out that row so its view holder
            // at position 5 exists.
            list.recyclerView.scrollBy(0, 100000);
            waitFor(() -> list.items.size() == 6);
            list.recyclerView.scrollBy(0, 100000);
            View lastRow = list.recyclerView.findViewHolderForAdapterPosition(5).itemView;
            assertEquals("Dialog form", ((TextView) lastRow.findViewById(R.id.tv_bookmark_title)).getText().toString());
        } finally {
            purchase.clear();
        }
    }

    /**
     * setup() takes the activity through create, start and resume, and load then waits for the
     * first fetch to finish.
     */
    private SharedCollectionBookmarkListActivity open(int collectionNum) {
        Intent intent = new Intent(app, SharedCollectionBookmarkListActivity.class).putExtra("collection_num", collectionNum);
        return load(Robolectric.buildActivity(SharedCollectionBookmarkListActivity.class, intent).setup().get());
    }
}
