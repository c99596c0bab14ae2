/*
 * Drives the shared more-blocks list screen through Robolectric against the test server, seeding
 * shares, likes, download reports and installs through ServerApi before the screen loads. Each
 * test builds the activity, waits until isLoading turns false, and reads the loaded rows through
 * names and row, which look at the activity's items list and recycler. Hand-offs to other screens
 * are checked by popping started intents from the shadow, then asserting their request code and
 * extras or building the next activity from them. Seeding must come before the activity is built
 * or before a reload, because the list only shows what the server returned at its last load.
 */
package com.lanvalio.sketch.shared.moreblocks;

import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lanvalio.sketch.HomeScreen;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;
import com.lanvalio.sketch.shared.SharedCollectionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import a.a.a.LoginSession;
import a.a.a.ServerApi;
import app.common.util.MapValueReader;
import app.common.util.PageLoader;

/**
 * The shared more-blocks list (J90–J95) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedMoreBlocksListActivityTest extends MoreBlocksTestSupport {

    /** J90: from the home entry, the public list in its three orders. */
    @Test
    public void j90_publicListInEachOrder() throws Exception {
        // share returns the new item's id; it is used for the later likes and download report.
        // Alpha ends with two likes, Beta with one download report and Gamma with neither, and the
        // three expected orders below follow from these counts.
        int alpha = share("ann", "Alpha", "000");
        int beta = share("bob", "Beta", "000");
        share("ann", "Gamma", "000");
        // The likes come from two different users, bob and cid, so Alpha's count reaches 2, which
        // the like_cnt check at the end reads.
        new ServerApi().likeMoreBlock(byUser("bob", alpha));
        new ServerApi().likeMoreBlock(byUser("cid", alpha));
        new ServerApi().reportMoreBlockDownload(byUser("cid", beta));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeScreen.clickEntry(home, R.string.home_shared_more_blocks);
        // The list is built from the intent the home entry started, so it opens with whatever
        // extras the home screen put there.
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Each order change starts a new load, so every click below is followed by a wait before
        // rows are read.
        waitFor(() -> !list.isLoading);
        assertEquals("Shared more blocks", list.getSupportActionBar().getTitle());
        // The default order expected here is the reverse of the order the shares were made.
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(list));
        assertEquals(View.VISIBLE, list.filterView.getVisibility());

        list.findViewById(R.id.tv_recommended).performClick();
        waitFor(() -> !list.isLoading);
        // In recommended order, Beta, the only downloaded share, comes first.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), names(list));
        list.findViewById(R.id.tv_top_rated).performClick();
        waitFor(() -> !list.isLoading);
        // In top rated order, Alpha with two likes comes first, and the two unliked shares keep
        // reverse share order.
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), names(list));
        // Row 0 is Alpha, and its count of 2 comes from the likes by bob and cid.
        assertEquals("2", ((TextView) row(list, 0).findViewById(R.id.like_cnt)).getText().toString());
    }

    /** A failed first load does not block the retry: the reload button loads once the server answers. */
    @Test
    public void failedFirstLoadCanBeRetried() throws Exception {
        // With the server stopped the first load fails, and this wait relies on isLoading going
        // back to false after the failure.
        server.stop(0);
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        // The server is restarted and seeded only after the failure, so the retry is the only load
        // that can see Alpha.
        startServer();
        share("ann", "Alpha", "000");
        list.findViewById(R.id.btn_reload).performClick();
        // The size is checked as well because isLoading may still read false from the failed load
        // before the retry's request begins.
        waitFor(() -> !list.isLoading && list.items.size() == 1);
        assertEquals(Arrays.asList("Alpha"), names(list));
    }

    /** J91: a text search and a #tag search; closing the search brings the whole list back. */
    @Test
    public void j91_searchByTextAndTag() throws Exception {
        // The fourth argument tags "Jump twice" with "move", which the #move search relies on.
        share("ann", "Jump twice", "000", "move");
        share("ann", "Jump once", "000");
        share("bob", "Play sound", "000");
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        SearchView search = list.searchView;
        // Passing true submits the query, which starts a search load.
        search.setQuery("jump", true);
        waitFor(() -> !list.isLoading);
        // The lower-case query matches both "Jump" names, with the newer share first.
        assertEquals(Arrays.asList("Jump once", "Jump twice"), names(list));
        // A leading # searches tags instead of names, so only the tagged share matches.
        search.setQuery("#move", true);
        waitFor(() -> !list.isLoading);
        assertEquals(Arrays.asList("Jump twice"), names(list));
        View close = search.findViewById(androidx.appcompat.R.id.search_close_btn);
        // The first click clears the query text, and the second, with the query empty, closes the
        // search, after which the full list of three loads again.
        close.performClick();
        close.performClick();
        waitFor(() -> !list.isLoading);
        assertEquals(3, list.items.size());
    }

    /** J92: "my list" signs in first, then lists my shares without the sort bar and menus; one user's list has their alias. */
    @Test
    public void j92_myListAfterSignIn_andOneUsersList() throws Exception {
        // The share made by "tester" is the one signIn's user should see in "my list".
        share("tester", "Mine", "000");
        share("other", "Theirs", "000");
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        // With nobody signed in, the my-list menu item opens LoginActivity before any list.
        shadowOf(list).clickMenuItem(R.id.menu_main_action_list);
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn(list, login, "tester");
        // After sign-in, my list is started for a result with request code 458.
        ShadowActivity.IntentForResult mine = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(458, mine.requestCode);
        SharedMoreBlocksListActivity myList = Robolectric.buildActivity(SharedMoreBlocksListActivity.class, mine.intent).setup().get();
        waitFor(() -> !myList.isLoading);
        assertEquals("My shared more blocks", myList.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Mine"), names(myList));
        // My list hides the sort bar and the bookmarks menu item.
        assertEquals(View.GONE, myList.filterView.getVisibility());
        assertFalse(((Toolbar) myList.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add_view).isVisible());

        // show_type 2 selects one user's list. Masking with 0x7fffffff clears the sign bit, so the
        // hash of "other" becomes a non-negative id, the one this test expects that user's shares
        // to be listed under.
        Intent theirs = new Intent(app, SharedMoreBlocksListActivity.class).putExtra("show_type", 2)
                .putExtra("user_id", "other".hashCode() & 0x7fffffff).putExtra("user_alias", "other");
        SharedMoreBlocksListActivity userList = Robolectric.buildActivity(SharedMoreBlocksListActivity.class, theirs).setup().get();
        waitFor(() -> !userList.isLoading);
        assertEquals("More blocks shared by other", userList.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Theirs"), names(userList));
    }

    /** J93: a card asks for the permission, then opens the detail; its RESULT_OK and flag go back to the caller. */
    @Test
    public void j93_cardOpensTheDetailAfterThePermission() throws Exception {
        int alpha = share("ann", "Alpha", "000");
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        // Without the storage permission, the click asks for it with code 467 instead of opening
        // the detail.
        row(list, 0).performClick();
        assertEquals(467, shadowOf(list).getLastRequestedPermission().requestCode);
        // Drops whatever activity the click queued, so the next read returns the intent the
        // snackbar action starts.
        shadowOf(list).getNextStartedActivity();
        // A denial shows a snackbar whose action opens this app's settings screen.
        list.onRequestPermissionsResult(467, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        list.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(list).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same click opens the detail for a result, using the
        // same code 467.
        row(list, 0).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(467, detail.requestCode);
        assertEquals(SharedMoreBlocksDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(alpha, detail.intent.getIntExtra("shared_id", -1));
        // The detail's RESULT_OK with the flag makes the list reload; the flag is kept and handed
        // back to the caller when the user presses back.
        shadowOf(list).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("req_update_design_activity", true));
        waitFor(() -> !list.isLoading);
        list.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("req_update_design_activity", false));
    }

    /** J94: the FAB opens the share wizard once the permission is there and the user is signed in. */
    @Test
    public void j94_fabOpensTheShareWizard() {
        // The permission is granted up front so the FAB goes straight to the sign-in check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        list.findViewById(R.id.fab_design_save).performClick();
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn(list, login, "tester");
        // After sign-in, the wizard is started for a result with code 455, and its flags must be
        // exactly FLAG_ACTIVITY_SINGLE_TOP.
        ShadowActivity.IntentForResult share = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(455, share.requestCode);
        assertEquals(ShareMoreBlockActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, share.intent.getFlags());
    }

    /** J95: the bookmarks menu opens the bookmark list of more blocks, which lists mine. */
    @Test
    public void j95_bookmarksMenuOpensMyBookmarkedMoreBlocks() throws Exception {
        int alpha = share("ann", "Alpha", "000");
        share("ann", "Beta", "000");
        // Tester installs only Alpha; Beta is shared but not installed, so the bookmark list is
        // expected to hold Alpha alone.
        new ServerApi().installMoreBlock(byUser("tester", alpha));
        // Signing in before the list is built lets the bookmarks menu open without a login step.
        new LoginSession(app).login("tester");
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        shadowOf(list).clickMenuItem(R.id.action_add_view);
        Intent open = shadowOf(list).getNextStartedActivity();
        // The bookmark list reads collection_num, and 5 is the value expected for more blocks.
        assertEquals(5, open.getIntExtra("collection_num", 0));
        SharedCollectionBookmarkListActivity bookmarks =
                Robolectric.buildActivity(SharedCollectionBookmarkListActivity.class, open).setup().get();
        waitFor(() -> !bookmarks.isLoading);
        assertEquals(Arrays.asList("Alpha"), names(bookmarks));
    }

    /** Paging without ads: a more block shared after a short first page (top rated, so it sorts last) shows at the end. */
    @Test
    public void adFreeScrollingShowsAMoreBlockSharedMeanwhile() throws Exception {
        // The saved purchase entry is removed in the finally block even when an assertion fails,
        // so later tests start without it.
        PageLoader purchase = new PageLoader(app);
        purchase.save("GPA.1", "token", "subscription", System.currentTimeMillis());
        try {
            // Five shares, each liked once by bob, all rank above any unliked share in top rated
            // order.
            for (int i = 1; i <= 5; i++) {
                new ServerApi().likeMoreBlock(byUser("bob", share("ann", "Liked " + i, "000")));
            }
            SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
            waitFor(() -> !list.isLoading);
            list.findViewById(R.id.tv_top_rated).performClick();
            waitFor(() -> !list.isLoading);
            // "New" is shared after the top-rated load and has no likes, so it sorts after the
            // five and can only arrive with a later page.
            share("cid", "New", "000");
            // Scrolling far past the end reaches the last row, which triggers the request for the
            // next page.
            list.recyclerView.scrollBy(0, 100000);
            waitFor(() -> list.items.size() == 6);
            // The second scroll brings row 5 on screen; findViewHolderForAdapterPosition returns
            // null for a row that is not laid out.
            list.recyclerView.scrollBy(0, 100000);
            assertEquals("New", ((TextView) row(list, 5).findViewById(R.id.view_name)).getText().toString());
        } finally {
            purchase.clear();
        }
    }

    /**
     * Collects each row's block_name in list order so the assertions can compare display order;
     * every item is cast to a map.
     */
    static List<String> names(SharedCollectionListActivity list) {
        List<String> names = new ArrayList<>();
        for (Object row : list.items) {
            names.add(MapValueReader.getString((Map<String, ?>) row, "block_name"));
        }
        return names;
    }

    /**
     * Only rows that are laid out have a view holder, so callers pass positions on screen; any
     * other position fails with a NullPointerException.
     */
    static View row(SharedCollectionListActivity list, int position) {
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }
}
