/*
 * Walks the more-block share wizard step by step. A @Before signs in as tester and registers two
 * favourite more blocks plus an image ding and a font hero, so the wizard finds MyJump's required
 * resources locally. Each step is driven by tapping rows in the current step view's RecyclerView
 * and then the advance button, idling the main looper after each tap so posted layout and step
 * changes run. Uploads go to the stub server, whose stored rows and files are checked afterwards;
 * edits arrive through the detail screen's request.
 */
package com.lanvalio.sketch.shared.moreblocks;

import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.shared.blocks.ShareBlockSelectRequiredFonts;
import com.lanvalio.sketch.shared.views.ShareViewSelectRequiredImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

import a.a.a.LoginSession;
import app.common.util.FontManager;
import app.common.util.ImageManager;
import app.common.util.MapValueReader;
import app.sketch.common.MoreBlockCollectionManager;

/**
 * The more-block share wizard (J96–J100) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMoreBlockActivityTest extends MoreBlocksTestSupport {

    @Before
    public void favourites() throws Exception {
        // Grants storage permission before any activity asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new LoginSession(app).login("tester");
        ArrayList<BlockBean> blocks = new ArrayList<>();
        for (String line : BLOCKS.split("\n")) {
            blocks.add(new Gson().fromJson(line, BlockBean.class));
        }
        // Other is added first, so MyJump sits at position 1 of the favourites list, which is the
        // row chooseFavorite taps.
        MoreBlockCollectionManager.getInstance().addMoreBlock("Other", "stop", new ArrayList<>(), true);
        MoreBlockCollectionManager.getInstance().addMoreBlock("MyJump", SPEC, blocks, true);
        // Resources named after the BLOCKS parameters, both pointing at a real, decodable PNG
        // file.
        ImageManager.getInstance().addResource(null, new ProjectResourceBean(1, "ding", png().getPath()));
        FontManager.getInstance().addResource(null, new ProjectResourceBean(1, "hero", png().getPath()));
    }

    /**
     * Writes an 8x8 all-black RGB PNG to a new temp file, which ImageIO and the app can read as a
     * picture.
     */
    static File png() throws Exception {
        File file = File.createTempFile("pic", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    ShareMoreBlockActivity open(Intent intent) {
        // Setting the class lets the same helper open intents captured from other screens as well
        // as a bare new Intent.
        return Robolectric.buildActivity(ShareMoreBlockActivity.class, intent.setClass(app, ShareMoreBlockActivity.class)).setup().get();
    }

    static void next(ShareMoreBlockActivity share) {
        share.advanceButton.performClick();
        // Idling runs the work posted by the click, so currentStepView and currentStep are up to
        // date when the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) {
        // Idling first lets the RecyclerView lay out. Without it, findViewHolderForAdapterPosition
        // can return null and the itemView access would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Step 0: taps the favourite "MyJump" and goes on. */
    static void chooseFavorite(ShareMoreBlockActivity share) {
        row(((ShareMoreBlockSelectFavoriteBlock) share.currentStepView).blockList, 1).findViewById(R.id.block_card_view).performClick();
        next(share);
    }

    void pickScreenshot(ShareMoreBlockActivity share, ShareMoreBlockInform inform, int cell) throws Exception {
        row(inform.imageList, cell).findViewById(R.id.imgSearch).performClick();
        // The picker is started for a result. Answering RESULT_OK with a file Uri of a fresh PNG
        // fills that screenshot cell.
        Intent picker = shadowOf(share).getNextStartedActivityForResult().intent;
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
    }

    @Test
    public void j96_j100_sharesAFavouriteMoreBlockWithItsImageAndFont() throws Exception {
        SharedMoreBlocksListActivity list = Robolectric.buildActivity(SharedMoreBlocksListActivity.class).setup().get();
        waitFor(() -> !list.isLoading);
        // The @Before has already signed in, so the share button starts the wizard for a result
        // instead of the sign-in screen.
        list.findViewById(R.id.fab_design_save).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        ShareMoreBlockActivity share = open(request.intent);
        chooseFavorite(share);

        ShareMoreBlockInform inform = (ShareMoreBlockInform) share.currentStepView;
        assertEquals("MyJump", inform.blockNameView.getText().toString());
        inform.shortDescInput.setText("Jumps");
        inform.tagInput.setText("move");
        // The tag is added by the keyboard's done action, not by typing alone.
        inform.tagInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pickScreenshot(share, inform, 0);
        next(share);

        ShareViewSelectRequiredImages images = (ShareViewSelectRequiredImages) share.currentStepView;
        // Marks the only required image as included. On the font step below, the font is chosen by
        // tapping its row.
        row(images.recyclerView, 0).findViewById(R.id.iv_selected).performClick();
        next(share);
        row(((ShareBlockSelectRequiredFonts) share.currentStepView).recyclerView, 0).performClick();
        next(share);
        // A second advance passes through a further step with nothing picked, then reaches the
        // review.
        next(share);

        ShareMoreBlockReviewInform review = (ShareMoreBlockReviewInform) share.currentStepView;
        assertEquals("MyJump", review.blockNameView.getText().toString());
        assertEquals("tester", review.userAliasView.getText().toString());
        assertEquals(Arrays.asList("move"), review.addedTags);
        assertEquals(1, review.pagerAdapter.getCount());
        // The images preview has no colour filter, which marks it as included. The sounds preview,
        // with nothing chosen, is filtered.
        assertNull(review.imagesSectionPreview.getColorFilter());
        assertNotNull(review.soundsSectionPreview.getColorFilter());

        next(share);
        // The last advance starts the upload, and the test waits until the wizard finishes.
        waitFor(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // The wizard's result is passed to the list, which must then reload and show the one new
        // share.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
        waitFor(() -> !list.isLoading && list.items.size() == 1);

        HashMap<String, Object> row = onlyShareOf("tester");
        assertEquals("MyJump", row.get("block_name"));
        // 110 means the image and font archives were sent and the third flag stays unset, matching
        // the filtered sounds preview.
        assertEquals("110", row.get("file_seq"));
        assertEquals(Arrays.asList("move"), row.get("tags"));
        // Uploaded files land under files/item/<shared_id> in the server's data directory. The
        // spec and block data must arrive unchanged.
        File files = new File(serverData, "files/item/" + MapValueReader.getInt(row, "shared_id"));
        assertEquals(SPEC, new String(Files.readAllBytes(new File(files, "spec_data").toPath())));
        assertEquals(BLOCKS, new String(Files.readAllBytes(new File(files, "more_block_data").toPath())));
        assertTrue(new File(files, "res_font.zip").isFile());
    }

    @Test
    public void j97_editFromTheDetailReplacesTheDescriptionAndAScreenshot() throws Exception {
        int id = share("tester", "MyJump", "000");
        SharedMoreBlocksDetailActivity detail = Robolectric.buildActivity(SharedMoreBlocksDetailActivity.class,
                new Intent().putExtra("shared_id", id)).setup().get();
        waitFor(() -> detail.titleText.getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_edit);
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // The edit is started for a result with request code 455. The same intent then opens the
        // wizard, which prefills the stored description.
        assertEquals(455, request.requestCode);
        ShareMoreBlockActivity share = open(request.intent);
        chooseFavorite(share);
        ShareMoreBlockInform inform = (ShareMoreBlockInform) share.currentStepView;
        assertEquals("MyJump in short", inform.shortDescInput.getText().toString());
        inform.shortDescInput.setText("Jumps higher");
        // Removing the screenshot asks for confirmation. The positive button empties cell 0 so a
        // new picture can be picked for it.
        row(inform.imageList, 0).findViewById(R.id.btnRequestScreen).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickScreenshot(share, inform, 0);
        // Five advances carry the edit from the describe step through to the upload.
        for (int step = 1; step <= 5; step++) {
            next(share);
        }
        waitFor(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        HashMap<String, Object> row = onlyShareOf("tester");
        assertEquals("Jumps higher", row.get("short_desc"));
        // The uploaded screenshot (2 bytes) was removed; the new picture took its name.
        assertEquals(Arrays.asList("1.png"), row.get("screens"));
        // Public screenshots sit in a folder named after the id's last digit; for example, id 23
        // uses public/shared_more_block/3/23/1.png. A file larger than the 2-byte upload proves
        // the picture was replaced.
        assertTrue(new File(serverData, "public/shared_more_block/" + id % 10 + "/" + id + "/1.png").length() > 2);
    }

    @Test
    public void j98_favouriteIsRequired_andStaysChosenWhenComingBack() {
        ShareMoreBlockActivity share = open(new Intent());
        // Advancing with no favourite chosen shows the select-block toast and leaves the wizard on
        // step 0.
        next(share);
        assertEquals(app.getString(R.string.share_more_block_message_select_block), ShadowToast.getTextOfLatestToast());
        assertEquals(0, share.currentStep);
        chooseFavorite(share);
        // Back returns to step 0 and keeps the selection, so advancing again needs no new tap.
        share.onBackPressed();
        ShareMoreBlockSelectFavoriteBlock favourites = (ShareMoreBlockSelectFavoriteBlock) share.currentStepView;
        assertEquals(1, favourites.adapter.selectedPosition);
        next(share);
        assertEquals(1, share.currentStep);
    }

    @Test
    public void j99_describeRefusesAnEmptyShortDescriptionAndCaseDifferentDuplicateTags() {
        ShareMoreBlockActivity share = open(new Intent());
        chooseFavorite(share);
        ShareMoreBlockInform inform = (ShareMoreBlockInform) share.currentStepView;
        inform.addTag("go");
        // Go differs from go only in case and is refused, so the first spelling stays.
        inform.addTag("Go");
        assertEquals(Arrays.asList("go"), inform.addedTags);
        // The short description is still empty, so the wizard refuses to leave step 1.
        next(share);
        assertEquals(app.getString(R.string.design_shared_more_block_info_error_empty_short_desc), ShadowToast.getTextOfLatestToast());
        assertEquals(1, share.currentStep);
    }
}
