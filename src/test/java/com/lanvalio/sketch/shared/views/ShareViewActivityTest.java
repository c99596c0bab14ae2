/*
 * Walks the view-sharing wizard step by step in Robolectric against a stub HTTP server that stores
 * uploads in a temporary folder, then checks both the wizard's screens and the data the server
 * kept. setUp gives each test its own server, points the app's server_url at it, grants the
 * storage permission, signs in as tester and registers one favourite view whose widget uses a
 * 9-patch image. Tests move through the steps with next, which clicks the advance button and
 * drains the main looper, and read the step being shown through currentStepView, cast to the type
 * expected at that point. myOnlyShare reads tester's single share back from the server for the
 * final checks.
 */
package com.lanvalio.sketch.shared.views;

import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.shared.blocks.ShareBlockInform;
import com.sun.net.httpserver.HttpServer;

import a.a.a.LoginSession;
import a.a.a.ServerApi;
import app.common.util.ImageManager;
import app.common.util.MapValueReader;
import app.common.util.WidgetCollectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareViewActivityTest {
    /**
     * setUp replaces server and serverData before every test and down stops the server afterwards,
     * so no shares carry over between tests.
     */
    private HttpServer server;
    private File serverData;
    private Application app;

    @After
    public void down() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so each test sees only its own shares.
        serverData = Files.createTempDirectory("srv").toFile();
        // The port the server actually listens on is read back from its address when the URL is
        // built below.
        server = StubServer.start(0, serverData);
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is in place before any activity reads it.
        app.getSharedPreferences("server", 0).edit()
            .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Signing in up front lets the FAB and the edit menu open the wizard with no login step.
        new LoginSession(app).login("tester");
        // A favourite view whose one widget shows the project image "icon".
        ViewBean widget = new ViewBean();
        // The widget's image name "icon" matches the resource registered below, which is why the
        // images step finds it already ticked.
        widget.image.resName = "icon";
        WidgetCollectionManager.getInstance().addCollection("MyView", new ArrayList<>(Arrays.asList(widget)), true);
        // The file name ends in .9.png, and the archive check at the end of the first test expects
        // that whole ending to be kept.
        ImageManager.getInstance().addResource(null,
            new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_FILE, "icon", png("icon", ".9.png").getPath()));
    }

    /**
     * Writes a blank 8x8 RGB PNG to a temp file whose name ends with the given ending, so ".9.png"
     * gives a 9-patch name.
     */
    private File png(String name, String ending) throws Exception {
        File file = File.createTempFile(name, ending);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private ShareViewActivity open(Intent intent) {
        // setClass sets the target, so both intents handed over from other screens and bare
        // intents open the wizard.
        return Robolectric.buildActivity(ShareViewActivity.class, intent.setClass(app, ShareViewActivity.class)).setup().get();
    }

    private void next(ShareViewActivity share) {
        share.advanceButton.performClick();
        // Idling runs the posted work, so the step change is done before the test reads
        // currentStep or currentStepView.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Step 0: taps the favourite "MyView" and goes on to the images step. */
    private void chooseFavorite(ShareViewActivity share) {
        ShareViewSelectFavoriteView favorites = (ShareViewSelectFavoriteView) share.currentStepView;
        // The idle lets the recycler lay out its rows; position 0 is "MyView", the only favourite
        // registered in setUp.
        shadowOf(Looper.getMainLooper()).idle();
        favorites.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(share);
    }

    private HashMap<String, Object> myOnlyShare() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_id", "tester");
        List<Object> rows = new ServerApi().getMyViewList(params);
        // Exactly one share is expected, so each test must leave tester with a single share.
        assertEquals(1, rows.size());
        return (HashMap<String, Object>) rows.get(0);
    }

    @Test
    public void sharesANewViewThroughAllSteps() throws Exception {
        // J50: the list's FAB opens the wizard.
        SharedViewsListActivity list = Robolectric.buildActivity(SharedViewsListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        list.findViewById(R.id.fab_design_save).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // The FAB starts the wizard for a result with code 453, and the same intent is later
        // handed back to the list along with the wizard's result.
        assertEquals(453, request.requestCode);
        ShareViewActivity share = open(request.intent);
        chooseFavorite(share);

        // Images step: the image the widget shows is ticked already.
        ShareViewSelectRequiredImages images = (ShareViewSelectRequiredImages) share.currentStepView;
        assertTrue(images.resources.get(0).isSelected);
        next(share);

        // Describe step: descriptions, a tag by the keyboard action, a screenshot from the picker.
        ShareBlockInform inform = (ShareBlockInform) share.currentStepView;
        assertEquals("MyView", inform.blockNameView.getText().toString());
        inform.shortDescEdit.setText("A login form");
        inform.longDescEdit.setText("Two fields and a button");
        inform.tagEdit.setText("form");
        // The keyboard's done action turns the typed text into a tag, which the review step should
        // then list as ["form"].
        inform.tagEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        inform.screenRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.manage_screen_img).performClick();
        Intent picker = shadowOf(share).getNextStartedActivityForResult().intent;
        // The picker is answered with a file Uri, which should give the describe step one
        // screenshot bitmap.
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("screen", ".png"))));
        assertEquals(1, inform.screenBitmaps.size());
        next(share);

        // Review step shows what will be uploaded.
        ShareViewReviewInform review = (ShareViewReviewInform) share.currentStepView;
        assertEquals("MyView", review.viewNameText.getText().toString());
        assertEquals("tester", review.userAliasText.getText().toString());
        assertEquals("A login form", review.shortDescText.getText().toString());
        assertEquals(Arrays.asList("form"), review.addedTags);
        assertEquals(1, review.pagerAdapter.getCount());

        // Advancing from the review step uploads the share, and the wizard finishes once the
        // upload succeeds.
        next(share);
        waitFor(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("is_req_refresh", false));

        // The list reloads and shows the new share.
        shadowOf(list).receiveResult(request.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        // The size is checked as well because isLoading can still read false before the reload
        // starts.
        waitFor(() -> !list.isLoading && list.items.size() == 1);
        assertEquals("MyView", ((HashMap<String, Object>) list.items.get(0)).get("view_name"));

        HashMap<String, Object> row = myOnlyShare();
        assertEquals("MyView", row.get("view_name"));
        assertEquals("Two fields and a button", row.get("long_desc"));
        assertEquals(Arrays.asList("form"), row.get("tags"));
        assertEquals(Arrays.asList("1.png"), row.get("screens"));
        assertEquals("100", row.get("file_seq"));
        assertEquals("A login form", row.get("short_desc"));
        int id = MapValueReader.getInt(row, "shared_id");
        // The upload is stored under files/item/ followed by the share's id.
        assertTrue(new File(serverData, "files/item/" + id + "/view_data").isFile());
        try (ZipFile archive = new ZipFile(new File(serverData, "files/item/" + id + "/res_image.zip"))) {
            // The 9-patch keeps its whole ending.
            assertNotNull(archive.getEntry("icon.9.png"));
        }
        // Screenshots are grouped by id % 10; for id 23 the file is public/shared_view/3/23/1.png.
        assertTrue(new File(serverData, "public/shared_view/" + id % 10 + "/" + id + "/1.png").isFile());
    }

    @Test
    public void editingAShareChangesItsDescription() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("login_id", "tester");
        data.put("view_name", "MyView");
        data.put("short_desc", "Old text");
        data.put("tags", new ArrayList<>(Arrays.asList("form")));
        data.put("file_seq", "000");
        // The share is registered straight through ServerApi with two screenshots given as byte
        // arrays, bypassing the wizard.
        assertEquals("success", new ServerApi().registerView(data, Arrays.asList(new byte[]{1, 2}, new byte[]{3, 4})));
        int sharedId = MapValueReader.getInt(myOnlyShare(), "shared_id");

        // J61: the detail screen's edit menu opens the wizard with the share's data.
        SharedViewsDetailActivity detail = Robolectric.buildActivity(SharedViewsDetailActivity.class,
            new Intent().putExtra("shared_id", sharedId)).setup().get();
        // The title is filled only after the detail has loaded, so the menu is used after that.
        waitFor(() -> detail.titleText.getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_edit);
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // The edit menu uses the same request code, 453, as the list's FAB.
        assertEquals(453, request.requestCode);
        ShareViewActivity share = open(request.intent);
        chooseFavorite(share);
        // The images step is passed unchanged.
        next(share);
        ShareBlockInform inform = (ShareBlockInform) share.currentStepView;
        // The describe step comes prefilled from the existing share.
        assertEquals("Old text", inform.shortDescEdit.getText().toString());
        inform.shortDescEdit.setText("New text");
        // The first uploaded screenshot is removed and a new one is picked.
        inform.screenRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.manage_screen_btn_remove).performClick();
        // The removal has to be confirmed in the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advancing the clock by 100 ms runs delayed work posted after the confirmation, before
        // the next row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 1 is clicked to pick the new picture.
        inform.screenRecycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.manage_screen_img).performClick();
        Intent picker = shadowOf(share).getNextStartedActivityForResult().intent;
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("screen", ".png"))));
        // Two advances: from describe to review, then from review to the upload.
        next(share);
        next(share);
        waitFor(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        HashMap<String, Object> changed = myOnlyShare();
        assertEquals("New text", changed.get("short_desc"));
        // One of the two screenshots was removed and one was added, so two names remain.
        assertEquals(Arrays.asList("2.png", "3.png"), changed.get("screens"));
    }

    @Test
    public void favoriteStepRefusesToGoOnWithNoViewChosen() {
        // A bare intent opens the wizard for a new share with nothing chosen.
        ShareViewActivity share = open(new Intent());
        next(share);
        assertEquals(share.getString(R.string.design_share_upload_select_view_select_single), ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and stays on step 0.
        assertEquals(0, share.currentStep);
    }

    @Test
    public void describeStepRefusesAnEmptyShortDescription() {
        ShareViewActivity share = open(new Intent());
        chooseFavorite(share);
        next(share);
        ((ShareBlockInform) share.currentStepView).shortDescEdit.setText("   ");
        next(share);
        assertEquals(share.getString(R.string.share_inform_error_empty_short_desc), ShadowToast.getTextOfLatestToast());
        // The wizard stays on step 2, the describe step.
        assertEquals(2, share.currentStep);
    }
}
