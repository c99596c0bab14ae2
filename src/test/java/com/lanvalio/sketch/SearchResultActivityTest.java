/*
 * Robolectric tests that open SearchResultActivity as a user does, by typing into MainActivity's
 * search field and tapping its entry, then compare its rows with items put in place through
 * ServerFixture.share. They cover tag and keyword order, one tab per kind, opening a result,
 * paging on scroll, the ad-free path, the offline error with retry and a refused permission. The
 * open helper waits until isLoading is false, so assertions see a finished load; names reads each
 * row's title from the activity's items.
 */
package com.lanvalio.sketch;

import static com.lanvalio.sketch.shared.ServerFixture.share;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.shared.ServerFixture;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

import org.junit.Rule;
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
import app.common.util.PageLoader;

/**
 * Search across views, blocks and more blocks (J1, J2) from the home screen's search field,
 * against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    /**
     * JUnit runs this rule around each test; the static share, waitFor and tap calls come from the
     * same ServerFixture class.
     */
    @Rule
    public final ServerFixture server = new ServerFixture();

    /** J1: a #tag search from the home screen, in any case, lists only the tagged items of each kind, one kind per tab. */
    @Test
    public void tagSearchShowsOnlyTaggedItemsOfEachKind() {
        // The kinds are listed in tab order, which the final loop uses through kinds[tab].
        String[] kinds = {"view", "block", "more_block"};
        for (String kind : kinds) {
            // Per kind, two items carry the button tag and one has button only in its name; the
            // tag search must leave out the name-only one.
            share(kind, "ann", "Blue " + kind, "000", "button");
            share(kind, "bob", "Red button " + kind, "000");
            share(kind, "bob", "Round " + kind, "000", "button", "form");
        }
        // The capital B checks that the tag search ignores case.
        SearchResultActivity search = open("#Button", SearchResultActivity.class);
        assertEquals("Results for “#Button”", search.getSupportActionBar().getTitle());
        assertEquals(1, search.searchType);
        for (int tab = 0; tab < 3; tab++) {
            search.tabLayout.getTabAt(tab).select();
            // The later share comes first: Round before Blue, with Red button absent.
            assertEquals(Arrays.asList("Round " + kinds[tab], "Blue " + kinds[tab]), names(search));
        }
    }

    /**
     * J1: a keyword search puts name matches first; J2: a card opens the detail of the tab's kind,
     * whose RESULT_OK searches again.
     */
    @Test
    public void keywordSearchAndOpeningAResult() {
        share("view", "ann", "Login form", "000");
        share("view", "ann", "Dialog", "000", "login");
        share("view", "bob", "Compact login", "000");
        // The returned id is kept to check the shared_id extra of the detail that the click
        // starts.
        int block = share("block", "bob", "Login check", "000");
        // With storage permission granted, the card click starts the detail instead of requesting
        // permission 465 as in the refused-permission test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SearchResultActivity search = open("login", SearchResultActivity.class);
        // Name matches come first, the later share first; Dialog matches only by tag, so it is
        // last.
        assertEquals(Arrays.asList("Compact login", "Login form", "Dialog"), names(search));

        search.tabLayout.getTabAt(1).select();
        // The blocks tab loads asynchronously, so the test waits for a holder at position 0 before
        // clicking it.
        waitFor(() -> search.recyclerView.findViewHolderForAdapterPosition(0) != null);
        search.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(SharedBlocksDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(block, detail.getIntExtra("shared_id", -1));
        // Shared after the list loaded, so it can only appear if RESULT_OK runs the search again.
        share("block", "bob", "Login again", "000");
        // The same intent serves as the request and the returned data.
        shadowOf(search).receiveResult(detail, Activity.RESULT_OK, detail);
        waitFor(() -> !search.isLoading);
        assertEquals(Arrays.asList("Login again", "Login check"), names(search));
    }

    /** J1: scrolling to the end loads the next page of the shown kind from row_start. */
    @Test
    public void scrollingLoadsTheNextPage() {
        // A separate activity is built only to read rowUnit, the page size; unit + 2 shares give
        // one full page plus two rows.
        int unit = Robolectric.buildActivity(SearchResultActivity.class).create().get().rowUnit;
        for (int i = 1; i <= unit + 2; i++) {
            share("view", "ann", "Form " + i, "000");
        }
        SearchResultActivity search = open("form", SearchResultActivity.class);
        assertEquals(unit, search.items.size());
        search.recyclerView.scrollBy(0, 100000);
        waitFor(() -> search.items.size() == unit + 2);
        // With a unit of 20, say, the first page holds Form 22 down to Form 3 and the second adds
        // Form 2 and Form 1.
        assertEquals(Arrays.asList("Form 2", "Form 1"), names(search).subList(unit, unit + 2));
        assertEquals(unit + 2, search.loadedCount);
    }

    /** J1 without ads: an item shared after a short first page (a tag match, so it sorts last) shows at the end. */
    @Test
    public void adFreeScrollingShowsAnItemSharedMeanwhile() {
        // The saved purchase puts the app in its ad-free state for this test; the finally block
        // clears it so later tests run with ads.
        PageLoader purchase = new PageLoader(RuntimeEnvironment.getApplication());
        purchase.save("GPA.1", "token", "subscription", System.currentTimeMillis());
        try {
            for (int i = 1; i <= 5; i++) {
                share("view", "ann", "Form " + i, "000");
            }
            SearchResultActivity search = open("form", SearchResultActivity.class);
            // Shared after a first page of only five rows; it matches only by its form tag, so it
            // sorts after the five name matches.
            share("view", "bob", "Dialog", "000", "form");
            search.recyclerView.scrollBy(0, 100000);
            waitFor(() -> search.items.size() == 6);
            // A second scroll lays out position 5, so findViewHolderForAdapterPosition can return
            // its holder.
            search.recyclerView.scrollBy(0, 100000);
            View lastRow = search.recyclerView.findViewHolderForAdapterPosition(5).itemView;
            assertEquals("Dialog", ((TextView) lastRow.findViewById(R.id.view_title)).getText().toString());
        } finally {
            purchase.clear();
        }
    }

    /** Offline the search shows the network error; its retry button searches once the network is back. */
    @Test
    public void offlineShowsTheErrorAndRetries() {
        share("view", "ann", "Login form", "000");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored; null makes the device look offline
        // when the search starts.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SearchResultActivity search = open("login", SearchResultActivity.class);
        assertEquals(View.VISIBLE, search.networkErrorLayout.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Network restored first, so the retry's search can succeed and the error layout goes
        // away.
        ServerFixture.tap(search.retryButton);
        waitFor(() -> !search.isLoading);
        assertEquals(View.GONE, search.networkErrorLayout.getVisibility());
        assertEquals(Arrays.asList("Login form"), names(search));
    }

    /** J2: a refused permission opens nothing; the snackbar's action leads to the app's settings. */
    @Test
    public void refusedPermissionLeadsToTheSettings() {
        share("view", "ann", "Login form", "000");
        SearchResultActivity search = open("login", SearchResultActivity.class);
        // No permission was granted in this test, so the click requests it with code 465 instead
        // of opening the detail.
        search.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(465, shadowOf(search).getLastRequestedPermission().requestCode);
        // The denial is simulated by calling onRequestPermissionsResult directly with
        // PERMISSION_DENIED.
        search.onRequestPermissionsResult(465, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Discards any activity started so far, so the next call returns the one started by the
        // snackbar action.
        shadowOf(search).getNextStartedActivity();
        search.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(search).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings screen targets this app through a package: URI.
        assertEquals("package:com.lanvalio.sketch", settings.getDataString());
    }

    /** Types the keyword into the home screen's search field and taps the entry of the screen. */
    public static <T extends Activity> T open(String keyWord, Class<T> screen) {
        // A fresh, fully set up home screen for each call.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.searchText.setText(keyWord);
        // The label is home_search for SearchResultActivity and home_search_collections for any
        // other screen.
        String label = home.getString(screen == SearchResultActivity.class ? R.string.home_search : R.string.home_search_collections);
        // Unlike HomeScreen.clickEntry, every matching entry is clicked; with no match no activity
        // starts and the next lines fail on the null intent.
        for (int i = 0; i < home.entries.getChildCount(); i++) {
            View entry = home.entries.getChildAt(i);
            if (entry instanceof TextView && label.contentEquals(((TextView) entry).getText())) {
                entry.performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(keyWord, intent.getStringExtra("key_word"));
        // Built from the exact intent the home screen started, so the key_word extra reaches the
        // screen as in the app.
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        if (opened instanceof SearchResultActivity) {
            // Only SearchResultActivity is waited for; other screens return as soon as they are
            // set up.
            waitFor(() -> !((SearchResultActivity) opened).isLoading);
        }
        return opened;
    }

    public static List<String> names(SearchResultActivity search) {
        List<String> names = new ArrayList<>();
        for (Object row : search.items) {
            Map<String, ?> map = (Map<String, ?>) row;
            // Rows with a view_name key are views; every other row is read by block_name, which
            // covers blocks and more blocks.
            names.add(MapValueReader.getString(map, map.containsKey("view_name") ? "view_name" : "block_name"));
        }
        return names;
    }
}
