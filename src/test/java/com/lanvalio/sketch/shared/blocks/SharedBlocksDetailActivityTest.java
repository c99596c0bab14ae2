/*
 * Exercises the shared-block detail screen in Robolectric against the stub server. Each test seeds
 * a share through seedBlock and api calls, usually signs in with login, and builds the screen
 * through open, which waits until the title and comments have loaded. It then acts through menu
 * items, taps and dialogs. Results are checked on the screen's fields, on the intents it starts,
 * and back on the server through the same api, so screen and server must agree.
 */
package com.lanvalio.sketch.shared.blocks;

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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockCollectionBean;
import com.lanvalio.sketch.common.FullscreenImageActivity;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;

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
import java.util.Arrays;
import java.util.HashMap;

import app.common.util.BlockView;
import app.common.util.FontManager;
import app.common.util.ImageManager;
import app.common.util.BlockCollectionManager;
import app.common.util.SoundManager;

/**
 * The shared-block detail screen (J78–J89) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedBlocksDetailActivityTest extends BlockTestSupport {

    @Test
    public void j78_detailShowsNameUploaderCountsAndComments() throws Exception {
        // The like and the comment are posted before the screen opens, by "tester" and "fan". The
        // counts therefore read 1, and liked is true once the screen opens for "tester".
        int id = seedBlock("owner", "Jump", "000", "game");
        call("like", "login_id=tester&shared_id=" + id);
        call("postComment", "login_id=fan&shared_id=" + id + "&comment=" + enc("Neat"));
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        assertEquals("Shared block", detail.getSupportActionBar().getTitle());
        assertEquals("Jump", detail.titleText.getText().toString());
        assertEquals("by owner", detail.uploaderText.getText().toString());
        assertEquals("1", detail.likeCountText.getText().toString());
        assertEquals("1", detail.commentCountText.getText().toString());
        assertEquals("Neat", firstComment(detail).getText().toString());
        assertTrue(detail.liked);
        // The single screenshot that seedBlock uploads is listed as "1.png".
        assertEquals(Arrays.asList("1.png"), detail.imageNames);
    }

    @Test
    public void j79_screenshotOpensFullScreen() throws Exception {
        int id = seedBlock("owner", "Pager", "000");
        SharedBlocksDetailActivity detail = open(id);
        detail.imagePager.getChildAt(0).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), started.getComponent().getClassName());
        // The image URL is built from the share id's last decimal digit and then the id itself.
        // For id 23 it is base() + "shared_block/3/23/1.png", and pos 0 is the tapped page.
        assertEquals(base() + "shared_block/" + (id % 10) + "/" + id + "/1.png", started.getStringArrayListExtra("images").get(0));
        assertEquals(0, started.getIntExtra("pos", -1));
    }

    @Test
    public void j80_j81_likeAndBookmarkToggleOnTheServer() throws Exception {
        int id = seedBlock("owner", "Toggle", "000");
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        // Each tap toggles the like on the server. waitFor polls the count because the screen's
        // call runs as a background task.
        shadowOf(detail).clickMenuItem(R.id.menu_detail_like);
        waitFor(() -> detail.likeCountText.getText().toString().equals("1"));
        shadowOf(detail).clickMenuItem(R.id.menu_detail_like);
        waitFor(() -> detail.likeCountText.getText().toString().equals("0") && !detail.liked);
        // After two taps the server also reports the like as gone, not only the label.
        assertEquals("false", call("isLiked", "login_id=tester&shared_id=" + id));

        shadowOf(detail).clickMenuItem(R.id.action_add_view);
        waitFor(() -> detail.bookmarked);
        assertEquals("true", call("isBookmarked", "login_id=tester&shared_id=" + id));
        shadowOf(detail).clickMenuItem(R.id.action_add_view);
        waitFor(() -> !detail.bookmarked);
        assertEquals("false", call("isBookmarked", "login_id=tester&shared_id=" + id));
        // Back after these changes finishes with RESULT_OK.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void j82_commentIsPosted_tooLongIsRefused() throws Exception {
        int id = seedBlock("owner", "Talk", "000");
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        // Builds a 200-character string of 'a' by replacing the nul chars of a fresh char array.
        detail.commentInput.setText(new String(new char[200]).replace('\0', 'a'));
        tap(detail.findViewById(R.id.bt_comment));
        // The refusal toast is checked right after the tap with no waiting, and its message
        // carries 200.
        assertEquals(app.getString(R.string.comment_error_too_long, 200), ShadowToast.getTextOfLatestToast());
        detail.commentInput.setText("Great block");
        tap(detail.findViewById(R.id.bt_comment));
        // The posted comment must show up as the first CommentItemView, and the input is then
        // cleared.
        waitFor(() -> detail.commentsLayout.getChildAt(0) instanceof SharedCollectionDetailActivity.CommentItemView
                && firstComment(detail).getText().toString().equals("Great block"));
        assertEquals("", detail.commentInput.getText().toString());
    }

    @Test
    public void j83_commentMenuOpensTheAuthorsBlocks_andTheAuthorDeletes() throws Exception {
        int id = seedBlock("owner", "Menu", "000");
        call("postComment", "login_id=author&shared_id=" + id + "&comment=" + enc("Remove me"));
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        firstComment(detail).performLongClick();
        // A signed-in user who is not the comment's author gets two items. Item 0 opens that
        // author's shares list with show_type 2 and the alias.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(SharedBlocksListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("show_type", 0));
        assertEquals("author", started.getStringExtra("user_alias"));

        // The session switches to "author" on the same screen. The same long-click now offers a
        // third item, index 2, which deletes once the positive button confirms.
        login("author");
        firstComment(detail).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.comment_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // An empty JSON array from getComments shows the comment is gone on the server.
        assertEquals("[]", call("getComments", "shared_id=" + id));
    }

    @Test
    public void j84_editOpensTheWizardWithTheShare() throws Exception {
        // Owned by the signed-in "tester" and tagged "game", so the edit item applies.
        int id = seedBlock("tester", "Mine", "000", "game");
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_edit);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShareBlockActivity.class.getName(), started.getComponent().getClassName());
        // The share's detail row travels as a serializable HashMap, and its tags travel as a
        // separate string list.
        assertEquals(id, ((Number) ((HashMap<?, ?>) started.getSerializableExtra("shared_block_data")).get("shared_id")).intValue());
        assertEquals(Arrays.asList("game"), started.getStringArrayListExtra("shared_block_tags"));

        // The share is renamed on the server before RESULT_OK is handed back. The title turning
        // "Renamed" shows the screen reloads on that result.
        call("modifyBlock", "login_id=tester&shared_id=" + id + "&block_name=Renamed");
        shadowOf(detail).receiveResult(started, Activity.RESULT_OK, new Intent());
        waitFor(() -> detail.titleText.getText().toString().equals("Renamed"));
    }

    @Test
    public void j85_ownerDeletesTheShare() throws Exception {
        int id = seedBlock("tester", "Gone", "000");
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        // Delete asks for confirmation. The screen then finishes with RESULT_OK, and getDetail
        // returns an empty array.
        shadowOf(detail).clickMenuItem(R.id.menu_detail_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("[]", call("getDetail", "shared_id=" + id));
    }

    @Test
    public void j86_downloadImportsTheBlockAndItsResourcesUnderANewName() throws Exception {
        // "Taken" goes into the library first, so the imported collection is the second entry,
        // index 1. Typing "Taken" in the name dialog hits a name that already exists.
        BlockCollectionManager.getInstance().addBlock("Taken", new ArrayList<>(), true);
        // "111" uploads all three archives, so the import brings one image, one font and one
        // sound.
        int id = seedBlock("owner", "Dash", "111");
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        // A name already in the library is refused and the dialog stays.
        AlertDialog names = downloadAs(detail, "Taken");
        assertTrue(names.isShowing());
        ((EditText) names.findViewById(R.id.content)).setText("MyDash");
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The import counts as done once the screen sets req_update_design_activity on its own
        // intent.
        waitFor(() -> detail.getIntent().getBooleanExtra("req_update_design_activity", false));

        BlockCollectionBean saved = BlockCollectionManager.getInstance().getBlocks().get(1);
        assertEquals("MyDash", saved.name);
        // The imported image gets an "icon_block_" prefix, and the block parameters are rewritten
        // to match. ["icon", "go"] becomes [that name, "go"], and the second block's font and
        // sound names become the imported ones.
        String image = ImageManager.getInstance().getItems().get(0).resName;
        assertTrue(image.startsWith("icon_block_"));
        assertEquals(Arrays.asList(image, "go"), saved.blocks.get(0).parameters);
        assertEquals(Arrays.asList(FontManager.getInstance().getItems().get(0).resName,
                SoundManager.getInstance().getItems().get(0).resName), saved.blocks.get(1).parameters);
        // A successful download raises the server's down_cnt from 0 to 1.
        assertTrue(call("getDetail", "shared_id=" + id).contains("\"down_cnt\":1"));
    }

    /** J86: a block whose block_data is missing on the server fails to download, though its last archive is there. */
    @Test
    public void j86_aMissingBlockDataFailsTheDownloadThoughTheLastArchiveIsThere() throws Exception {
        // "001" uploads only the sound archive, the last of the three, before block_data is
        // removed from the server's item folder.
        int id = seedBlock("owner", "Beep", "001");
        assertTrue(new File(serverData, "files/item/" + id + "/block_data").delete());
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        tap(detail.findViewById(R.id.bt_download));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.shared_detail_download_failed), ShadowToast.getTextOfLatestToast());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // No naming dialog appears: either there is no dialog at all, or the latest one lacks the
        // content field used for the name.
        assertTrue(latest == null || latest.findViewById(R.id.content) == null);
    }

    /** J86: block_data that is plain text fails the import: no "import complete", nothing saved. */
    @Test
    public void j86_unreadableBlockDataFailsTheImport() throws Exception {
        int id = seedBlock("owner", "Garbled", "000");
        // Replaces block_data with text that is not JSON block lines. The download itself is
        // served, but the import must end in the retry toast.
        Files.write(new File(serverData, "files/item/" + id + "/block_data").toPath(), "just some text".getBytes(StandardCharsets.UTF_8));
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        downloadAs(detail, "MyGarbled");
        String retry = app.getString(R.string.commonerror_retry);
        // waitForToast is given both possible messages. The test expects retry, not import
        // complete, and no collection saved under the new name.
        assertEquals(retry, waitForToast(app.getString(R.string.shared_block_import_complete), retry));
        assertFalse(BlockCollectionManager.getInstance().getBlockNames().contains("MyGarbled"));
    }

    @Test
    public void j86_aBlockNameOutsideTheDownloadFolderIsRefused() throws Exception {
        // A share named ".." is refused: the failure toast shows and the server's down_cnt stays
        // 0.
        int id = seedBlock("owner", "..", "000");
        login("tester");
        SharedBlocksDetailActivity detail = open(id);
        tap(detail.findViewById(R.id.bt_download));
        waitFor(() -> app.getString(R.string.shared_detail_download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call("getDetail", "shared_id=" + id).contains("\"down_cnt\":0"));
    }

    @Test
    public void j87_previewAsksForASignIn_thenShowsTheBlocks() throws Exception {
        int id = seedBlock("owner", "Look", "000");
        SharedBlocksDetailActivity detail = open(id);
        // A preview without a session opens sign-in first. signIn fills it in and returns its
        // result, and the preview then starts with the share id.
        tap(detail.findViewById(R.id.bt_preview_deploy));
        signIn(detail, shadowOf(detail).getNextStartedActivity(), "tester");
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(SharedBlockPreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("shared_id", -1));

        SharedBlockPreviewActivity preview = Robolectric.buildActivity(SharedBlockPreviewActivity.class, started).setup().get();
        // BLOCK_DATA holds two blocks. The layout reaches three children with the first block at
        // index 1, and its spec is its parameters joined by a space, "icon go".
        waitFor(() -> preview.blockLayout.getChildCount() == 3);
        BlockView first = (BlockView) preview.blockLayout.getChildAt(1);
        assertEquals("icon go", first.spec);
        assertEquals("c", first.type);
    }

    @Test
    public void j88_includedResources_noneGivesTheInfo_elseOpensTheResourcesScreen() throws Exception {
        // "000" means no archives, so the button only shows the info toast and starts nothing.
        SharedBlocksDetailActivity none = open(seedBlock("owner", "Bare", "000"));
        tap(none.findViewById(R.id.bt_report_shared_block));
        assertEquals(app.getString(R.string.shared_detail_no_resources), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());

        int id = seedBlock("owner", "Rich", "101");
        SharedBlocksDetailActivity some = open(id);
        tap(some.findViewById(R.id.bt_report_shared_block));
        Intent started = shadowOf(some).getNextStartedActivity();
        // "101" carries an image archive and a sound archive. The resources screen gets the id,
        // collection_type 1 and the raw file_seq.
        assertEquals("com.lanvalio.sketch.shared.IncludedCollectionDetailActivity", started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("shared_id", -1));
        assertEquals(1, started.getIntExtra("collection_type", -1));
        assertEquals("101", started.getStringExtra("file_seq"));
    }

    @Test
    public void j89_uploaderOpensTheUploadersBlocks() throws Exception {
        SharedBlocksDetailActivity detail = open(seedBlock("owner", "Theirs", "000"));
        tap(detail.findViewById(R.id.iv_account_image));
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(SharedBlocksListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("show_type", -1));
        // The user id is the alias's hashCode with the sign bit masked off by 0x7fffffff, so it is
        // never negative.
        assertEquals("owner".hashCode() & 0x7fffffff, started.getIntExtra("user_id", -1));
        assertEquals("owner", started.getStringExtra("user_alias"));
    }

    SharedBlocksDetailActivity open(int id) {
        SharedBlocksDetailActivity detail = Robolectric.buildActivity(SharedBlocksDetailActivity.class,
                new Intent().putExtra("shared_id", id)).setup().get();
        // Waits for both the title and the comment list and then calls settle. Tests rely on
        // comments being non-null and the views being bound before they tap or read anything.
        waitFor(() -> detail.titleText.getText().length() > 0 && detail.comments != null);
        settle();
        return detail;
    }

    static TextView firstComment(SharedBlocksDetailActivity detail) {
        // The cast fails if the first child is not a CommentItemView, which is why the
        // comment-posting test checks instanceof before reading the text.
        return ((SharedCollectionDetailActivity.CommentItemView) detail.commentsLayout.getChildAt(0)).commentText;
    }
}
