package com.lanvalio.sketch.shared;

import static com.lanvalio.sketch.shared.ServerFixture.as;
import static com.lanvalio.sketch.shared.ServerFixture.shareView;
import static com.lanvalio.sketch.shared.SharedSearchCollectionListActivityTest.load;
import static com.lanvalio.sketch.shared.SharedSearchCollectionListActivityTest.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import a.a.a.LoginSession;
import a.a.a.SearchDataSource;

/**
 * The signed-in user's bookmarks (J113–J115) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedCollectionBookmarkListActivityTest {
    private ServerFixture fixture;
    private Application app;

    @Before
    public void start() throws Exception {
        fixture = new ServerFixture();
        app = RuntimeEnvironment.getApplication();
        new LoginSession(app).login("tester");
    }

    @After
    public void stop() {
        fixture.stop();
    }

    /** J114: the search field finds my bookmarks by text and by #tag, and closing it lists them all again. */
    @Test
    public void searchWithinBookmarkedViews() {
        bookmarkView(shareView("ann", "Login form", "0", "form"));
        bookmarkView(shareView("ann", "Blue button", "0", "button"));
        shareView("bob", "Red button", "0", "button");
        SharedCollectionBookmarkListActivity list = open(3);

        list.searchView.setQuery("button", true);
        load(list);
        assertEquals(Arrays.asList("Blue button"), names(list));
        list.searchView.setQuery("#form", true);
        load(list);
        assertEquals(Arrays.asList("Login form"), names(list));
        assertEquals(1, list.searchType);
        list.searchView.setQuery("", false);
        list.searchView.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        load(list);
        assertEquals(Arrays.asList("Blue button", "Login form"), names(list));
    }

    /** J115: a bookmarked view's card opens its detail; its RESULT_OK reloads the bookmarks. */
    @Test
    public void cardOpensTheBookmarkedDetail() {
        int id = shareView("ann", "Login form", "0");
        bookmarkView(id);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedCollectionBookmarkListActivity list = open(3);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(SharedViewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("shared_id", -1));
        bookmarkView(shareView("ann", "Dialog", "0"));
        shadowOf(list).receiveResult(detail, Activity.RESULT_OK, detail);
        load(list);
        assertEquals(Arrays.asList("Dialog", "Login form"), names(list));
    }

    private SharedCollectionBookmarkListActivity open(int collectionNum) {
        Intent intent = new Intent(app, SharedCollectionBookmarkListActivity.class).putExtra("collection_num", collectionNum);
        return load(Robolectric.buildActivity(SharedCollectionBookmarkListActivity.class, intent).setup().get());
    }

    private static void bookmarkView(int id) {
        HashMap<String, Object> params = as("tester");
        params.put("shared_id", id);
        assertEquals("success", new SearchDataSource().addSharedView(params));
    }
}
