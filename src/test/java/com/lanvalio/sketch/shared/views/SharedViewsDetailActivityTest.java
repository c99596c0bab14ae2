/*
 * Drives the shared-view detail screen under Robolectric against a local stub HTTP server. Every
 * test in the class shares that server, which is started once on a temporary data directory and
 * stopped after the last test. Each test seeds a view through the server's own API with seedView,
 * which uploads VIEW_DATA (and an image archive when fileSeq starts with '1'), registers the view
 * and reads back its shared_id. The test then opens the screen with open and checks both the UI
 * and the server's answers fetched through call. Before each test the app is pointed at the
 * server, granted the write-storage permission and signed in as tester, so actions taken in the
 * screen are made under that login.
 */
package com.lanvalio.sketch.shared.views;

import static com.lanvalio.sketch.shared.ServerFixture.downloadAs;
import static com.lanvalio.sketch.shared.ServerFixture.settle;
import static com.lanvalio.sketch.shared.ServerFixture.tap;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static com.lanvalio.sketch.shared.ServerFixture.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.WidgetCollectionBean;
import com.lanvalio.sketch.common.FullscreenImageActivity;
import com.lanvalio.sketch.shared.ServerFixture;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import a.a.a.LoginSession;
import app.common.util.ImageManager;
import app.common.util.WidgetCollectionManager;
import stubserver.StubServer;

