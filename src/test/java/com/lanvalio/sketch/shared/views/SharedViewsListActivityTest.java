/*
 * Exercises the shared views list screen under Robolectric against a fresh stub HTTP server per
 * test, seeded through the app's own ServerApi before any screen is built. The seeding helpers
 * (share, like, bookmark, download) look views up by name through idOf, since the server assigns
 * the ids. Each screen test then builds the activity and waits with waitLoaded, which pumps the
 * main looper while server calls finish on another thread. Rows are then checked through names,
 * row and rowText, and navigation through the intents the screen starts. Covered are the three
 * sort orders, text and tag search, the login gate, per-user lists, paging by rowUnit and
 * rowStart, the permission prompt, bookmarks and the offline view.
 */
package com.lanvalio.sketch.shared.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lanvalio.sketch.HomeScreen;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;
import com.lanvalio.sketch.shared.SharedCollectionListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import a.a.a.LoginSession;
import a.a.a.ServerApi;
import app.common.util.MapValueReader;
import app.common.util.PageLoader;
import stubserver.StubServer;

/**
 * The shared views list (J46–J49, J51) against the replacement server, and the rules it rests on:
 * paging with row_start/row_unit and the login gate.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsListActivityTest {
    /**
     * A new server for each test, so every test starts with no shared views and row order depends
     * only on its own seeding.
     */
    private HttpServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, Files.createTempDirectory("srv").toFile());
        app = RuntimeEnvironment.getApplication();
        // commit() stores the URL synchronously, before any seeding or screen runs.
        app.getSharedPreferences("server", 0).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** J46: the public list shows the server's rows in the chosen order. */
    @Test
    public void publicListShowsRowsInEachOrder() {
        // The seeds give each order a distinct result. Shares go Alpha, Beta, Gamma; likes give
        // Alpha two, Beta one and Gamma none; downloads give Beta two, Gamma one and Alpha none.
        share("ann", "Alpha");
        share("bob", "Beta");
        share("ann", "Gamma");
        like("bob", "Alpha");
        like("cid", "Alpha");
        like("cid", "Beta");
        download("Beta");
        download("Beta");
        download("Gamma");

        // From the home screen's entry.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeScreen.clickEntry(home, R.string.home_shared_views);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SharedViewsListActivity.class.getName(), open.getComponent().getClassName());
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class, open).setup().get();
        waitLoaded(list);
        assertEquals("Shared views", list.getSupportActionBar().getTitle());
        // The default order is newest share first.
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(list));
        assertEquals(View.VISIBLE, list.filterView.getVisibility());
        assertEquals("Gamma", rowText(list, 0, R.id.view_name));

        list.findViewById(R.id.tv_recommended).performClick();
        waitLoaded(list);
        // The recommended order here follows the download counts: Beta 2, Gamma 1, Alpha 0.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), names(list));

        list.findViewById(R.id.tv_top_rated).performClick();
        waitLoaded(list);
        // Top rated follows the like counts, and the first card shows Alpha's 2 likes.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(list));
        assertEquals("2", rowText(list, 0, R.id.like_cnt));
    }

    /** J47: a text search matches names; a #tag search in any case finds only the tagged views; closing reloads. */
    @Test
    public void searchByTextAndByTag() {
        share("ann", "Login form", "form");
        share("ann", "Blue button", "button");
        share("bob", "Red button");
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitLoaded(list);

        SearchView search = list.searchView;
        // A plain query matches names that contain the text, newest first.
        search.setQuery("button", true);
        waitLoaded(list);
        assertEquals(Arrays.asList("Red button", "Blue button"), names(list));

        // A #-prefixed query is a tag search and ignores case. #Button finds only the view tagged
        // button, not Red button, which has the word only in its name, and it switches searchType
        // to 1.
        search.setQuery("#Button", true);
        waitLoaded(list);
        assertEquals(Arrays.asList("Blue button"), names(list));
        assertEquals(1, list.searchType);

        // The close button first clears the text, then closes the search: the whole list comes back.
        View close = search.findViewById(androidx.appcompat.R.id.search_close_btn);
        close.performClick();
        close.performClick();
        waitLoaded(list);
        assertEquals(Arrays.asList("Red button", "Blue button", "Login form"), names(list));
    }

    /**
     * J48 and the login gate: "my list" asks for a sign-in first, then opens the list of my views
     * (show_type 1) without the sort bar and the list menus.
     */
    @Test
    public void myListOpensAfterSignIn() {
        // Seeded under two logins so the my-list screen can be shown to hold only tester's view.
        share("tester", "Mine");
        share("other", "Theirs");
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitLoaded(list);

        // While nobody is signed in, the menu starts only the login screen. The list of my views
        // is started only after the sign-in result comes back.
        shadowOf(list).clickMenuItem(R.id.menu_main_action_list);
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        signIn(list, login, "tester");

        Intent mine = shadowOf(list).getNextStartedActivity();
        assertEquals(SharedViewsListActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals(1, mine.getIntExtra("show_type", 0));
        SharedViewsListActivity myList = Robolectric.buildActivity(SharedViewsListActivity.class, mine).setup().get();
        waitLoaded(myList);
        assertEquals("My shared views", myList.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Mine"), names(myList));
        // show_type 1 hides the sort bar and both list menu items.
        assertEquals(View.GONE, myList.filterView.getVisibility());
        Toolbar toolbar = myList.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_add_view).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_main_action_list).isVisible());
    }

    /** J48: one user's list (show_type 2, as the detail screen opens it) is titled with the alias. */
    @Test
    public void oneUsersListShowsTheirViews() {
        share("tester", "Mine");
        share("other", "Theirs");
        // Built the way the detail screen builds it: show_type 2, user_id as the alias hash with
        // the sign bit cleared, and the alias for the title.
        Intent intent = new Intent(app, SharedViewsListActivity.class)
                .putExtra("show_type", 2)
                .putExtra("user_id", "other".hashCode() & 0x7fffffff)
                .putExtra("user_alias", "other");
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class, intent).setup().get();
        waitLoaded(list);
        assertEquals("Views shared by other", list.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Theirs"), names(list));
    }

    /** J49: tapping a card opens the view's detail; its RESULT_OK is handed on to the caller. */
    @Test
    public void cardOpensTheDetail() {
        share("ann", "Alpha");
        share("ann", "Beta");
        // Granted first, so tapping a card opens the detail straight away instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitLoaded(list);

        // Position 1 is Alpha because the list shows the newest share, Beta, first.
        row(list, 1).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(SharedViewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(idOf("Alpha"), detail.getIntExtra("shared_id", -1));

        // A RESULT_OK from the detail makes the list reload, and the list then reports RESULT_OK
        // with the update flag when back is pressed.
        shadowOf(list).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("req_update_design_activity", true));
        waitLoaded(list);
        list.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("req_update_design_activity", false));
    }

    /** J49: without the storage permission a card asks for it; refused, the snackbar leads to the settings. */
    @Test
    public void refusedPermissionLeadsToTheSettings() {
        share("ann", "Alpha");
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitLoaded(list);

        row(list, 0).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(list).getNextStartedActivity().getAction());
        // 465 is the request code the screen uses for the storage request; the denial is fed back
        // with the same code.
        assertEquals(465, shadowOf(list).getLastRequestedPermission().requestCode);
        list.onRequestPermissionsResult(465, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Refusing shows the snackbar, whose action opens this app's details page in the system
        // settings.
        assertTrue(list.snackbar.isShown());
        list.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.lanvalio.sketch", settings.getDataString());
    }

    /** J51: signed in, the bookmarks menu opens the bookmark list of views, which lists my bookmarks. */
    @Test
    public void bookmarksMenuOpensMyBookmarkedViews() {
        share("ann", "Alpha");
        share("ann", "Beta");
        share("bob", "Gamma");
        // tester bookmarks Gamma and then Alpha; other's bookmark on Beta must not appear.
        bookmark("tester", "Gamma");
        bookmark("tester", "Alpha");
        bookmark("other", "Beta");
        new LoginSession(app).login("tester");
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitLoaded(list);

        shadowOf(list).clickMenuItem(R.id.action_add_view);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(SharedCollectionBookmarkListActivity.class.getName(), open.getComponent().getClassName());
        // The bookmark list is opened with collection_num 3 and then shows the title for views.
        assertEquals(3, open.getIntExtra("collection_num", 0));

        SharedCollectionBookmarkListActivity bookmarks =
                Robolectric.buildActivity(SharedCollectionBookmarkListActivity.class, open).setup().get();
        waitLoaded(bookmarks);
        assertEquals("Bookmarked views", bookmarks.getSupportActionBar().getTitle());
        // The most recent bookmark, Alpha, comes first.
        assertEquals(Arrays.asList("Alpha", "Gamma"), names(bookmarks));
        assertEquals("Alpha", rowText(bookmarks, 0, R.id.tv_bookmark_title));
    }

    /** Paging: the first request asks for row_unit rows; scrolling to the end loads the rest from row_start. */
    @Test
    public void scrollingLoadsTheNextPage() {
        // An activity on the still-empty server is built only to read rowUnit, the page size,
        // before seeding.
        SharedViewsListActivity probe = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitLoaded(probe);
        int unit = probe.rowUnit;
        // Seeds three more views than fit in one page, e.g. a rowUnit of 20 gives 23 views.
        for (int i = 1; i <= unit + 3; i++) {
            share("ann", "View " + i);
        }
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitLoaded(list);
        assertEquals(unit, list.items.size());
        // After the first page, rowStart points past the rows already loaded.
        assertEquals(unit, list.rowStart);

        // A large scroll reaches the end and triggers the next page request from rowStart, which
        // returns the remaining three rows.
        list.recyclerView.scrollBy(0, 100000);
        waitUntil(() -> list.items.size() == unit + 3);
        List<String> expected = new ArrayList<>();
        // The expected order is newest first, from View unit+3 down to View 1.
        for (int i = unit + 3; i >= 1; i--) {
            expected.add("View " + i);
        }
        assertEquals(expected, names(list));
        assertEquals(unit + 3, list.rowStart);
    }

    /** Paging without ads: a view shared after a short first page (top rated, so it sorts last) shows at the end. */
    @Test
    public void adFreeScrollingShowsAViewSharedMeanwhile() {
        // The record saved here puts the list into its ad-free mode; it is cleared in finally so
        // later tests do not inherit it.
        PageLoader purchase = new PageLoader(app);
        purchase.save("GPA.1", "token", "subscription", System.currentTimeMillis());
        try {
            for (int i = 1; i <= 5; i++) {
                share("ann", "Liked " + i);
                like("bob", "Liked " + i);
            }
            SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
            waitLoaded(list);
            // Five views with one like each make a short first page under top rated.
            list.findViewById(R.id.tv_top_rated).performClick();
            waitLoaded(list);
            // Shared after the first page loaded and with no likes, New sorts after the five liked
            // views.
            share("cid", "New");
            list.recyclerView.scrollBy(0, 100000);
            // The first scroll loads the new sixth row; the second scroll binds its holder so that
            // rowText can read position 5.
            waitUntil(() -> list.items.size() == 6);
            list.recyclerView.scrollBy(0, 100000);
            assertEquals("New", rowText(list, 5, R.id.view_name));
        } finally {
            purchase.clear();
        }
    }

    /** Offline the list shows the network view; its retry button loads once the network is back. */
    @Test
    public void offlineShowsTheNetworkViewAndRetries() {
        share("ann", "Alpha");
        // The current network info is kept so it can be restored before the retry.
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the screen shows the network view and hides the refresh layout
        // without loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.noNetworkView.getVisibility());
        assertEquals(View.GONE, list.swipeRefreshLayout.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        list.findViewById(R.id.btn_reload).performClick();
        waitLoaded(list);
        assertEquals(View.GONE, list.noNetworkView.getVisibility());
        assertEquals(Arrays.asList("Alpha"), names(list));
    }

    // Server seeding through its own endpoints

    private void share(String user, String name, String... tags) {
        // Every share uses session_id s and file_seq 000; tags are sent as a list, which is empty
        // when none are given.
        HashMap<String, Object> p = new HashMap<>();
        p.put("login_id", user);
        p.put("session_id", "s");
        p.put("view_name", name);
        p.put("short_desc", name + " in short");
        p.put("tags", Arrays.asList(tags));
        p.put("file_seq", "000");
        assertEquals("success", new ServerApi().registerView(p, null));
    }

    private int idOf(String name) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("query", name);
        // Searches by name and returns the id of the exact name match, since a query can match
        // several views. Throws AssertionError when no row matches.
        for (Object row : new ServerApi().getRecentViewList(p)) {
            if (name.equals(MapValueReader.getString((Map<String, ?>) row, "view_name"))) {
                return MapValueReader.getInt((Map<String, ?>) row, "shared_id");
            }
        }
        throw new AssertionError("no view " + name);
    }

    private HashMap<String, Object> byUser(String user, String name) {
        // Parameters for an action by one user on the named view, with the view's id looked up by
        // name.
        HashMap<String, Object> p = new HashMap<>();
        p.put("login_id", user);
        p.put("session_id", "s");
        p.put("shared_id", idOf(name));
        return p;
    }

    private void like(String user, String name) {
        assertEquals("success", new ServerApi().likeSharedView(byUser(user, name)));
    }

    private void bookmark(String user, String name) {
        assertEquals("success", new ServerApi().addSharedView(byUser(user, name)));
    }

    private void download(String name) {
        // Downloads are reported under the login any; reportDownload must answer true.
        assertTrue(new ServerApi().reportDownload(byUser("any", name)));
    }

    // Screen helpers

    /** Signs in on the sign-in stand-in that the screen opened and hands its result back. */
    private static void signIn(Activity screen, Intent login, String name) {
        // Builds the login screen from the intent the list started. It types the name into the
        // form's first child, presses the second child, and then hands the login screen's result
        // code and intent back to the list.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) loginScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        form.getChildAt(1).performClick();
        shadowOf(screen).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
    }

    /** Runs the main looper until the list's load has finished (its tasks talk to the server on their own thread). */
    private static void waitLoaded(SharedCollectionListActivity list) {
        waitUntil(() -> !list.isLoading);
    }

    private static void waitUntil(BooleanSupplier done) {
        // Polls up to 500 times. Each round advances the main looper's clock by 20 ms and then
        // sleeps 10 ms of real time so the background thread can answer, about five seconds of
        // sleeping in all before the test fails with timed out.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                // One more idle after the condition holds runs any UI work posted along with it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    private static List<String> names(SharedCollectionListActivity list) {
        List<String> names = new ArrayList<>();
        for (Object row : list.items) {
            Map<String, ?> map = (Map<String, ?>) row;
            // Rows carry view_name for views and block_name otherwise, so the helper serves both
            // the views list and the bookmark list.
            names.add(MapValueReader.getString(map, map.containsKey("view_name") ? "view_name" : "block_name"));
        }
        return names;
    }

    private static View row(SharedCollectionListActivity list, int position) {
        // Only laid-out positions have a view holder; for any other position
        // findViewHolderForAdapterPosition returns null and this line throws.
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(SharedCollectionListActivity list, int position, int id) {
        // Reads the text of the view with the given id inside the card at that position.
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
