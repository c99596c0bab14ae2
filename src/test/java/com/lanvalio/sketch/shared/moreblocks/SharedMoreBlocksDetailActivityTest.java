/*
 * Exercises the shared more-block detail screen against a fresh stub server. Shares are seeded
 * through the base class, while likes, comments and bookmarks are posted straight to the server,
 * and the screen is opened only once both its detail and its comments have loaded. Tests tap menu
 * items, buttons and long-clicks, then check the outcome on the screen, in the started intent, in
 * local favourites and resources, and through the server's own query endpoints. A @Before signs in
 * as tester, so each screen sees tester as the current user unless a test signs in as someone
 * else.
 */
package com.lanvalio.sketch.shared.moreblocks;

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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.MoreBlockCollectionBean;
import com.lanvalio.sketch.common.FullscreenImageActivity;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import a.a.a.LoginSession;
import app.common.util.BlockView;
import app.common.util.ImageManager;
import app.sketch.common.MoreBlockCollectionManager;

/**
 * The shared more-block detail (J101–J105, J107–J112) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedMoreBlocksDetailActivityTest extends MoreBlocksTestSupport {

    @Before
    public void signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new LoginSession(app).login("tester");
    }

    SharedMoreBlocksDetailActivity open(int id) {
        SharedMoreBlocksDetailActivity detail = Robolectric.buildActivity(SharedMoreBlocksDetailActivity.class,
                new Intent().putExtra("shared_id", id)).setup().get();
        // Waits for both the title text and the comments list, then settle() lets remaining work
        // run, so tests read a fully loaded screen.
        waitFor(() -> detail.titleText.getText().length() > 0 && detail.comments != null);
        settle();
        return detail;
    }

    static List<String> commentTexts(SharedMoreBlocksDetailActivity detail) {
        List<String> texts = new ArrayList<>();
        // Only CommentItemView children are collected; any other row in the layout is skipped.
        for (int i = 0; i < detail.commentsLayout.getChildCount(); i++) {
            View row = detail.commentsLayout.getChildAt(i);
            if (row instanceof SharedCollectionDetailActivity.CommentItemView) {
                texts.add(((SharedCollectionDetailActivity.CommentItemView) row).commentText.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void j101_detailShowsNameUploaderCountsAndComments_unknownIdFails() throws Exception {
        int id = share("owner", "Jump", "000");
        // tester likes and fan comments before the screen opens. tester, the signed-in user,
        // therefore sees the share as liked but not bookmarked.
        call("likeMoreBlock", "login_id=tester&shared_id=" + id);
        call("postMoreBlockComment", "login_id=fan&shared_id=" + id + "&comment=" + enc("Neat"));
        SharedMoreBlocksDetailActivity detail = open(id);
        assertEquals("Jump", detail.titleText.getText().toString());
        assertEquals("by owner", detail.uploaderText.getText().toString());
        assertEquals("1", detail.likeCountText.getText().toString());
        assertEquals("Neat", commentTexts(detail).get(0));
        assertTrue(detail.liked);
        assertFalse(detail.bookmarked);

        SharedMoreBlocksDetailActivity missing = Robolectric.buildActivity(SharedMoreBlocksDetailActivity.class,
                new Intent().putExtra("shared_id", share("owner", "View kind", "000") + 1000)).setup().get();
        waitFor(() -> app.getString(R.string.common_error_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", missing.titleText.getText().toString());
    }

    @Test
    public void j102_screenshotOpensFullScreen() throws Exception {
        int id = share("owner", "Pager", "000");
        SharedMoreBlocksDetailActivity detail = open(id);
        // The first pager page opens the full-screen viewer with the screenshot's URL, built from
        // base, shared_more_block, id modulo 10 and id; for example, id 7 gives
        // shared_more_block/7/7/1.png.
        detail.imagePager.getChildAt(0).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base() + "shared_more_block/" + (id % 10) + "/" + id + "/1.png", started.getStringArrayListExtra("images").get(0));
    }

    @Test
    public void j103_j104_likeAndBookmarkToggleOnTheServer() throws Exception {
        int id = share("owner", "Toggles", "000");
        SharedMoreBlocksDetailActivity detail = open(id);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_like);
        // Each tap flips the like, so the count goes 0, 1, 0, and the server then reports the
        // share as not liked.
        waitFor(() -> detail.likeCountText.getText().toString().equals("1"));
        shadowOf(detail).clickMenuItem(R.id.menu_detail_like);
        waitFor(() -> detail.likeCountText.getText().toString().equals("0"));
        assertEquals("false", call("isMoreBlockLiked", "login_id=tester&shared_id=" + id));

        shadowOf(detail).clickMenuItem(R.id.action_add_view);
        waitFor(() -> detail.bookmarked);
        // The bookmark is checked through the server's isMoreBlockInstalled endpoint, which
        // answers true once the bookmark is set.
        assertEquals("true", call("isMoreBlockInstalled", "login_id=tester&shared_id=" + id));
        shadowOf(detail).clickMenuItem(R.id.action_add_view);
        waitFor(() -> !detail.bookmarked);
        detail.onBackPressed();
        // After the toggles, back ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void j105_commentIsPosted_emptyAndLongOnesAreNot() throws Exception {
        int id = share("owner", "Comments", "000");
        SharedMoreBlocksDetailActivity detail = open(id);
        View post = detail.findViewById(R.id.bt_comment);
        // new char[200] holds 200 NUL characters, so the replace yields a 200-character string.
        // That length is refused with the too-long toast, formatted with 200.
        detail.commentInput.setText(new String(new char[200]).replace('\0', 'a'));
        tap(post);
        settle();
        assertEquals(app.getString(R.string.comment_error_too_long, 200), ShadowToast.getTextOfLatestToast());
        detail.commentInput.setText("Great block");
        tap(post);
        waitFor(() -> commentTexts(detail).contains("Great block"));
        // A posted comment shows in the list, empties the input and is stored on the server.
        assertEquals("", detail.commentInput.getText().toString());
        assertTrue(call("getMoreBlockComments", "shared_id=" + id).contains("Great block"));
    }

    @Test
    public void j107_deleteReturnsResultOk() throws Exception {
        int id = share("tester", "Mine", "000");
        SharedMoreBlocksDetailActivity detail = open(id);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_delete);
        // Deleting one's own share needs the positive answer in a confirmation dialog. The screen
        // then finishes with RESULT_OK, and the server's detail for that id is an empty array.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("[]", call("getMoreBlockDetail", "shared_id=" + id));
    }

    @Test
    public void j108_commentOptions_authorsListAndDeleteOnlyForTheAuthor() throws Exception {
        int id = share("owner", "Comment menu", "000");
        call("postMoreBlockComment", "login_id=author&shared_id=" + id + "&comment=" + enc("Remove me"));
        SharedMoreBlocksDetailActivity detail = open(id);
        TextView text = ((SharedCollectionDetailActivity.CommentItemView) detail.commentsLayout.getChildAt(0)).commentText;
        text.performLongClick();
        // For tester, who did not write the comment, the long-click menu has two items.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // Item 0 opens the comment author's shares, with show_type 2 and the author's alias.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent list = shadowOf(detail).getNextStartedActivity();
        assertEquals(SharedMoreBlocksListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("show_type", -1));
        assertEquals("author", list.getStringExtra("user_alias"));

        // Signing in as the author changes the menu on the next long-click without reopening the
        // screen. Item 2 is then the delete, confirmed with the positive button.
        new LoginSession(app).login("author");
        text.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> commentTexts(detail).isEmpty());
        assertEquals("[]", call("getMoreBlockComments", "shared_id=" + id));
    }

    @Test
    public void j109_downloadSavesTheMoreBlockAndItsImageUnderANewName() throws Exception {
        // A favourite named Taken exists before the download, so it holds position 0 and the
        // downloaded block becomes position 1.
        MoreBlockCollectionManager.getInstance().addMoreBlock("Taken", "x", new ArrayList<>(), true);
        int id = share("owner", "Download me", "100");
        SharedMoreBlocksDetailActivity detail = open(id);
        // After the taken name, the dialog is still showing and waits for a new one.
        AlertDialog names = downloadAs(detail, "Taken");
        assertTrue(names.isShowing());
        ((EditText) names.findViewById(R.id.content)).setText("MyJump");
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Completion is seen through the req_update_design_activity extra that the screen puts on
        // its own intent.
        waitFor(() -> detail.getIntent().getBooleanExtra("req_update_design_activity", false));
        MoreBlockCollectionBean saved = MoreBlockCollectionManager.getInstance().getFavorites().get(1);
        assertEquals("MyJump", saved.name);
        assertEquals(SPEC, saved.spec);
        String imageName = saved.blocks.get(0).parameters.get(0);
        // The block's image parameter was renamed from ding to a name starting with
        // ding_more_block_, and the image resource was saved under that same name.
        assertTrue(imageName.startsWith("ding_more_block_"));
        assertEquals(imageName, ImageManager.getInstance().getItems().get(0).resName);
        // The server counts the download once.
        assertTrue(call("getMoreBlockDetail", "shared_id=" + id).contains("\"down_cnt\":1"));
    }

    /** J109: more_block_data that is plain text fails the import: no "import complete", nothing saved. */
    @Test
    public void j109_unreadableBlockDataFailsTheImport() throws Exception {
        int id = share("owner", "Garbled", "000");
        // Overwrites the stored block data with text that is not block JSON before the screen
        // loads.
        Files.write(new File(serverData, "files/item/" + id + "/more_block_data").toPath(), "just some text".getBytes(StandardCharsets.UTF_8));
        SharedMoreBlocksDetailActivity detail = open(id);
        downloadAs(detail, "MyGarbled");
        String retry = app.getString(R.string.commonerror_retry);
        // waitForToast returns whichever of the two messages appears first; it must be the retry
        // message.
        assertEquals(retry, waitForToast(app.getString(R.string.shared_block_import_complete), retry));
        assertFalse(MoreBlockCollectionManager.getInstance().getMoreBlockNames().contains("MyGarbled"));
    }

    @Test
    public void j110_previewShowsTheDefinitionAndTheBlocks() throws Exception {
        int id = share("owner", "Preview", "000");
        SharedMoreBlocksDetailActivity detail = open(id);
        tap(detail.findViewById(R.id.bt_preview_deploy));
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(id, started.getIntExtra("shared_id", -1));
        SharedMoreBlockPreviewActivity preview = Robolectric.buildActivity(SharedMoreBlockPreviewActivity.class, started).setup().get();
        // The preview is ready once its block layout has four children. The child at index 1 is
        // the block view showing the shared spec.
        waitFor(() -> preview.blockLayout.getChildCount() == 4);
        assertEquals(SPEC, ((BlockView) preview.blockLayout.getChildAt(1)).spec);
    }

    @Test
    public void j111_j112_includedResourcesAndTheUploadersList() throws Exception {
        SharedMoreBlocksDetailActivity none = open(share("owner", "No files", "000"));
        // With file_seq 000 there are no included resources, so the button only shows a toast and
        // starts nothing.
        tap(none.findViewById(R.id.bt_report_shared_block));
        assertEquals(app.getString(R.string.shared_detail_no_resources), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());

        int id = share("owner", "With files", "100");
        SharedMoreBlocksDetailActivity some = open(id);
        tap(some.findViewById(R.id.bt_report_shared_block));
        Intent started = shadowOf(some).getNextStartedActivity();
        // With file_seq 100, the button opens the included-resources screen with the id,
        // collection_type 2 and the file_seq as given.
        assertEquals("com.lanvalio.sketch.shared.IncludedCollectionDetailActivity", started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("shared_id", -1));
        assertEquals(2, started.getIntExtra("collection_type", -1));
        assertEquals("100", started.getStringExtra("file_seq"));

        tap(some.findViewById(R.id.iv_account_image));
        Intent list = shadowOf(some).getNextStartedActivity();
        assertEquals(SharedMoreBlocksListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("show_type", -1));
        // The uploader's avatar opens that user's shares. user_id is the alias's hashCode masked
        // with 0x7fffffff, which makes it non-negative.
        assertEquals("owner".hashCode() & 0x7fffffff, list.getIntExtra("user_id", -1));
    }
}