/**
 * The shared-view detail screen (J55–J60, J62–J66) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsDetailActivityTest {

    /**
     * Two newline-separated JSON widget records: a type 6 widget whose image is the resource icon,
     * and a type 4 widget whose layout background is icon. The download test relies on both naming
     * the same image. The preview test relies on there being exactly two lines, with the first
     * carrying a 6.
     */
    static final String VIEW_DATA = "{\"type\":6,\"image\":{\"resName\":\"icon\"},\"layout\":{}}\n"
            + "{\"type\":4,\"image\":{},\"layout\":{\"backgroundResource\":\"icon\"}}\n";

    /**
     * Static because every test of the class shares one server, so views seeded by earlier tests
     * stay on it. Tests therefore always address their view by the id that seedView returns.
     */
    static HttpServer server;
    /**
     * Server data root; some tests edit files below it directly, for example
     * files/item/<id>/view_data, to damage a seeded view.
     */
    static File serverData;
    Application app;

    @BeforeClass
    public static void up() throws Exception {
        serverData = Files.createTempDirectory("srv").toFile();
        // Port 0 lets the system pick a free port; base() reads the real port back from the
        // server's address.
        server = StubServer.start(0, serverData);
    }

    @AfterClass
    public static void down() {
        server.stop(0);
    }

    @Before
    public void point() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the setting is stored before the activity is built.
        // base() ends with a slash, which every URL built from it (base() + "api/", base() +
        // "shared_view/") depends on.
        app.getSharedPreferences("server", 0).edit().putString("server_url", base()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every test starts signed in as tester; j60 later switches to another login partway
        // through to see the author's menu.
        new LoginSession(app).login("tester");
    }

    @Test
    public void j55_detailShowsNameUploaderAndCounts() throws Exception {
        // The like and the comment are seeded before the screen opens, so the first load already
        // sees one like by tester and one comment by another user.
        int id = seedView("owner", "Login form", "0");
        call("likeSharedView", "login_id=tester&shared_id=" + id);
        call("postComment", "login_id=fan&shared_id=" + id + "&comment=" + enc("Neat"));
        SharedViewsDetailActivity detail = open(id);
        assertEquals("Login form", detail.titleText.getText().toString());
        assertEquals("by owner", detail.uploaderText.getText().toString());
        // The tag, seeded as the JSON array ["form"], is shown with a leading #.
        assertEquals("#form", ((TextView) detail.findViewById(R.id.tv_tags)).getText().toString());
        assertEquals("1", detail.likeCountText.getText().toString());
        assertEquals("1", detail.commentCountText.getText().toString());
        assertEquals("Neat", commentTexts(detail).get(0));
        // liked is true because tester, the signed-in user, liked the view above; bookmarked stays
        // false because nothing was bookmarked.
        assertTrue(detail.liked);
        assertFalse(detail.bookmarked);
    }

    @Test
    public void j55_unknownIdShowsTheLoadError() {
        SharedViewsDetailActivity detail = Robolectric.buildActivity(SharedViewsDetailActivity.class,
                new Intent().putExtra("shared_id", 999999)).setup().get();
        // An id with no view on the server makes the load fail with the retry toast and leaves the
        // title empty. open() is not used here because it waits for a non-empty title.
        waitFor(() -> app.getString(R.string.common_error_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", detail.titleText.getText().toString());
    }

    @Test
    public void j56_tappingAScreenshotOpensItFullScreen() throws Exception {
        int id = seedView("owner", "Pager", "0");
        SharedViewsDetailActivity detail = open(id);
        // Lets the pager lay out its pages so that child 0 exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        detail.imagePager.getChildAt(0).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<String> images = started.getStringArrayListExtra("images");
        // Screenshot URLs are built from the id's last decimal digit and then the id, e.g. id 23
        // gives shared_view/3/23/1.png. The extra pos 0 marks the tapped page.
        assertEquals(base() + "shared_view/" + (id % 10) + "/" + id + "/1.png", images.get(0));
        assertEquals(0, started.getIntExtra("pos", -1));
    }

    @Test
    public void j57_likeThenLikeAgainReturnsToTheFirstCount() throws Exception {
        int id = seedView("owner", "Likes", "0");
        SharedViewsDetailActivity detail = open(id);
        // The same menu item toggles the like: the first tap takes the count from 0 to 1, the
        // second brings it back to 0, and the server confirms the final state.
        shadowOf(detail).clickMenuItem(R.id.menu_detail_like);
        waitFor(() -> detail.likeCountText.getText().toString().equals("1"));
        assertTrue(detail.liked);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_like);
        waitFor(() -> detail.likeCountText.getText().toString().equals("0"));
        assertFalse(detail.liked);
        assertEquals("false", call("isSharedViewLiked", "login_id=tester&shared_id=" + id));
        // Leaving after the like changed hands RESULT_OK back to the caller.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void j58_bookmarkTogglesOnTheServer() throws Exception {
        int id = seedView("owner", "Bookmarks", "0");
        SharedViewsDetailActivity detail = open(id);
        // action_add_view is the bookmark toggle on this screen; each tap is checked against
        // isSharedViewAdded on the server.
        shadowOf(detail).clickMenuItem(R.id.action_add_view);
        waitFor(() -> detail.bookmarked);
        assertEquals("true", call("isSharedViewAdded", "login_id=tester&shared_id=" + id));
        shadowOf(detail).clickMenuItem(R.id.action_add_view);
        waitFor(() -> !detail.bookmarked);
        assertEquals("false", call("isSharedViewAdded", "login_id=tester&shared_id=" + id));
    }

    @Test
    public void j59_commentIsPostedAndListed_emptyAndLongOnesAreNotSent() throws Exception {
        int id = seedView("owner", "Comments", "0");
        SharedViewsDetailActivity detail = open(id);
        View post = detail.findViewById(R.id.bt_comment);

        // Whitespace alone is not sent, and no message is asserted for it. The 200-character text
        // after it is rejected with the too-long toast, formatted with 200. The server still
        // answering [] afterwards shows that neither text was posted.
        detail.commentInput.setText("   ");
        tap(post);
        settle();
        // Builds a string of 200 'a' characters: new char[200] holds only NUL characters, and each
        // is replaced by 'a'.
        detail.commentInput.setText(new String(new char[200]).replace('\0', 'a'));
        tap(post);
        settle();
        assertEquals(app.getString(R.string.comment_error_too_long, 200), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", call("getComments", "shared_id=" + id));

        // A valid comment is posted, appears in the list, clears the input and raises the comment
        // count to 1.
        detail.commentInput.setText("Great layout");
        tap(post);
        waitFor(() -> commentTexts(detail).contains("Great layout"));
        assertEquals("", detail.commentInput.getText().toString());
        assertEquals("1", detail.commentCountText.getText().toString());
    }

    @Test
    public void j60_deleteIsOfferedOnlyToTheAuthor_andRemovesTheComment() throws Exception {
        int id = seedView("owner", "Comment menu", "0");
        call("postComment", "login_id=author&shared_id=" + id + "&comment=" + enc("Remove me"));
        SharedViewsDetailActivity detail = open(id);
        TextView text = firstCommentText(detail);

        // Signed in as tester, a long press offers two items. Once signed in as the comment's
        // author it offers three, and item index 2, the third, is the delete, which is then
        // confirmed with the positive button.
        text.performLongClick();
        assertEquals(2, menuCount());
        // Closes the first menu before the second long press opens another.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        new LoginSession(app).login("author");
        text.performLongClick();
        assertEquals(3, menuCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> commentTexts(detail).isEmpty());
        assertEquals("[]", call("getComments", "shared_id=" + id));
    }

    @Test
    public void j62_deleteReturnsResultOkAndTheServerNoLongerHasIt() throws Exception {
        // Seeded under tester, the signed-in user, so the delete menu item acts on the user's own
        // view.
        int id = seedView("tester", "Mine", "0");
        SharedViewsDetailActivity detail = open(id);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed delete finishes the screen with RESULT_OK, after which getSharedViewInfo
        // answers an empty array.
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("[]", call("getSharedViewInfo", "shared_id=" + id));
    }

    @Test
    public void j63_downloadStoresTheViewUnderTheGivenName() throws Exception {
        // fileSeq "1" also uploads the image archive holding icon.png, so the download has an
        // image to import.
        int id = seedView("owner", "Download me", "1");
        SharedViewsDetailActivity detail = open(id);
        downloadAs(detail, "MyLogin");
        // Once the import is done, the detail marks its own intent with req_update_design_activity
        // and the collection name is listed; both conditions are polled together.
        waitFor(() -> detail.getIntent().getBooleanExtra("req_update_design_activity", false)
                && WidgetCollectionManager.getInstance().getCollectionNames().contains("MyLogin"));
        WidgetCollectionBean saved = null;
        // Finds the saved collection by name; if the name repeats, the last match wins.
        for (WidgetCollectionBean bean : WidgetCollectionManager.getInstance().getWidgetCollections()) {
            if (bean.name.equals("MyLogin")) {
                saved = bean;
            }
        }
        assertEquals(2, saved.widgets.size());
        String imageName = saved.widgets.get(0).image.resName;
        // The imported image is stored under a new name starting with icon_. Both widgets are
        // rewritten to that same name, and it is also the newest entry in the image registry.
        assertTrue(imageName.startsWith("icon_"));
        assertEquals(imageName, saved.widgets.get(1).layout.backgroundResource);
        assertEquals(imageName, ImageManager.getInstance().getItems().get(ImageManager.getInstance().getItems().size() - 1).resName);
        // The server's download counter for the view has risen to 1.
        assertTrue(call("getSharedViewInfo", "shared_id=" + id).contains("\"down_cnt\":1"));
    }

    /** J63: a view whose view_data is missing on the server fails to download, though its image archive is there. */
    @Test
    public void j63_aMissingViewDataFailsTheDownloadThoughTheImageArchiveIsThere() throws Exception {
        int id = seedView("owner", "Holes", "1");
        // Deletes only view_data; the archive uploaded for fileSeq "1" stays, so the failure comes
        // from the missing view data alone.
        assertTrue(new File(serverData, "files/item/" + id + "/view_data").delete());
        SharedViewsDetailActivity detail = open(id);
        tap(detail.findViewById(R.id.bt_download));
        // Waits for any toast to appear, then checks that it is the download-failed one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.shared_detail_download_failed), ShadowToast.getTextOfLatestToast());
    }

    /** J63: view_data that is plain text fails the save: no "saved" message, nothing stored. */
    @Test
    public void j63_unreadableViewDataFailsTheSave() throws Exception {
        int id = seedView("owner", "Garbled", "0");
        Files.write(new File(serverData, "files/item/" + id + "/view_data").toPath(), "just some text".getBytes(StandardCharsets.UTF_8));
        SharedViewsDetailActivity detail = open(id);
        downloadAs(detail, "MyGarbled");
        String retry = app.getString(R.string.commonerror_retry);
        // waitForToast waits for either the success text or the retry text and returns the one it
        // saw. The retry text must win, and no collection named MyGarbled may be saved.
        assertEquals(retry, waitForToast(app.getString(R.string.shared_view_import_complete), retry));
        assertFalse(WidgetCollectionManager.getInstance().getCollectionNames().contains("MyGarbled"));
    }

    @Test
    public void j64_previewOpensThePreviewScreenWhichListsTheWidgets() throws Exception {
        int id = seedView("owner", "Preview", "0");
        SharedViewsDetailActivity detail = open(id);
        tap(detail.findViewById(R.id.bt_preview_deploy));
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(SharedViewPreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("shared_id", -1));
        // The preview is started with the view's id and with its file_seq passed as a string.
        assertEquals("0", started.getStringExtra("file_seq"));

        SharedViewPreviewActivity preview = Robolectric.buildActivity(SharedViewPreviewActivity.class, started).setup().get();
        // Built from that same intent, the preview lists both VIEW_DATA widgets, and the first
        // entry names type 6.
        waitFor(() -> preview.widgets.size() == 2);
        assertTrue(preview.widgets.get(0).contains("6"));
    }

    @Test
    public void j65_includedResources_noneGivesTheInfoToast_elseOpensTheResourcesScreen() throws Exception {
        // file_seq "0" means no image archive, so the button only shows the info toast and starts
        // no activity.
        SharedViewsDetailActivity none = open(seedView("owner", "No images", "0"));
        tap(none.findViewById(R.id.bt_report_shared_block));
        assertEquals(app.getString(R.string.shared_detail_no_resources), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());

        int id = seedView("owner", "With images", "1");
        SharedViewsDetailActivity some = open(id);
        tap(some.findViewById(R.id.bt_report_shared_block));
        Intent started = shadowOf(some).getNextStartedActivity();
        assertEquals("com.lanvalio.sketch.shared.IncludedCollectionDetailActivity", started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("shared_id", -1));
        // collection_type 0 and file_seq "1" are passed on to the included-resources screen.
        assertEquals(0, started.getIntExtra("collection_type", -1));
        assertEquals("1", started.getStringExtra("file_seq"));
    }

    @Test
    public void j66_uploaderImageOpensTheUploadersViews() throws Exception {
        SharedViewsDetailActivity detail = open(seedView("owner", "Uploader", "0"));
        tap(detail.findViewById(R.id.iv_account_image));
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(SharedViewsListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("show_type", -1));
        // The expected user id is the alias's String.hashCode with the sign bit cleared by &
        // 0x7fffffff, which keeps it non-negative; show_type 2 selects one user's list.
        assertEquals("owner".hashCode() & 0x7fffffff, started.getIntExtra("user_id", -1));
        assertEquals("owner", started.getStringExtra("user_alias"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the detail of a shared view and waits until it is shown. */
    SharedViewsDetailActivity open(int id) {
        SharedViewsDetailActivity detail = Robolectric.buildActivity(SharedViewsDetailActivity.class,
                new Intent().putExtra("shared_id", id)).setup().get();
        // The title alone is not enough: comments must be non-null too, because tests read
        // commentsLayout as soon as open returns.
        waitFor(() -> detail.titleText.getText().length() > 0 && detail.comments != null);
        settle();
        return detail;
    }

    /** Shares a view as `owner` through the server's own endpoints; returns its shared_id. */
    int seedView(String owner, String name, String fileSeq) throws Exception {
        // The uploads come before registerView, so the files are on the server when the view is
        // registered.
        post("upload?login_id=" + owner + "&file_name=view_data", VIEW_DATA.getBytes(StandardCharsets.UTF_8));
        // Only a fileSeq starting with '1' gets the resource archive; "0" seeds a view without
        // images.
        if (fileSeq.charAt(0) == '1') {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("icon.png"));
                // Four bytes, the start of the PNG signature: enough to mark a PNG without being a
                // full image.
                out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
                out.closeEntry();
            }
            post("upload?login_id=" + owner + "&file_name=res_image.zip", zip.toByteArray());
        }
        String png = Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // call returns raw JSON, so the success answer keeps its quotes. Tags go as a URL-encoded
        // JSON array, and screen1 as the Base64 of the same four bytes.
        assertEquals("\"success\"", call("registerView", "login_id=" + owner + "&view_name=" + enc(name)
                + "&short_desc=d&file_seq=" + fileSeq + "&tags=" + enc("[\"form\"]") + "&screen1=" + enc(png)));
        // The first row of the owner's list is taken as the view just registered; the class-wide
        // server may already hold earlier views by the same owner. Gson parses untyped JSON
        // numbers as Double, hence the Number cast and intValue.
        List<?> mine = new Gson().fromJson(call("getMyViewList", "login_id=" + owner), List.class);
        return ((Number) ((Map<?, ?>) mine.get(0)).get("shared_id")).intValue();
    }

    /**
     * Collects comment texts in layout order and skips any child of commentsLayout that is not a
     * comment row; an empty list means no comment is shown.
     */
    static List<String> commentTexts(SharedViewsDetailActivity detail) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < detail.commentsLayout.getChildCount(); i++) {
            View row = detail.commentsLayout.getChildAt(i);
            if (row instanceof SharedCollectionDetailActivity.CommentItemView) {
                texts.add(((SharedCollectionDetailActivity.CommentItemView) row).commentText.getText().toString());
            }
        }
        return texts;
    }

    static TextView firstCommentText(SharedViewsDetailActivity detail) {
        // Assumes the first child of commentsLayout is a comment row; the cast fails otherwise.
        return ((SharedCollectionDetailActivity.CommentItemView) detail.commentsLayout.getChildAt(0)).commentText;
    }

    static int menuCount() {
        // Counts the entries in the list of the most recently shown dialog.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        return items.getAdapter().getCount();
    }

    static String base() {
        // Reads the bound port at call time, so it works only while the static server is running.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static String enc(String value) throws Exception {
        // Form-encodes values such as comments, names, tags and Base64 text so they survive inside
        // the form body.
        return URLEncoder.encode(value, "UTF-8");
    }

    /** POST api/<name> with a form; the JSON answer as text. */
    static String call(String name, String form) throws Exception {
        return post(name, form.getBytes(StandardCharsets.UTF_8));
    }

    static String post(String path, byte[] body) throws Exception {
        // Every request goes to api/<path> under base(). seedView's uploads carry their query
        // string inside path and send raw bytes as the body.
        return ServerFixture.post(base() + "api/" + path, body);
    }
}
