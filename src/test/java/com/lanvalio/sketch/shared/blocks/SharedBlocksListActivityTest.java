/*
 * Drives the shared-blocks list screen end to end. Each test seeds shares, likes or bookmarks
 * through the inherited server helpers, builds the activity with Robolectric, waits until its
 * isLoading flag drops, and reads the loaded rows from items through names. Clicks on filters, the
 * search view, menu items and cards start further activities; the tests either inspect those
 * intents or feed results back with shadowOf(...).receiveResult, so the order of clicks and waits
 * matters. The expected orders rely on the server listing newest first unless a filter changes
 * that.
 */
package com.lanvalio.sketch.shared.blocks;

import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;
import com.lanvalio.sketch.shared.SharedCollectionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.common.util.MapValueReader;
import app.common.util.PageLoader;
import stubserver.StubServer;

/**
 * The shared blocks list (J67–J72) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedBlocksListActivityTest extends BlockTestSupport {

    @Test
    public void j67_homeEntryListsTheBlocksInEachOrder() throws Exception {
        // Blocks are seeded as Alpha, Beta, Gamma, so the default listing, newest first, comes out
        // as Gamma, Beta, Alpha. Only Alpha gets a like.
        int alpha = seedBlock("ann", "Alpha", "000");
        seedBlock("bob", "Beta", "000");
        seedBlock("ann", "Gamma", "000");
        call("like", "login_id=cid&shared_id=" + alpha);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String entry = home.getString(R.string.home_shared_blocks);
        // Finds the home entry by its visible label rather than its position. There is no break,
        // so every entry with a matching label is clicked.
        for (int i = 0; i < home.entries.getChildCount(); i++) {
            if (entry.contentEquals(((TextView) home.entries.getChildAt(i)).getText())) {
                home.entries.getChildAt(i).performClick();
            }
        }
        // The home click only starts the activity. The list is built from that captured intent, so
        // it sees the same extras the home entry set.
        Intent open = shadowOf(home).getNextStartedActivity();
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class, open).setup().get();
        waitLoaded(list);
        assertEquals("Shared blocks", list.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(list));
        assertEquals(View.VISIBLE, list.filterView.getVisibility());

        // In this data set, recommended keeps the default order. Top rated moves the one liked
        // block, Alpha, to the front and keeps the unliked Gamma and Beta newest first.
        list.findViewById(R.id.tv_recommended).performClick();
        waitLoaded(list);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(list));
        list.findViewById(R.id.tv_top_rated).performClick();
        waitLoaded(list);
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), names(list));
        // The first card's counter shows the single like that cid gave Alpha.
        assertEquals("1", ((TextView) list.recyclerView.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.like_cnt)).getText().toString());
    }

    @Test
    public void j68_searchByTextAndByTag() throws Exception {
        // Two names contain Jump and two blocks carry the tag move. Jump high has both, so it
        // appears in both searches.
        seedBlock("ann", "Jump high", "000", "move");
        seedBlock("ann", "Jump far", "000");
        seedBlock("bob", "Run", "000", "move");
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
        waitLoaded(list);
        // The query matches regardless of case: jump finds both Jump names, listed newest first.
        list.searchView.setQuery("jump", true);
        waitLoaded(list);
        assertEquals(Arrays.asList("Jump far", "Jump high"), names(list));
        // A leading # searches tags, so only the two move-tagged blocks come back, Run before the
        // older Jump high.
        list.searchView.setQuery("#move", true);
        waitLoaded(list);
        assertEquals(Arrays.asList("Run", "Jump high"), names(list));
        View close = list.searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        // SearchView's close button clears a non-empty query on the first tap and closes the
        // search on the second. After that, all three blocks are listed again.
        close.performClick();
        close.performClick();
        waitLoaded(list);
        assertEquals(3, list.items.size());
    }

    @Test
    public void j69_myBlocksAfterSignIn_andOneUsersBlocks() throws Exception {
        seedBlock("tester", "Mine", "000");
        seedBlock("other", "Theirs", "000");
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
        waitLoaded(list);
        // Opening my blocks while signed out starts the sign-in screen first. signIn completes it
        // and hands the result back, and the list then starts the my-blocks intent with show_type
        // 1.
        shadowOf(list).clickMenuItem(R.id.menu_main_action_list);
        signIn(list, shadowOf(list).getNextStartedActivity(), "tester");
        Intent mine = shadowOf(list).getNextStartedActivity();
        assertEquals(1, mine.getIntExtra("show_type", 0));
        SharedBlocksListActivity myList = Robolectric.buildActivity(SharedBlocksListActivity.class, mine).setup().get();
        waitLoaded(myList);
        assertEquals("My shared blocks", myList.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Mine"), names(myList));
        // In my-blocks mode the filter bar is gone and the bookmarks menu item is hidden.
        assertEquals(View.GONE, myList.filterView.getVisibility());
        Toolbar toolbar = myList.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_add_view).isVisible());

        // show_type 2 lists one user's shares. The user_id is the name's hashCode with the sign
        // bit cleared, the same derivation the more-block detail test checks for an uploader; for
        // example, a hashCode of -5 becomes 2147483643.
        Intent theirs = new Intent(app, SharedBlocksListActivity.class).putExtra("show_type", 2)
                .putExtra("user_id", "other".hashCode() & 0x7fffffff).putExtra("user_alias", "other");
        SharedBlocksListActivity userList = Robolectric.buildActivity(SharedBlocksListActivity.class, theirs).setup().get();
        waitLoaded(userList);
        assertEquals("Blocks shared by other", userList.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Theirs"), names(userList));
    }

    @Test
    public void j70_cardOpensTheDetail_andItsResultIsHandedOn() throws Exception {
        seedBlock("ann", "Alpha", "000");
        int beta = seedBlock("ann", "Beta", "000");
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
        waitLoaded(list);
        // Position 0 is Beta, the newer of the two blocks, so the detail must carry beta's
        // shared_id.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_card).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(SharedBlocksDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(beta, detail.getIntExtra("shared_id", -1));
        // The detail's result is fed back as if the detail had finished, and the test waits for
        // any reload before pressing back.
        shadowOf(list).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("req_update_design_activity", true));
        waitLoaded(list);
        // Back must end the list with RESULT_OK and pass the same flag on to the list's own
        // caller.
        list.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("req_update_design_activity", false));
    }

    @Test
    public void j71_shareButtonAsksForASignIn_thenOpensTheWizard() {
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
        waitLoaded(list);
        // Tapped while signed out, the share button starts the sign-in screen rather than the
        // wizard.
        list.findViewById(R.id.fab_design_save).performClick();
        signIn(list, shadowOf(list).getNextStartedActivity(), "tester");
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(ShareBlockActivity.class.getName(), share.getComponent().getClassName());
        assertFalse(share.hasExtra("shared_block_data"));
    }

    @Test
    public void j72_bookmarksMenuOpensMyBookmarkedBlocks() throws Exception {
        int alpha = seedBlock("ann", "Alpha", "000");
        seedBlock("ann", "Beta", "000");
        // The bookmark is made on the server for tester before the app signs in as tester, so the
        // bookmark list has its entry on its first load.
        call("addBookmark", "login_id=tester&shared_id=" + alpha);
        login("tester");
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
        waitLoaded(list);
        shadowOf(list).clickMenuItem(R.id.action_add_view);
        Intent open = shadowOf(list).getNextStartedActivity();
        // The bookmark list is built from the intent carrying collection_num 4. It must show only
        // Alpha, not the unbookmarked Beta.
        assertEquals(4, open.getIntExtra("collection_num", 0));
        SharedCollectionBookmarkListActivity bookmarks =
                Robolectric.buildActivity(SharedCollectionBookmarkListActivity.class, open).setup().get();
        waitLoaded(bookmarks);
        assertEquals(Arrays.asList("Alpha"), names(bookmarks));
    }

    /** A failed load leaves the list ready for the next one. */
    @Test
    public void aFailedLoadDoesNotBlockTheNextOne() throws Exception {
        seedBlock("ann", "Alpha", "000");
        // The current address is kept to prove later that the restarted server listens on a
        // different port.
        String live = base();
        // Because the server stops before the activity is built, the first load fails and shows
        // the retry toast.
        server.stop(0);
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
        // waitLoaded returning at all shows that isLoading was cleared after the failed request.
        waitLoaded(list);
        assertEquals(app.getString(R.string.common_error_retry), ShadowToast.getTextOfLatestToast());
        // The new server keeps its data in a new temporary directory, so Alpha is gone and Beta
        // will be the only share. From here on, base() points at the new port.
        server = StubServer.start(0, Files.createTempDirectory("srv").toFile());
        seedBlock("ann", "Beta", "000");
        // The new address goes into the same preference the base setup writes. commit stores it
        // synchronously, before the reload.
        app.getSharedPreferences("server", 0).edit().putString("server_url", base()).commit();
        assertFalse(live.equals(base()));
        SharedBlocksListActivity.reloadBlocksFor(list);
        waitLoaded(list);
        assertEquals(Arrays.asList("Beta"), names(list));
    }

    /** Paging without ads: a block shared after a short first page (top rated, so it sorts last) shows at the end. */
    @Test
    public void adFreeScrollingShowsABlockSharedMeanwhile() throws Exception {
        // This saved record is what the test uses to make the app ad-free. The finally block
        // clears it so it does not outlive the test.
        PageLoader purchase = new PageLoader(app);
        purchase.save("GPA.1", "token", "subscription", System.currentTimeMillis());
        try {
            // Each of the five blocks gets one like, so under top rated they all rank above any
            // unliked block.
            for (int i = 1; i <= 5; i++) {
                call("like", "login_id=cid&shared_id=" + seedBlock("ann", "Liked " + i, "000"));
            }
            SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
            waitLoaded(list);
            list.findViewById(R.id.tv_top_rated).performClick();
            waitLoaded(list);
            // New is shared after the first page has loaded and has no likes, so top rated sorts
            // it after the five liked blocks.
            seedBlock("bob", "New", "000");
            // Scrolling far past the end reaches the last row and asks for the next page. Six
            // items means that page added exactly the new block.
            list.recyclerView.scrollBy(0, 100000);
            waitFor(() -> list.items.size() == 6);
            // A second scroll lays out the appended row, because findViewHolderForAdapterPosition
            // returns null for rows that are not laid out.
            list.recyclerView.scrollBy(0, 100000);
            View lastRow = list.recyclerView.findViewHolderForAdapterPosition(5).itemView;
            assertEquals("New", ((TextView) lastRow.findViewById(R.id.view_name)).getText().toString());
        } finally {
            purchase.clear();
        }
    }

    /**
     * Polls until isLoading is false. It is typed on the shared base class so the bookmark list
     * can be awaited too.
     */
    static void waitLoaded(SharedCollectionListActivity list) {
        waitFor(() -> !list.isLoading);
    }

    /**
     * Reads block_name from each row map in items, in list order. Rows are raw Map objects, which
     * is why the cast is unchecked.
     */
    static List<String> names(SharedCollectionListActivity list) {
        List<String> names = new ArrayList<>();
        for (Object row : list.items) {
            names.add(MapValueReader.getString((Map<String, ?>) row, "block_name"));
        }
        return names;
    }
}
