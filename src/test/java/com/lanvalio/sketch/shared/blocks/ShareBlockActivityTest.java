/*
 * Drives the block share wizard end to end in Robolectric, against the stub server that
 * BlockTestSupport starts. Each test moves the wizard on with next and then casts
 * share.currentStepView to the view it expects for that step. The step order is therefore built
 * into the casts and the advance counts: select, describe, images, fonts, sounds, review, upload.
 * The @Before seeds the local favourites and resources that the first steps list. The tests then
 * check the server's state through the same api calls the app uses.
 */
package com.lanvalio.sketch.shared.blocks;

import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.gson.Gson;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.shared.views.ShareViewSelectRequiredImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.common.util.FontManager;
import app.common.util.ImageManager;
import app.common.util.BlockCollectionManager;

/**
 * The block share wizard (J73–J77): favourite block, describe, images, fonts, sounds, review and
 * upload, new and edit, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareBlockActivityTest extends BlockTestSupport {

    /**
     * Runs after BlockTestSupport.startServer, so the session and the seeded library exist before
     * any wizard screen is built. The favourites "Jump" and "Run" each hold the same single type
     * "c" block, which names the image "icon". An image "icon" and a font "myfont" are registered
     * but no sound, which is why the sounds step later has an empty list.
     */
    @Before
    public void favourites() throws Exception {
        login("tester");
        BlockBean block = new BlockBean();
        block.type = "c";
        block.parameters.add("icon");
        BlockCollectionManager.getInstance().addBlock("Jump", new ArrayList<>(Arrays.asList(block)), true);
        BlockCollectionManager.getInstance().addBlock("Run", new ArrayList<>(Arrays.asList(block)), true);
        ImageManager.getInstance().addResource(null, new ProjectResourceBean(1, "icon", png("icon").getPath()));
        File font = File.createTempFile("myfont", ".ttf");
        FontManager.getInstance().addResource(null, new ProjectResourceBean(1, "myfont", font.getPath()));
    }

    @Test
    public void j73_j75_j76_j77_sharesANewBlockThroughAllSteps() throws Exception {
        SharedBlocksListActivity list = Robolectric.buildActivity(SharedBlocksListActivity.class).setup().get();
        // isLoading is read straight from the screen, so the save button is tapped only after the
        // list's first load has ended.
        waitFor(() -> !list.isLoading);
        // The list's save button starts the wizard for a result with request code 454. The test
        // rebuilds the wizard from that exact intent, so any extras the list passes reach it.
        list.findViewById(R.id.fab_design_save).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(454, request.requestCode);
        ShareBlockActivity share = Robolectric.buildActivity(ShareBlockActivity.class, request.intent).setup().get();

        // J75: nothing chosen keeps the wizard at the first step.
        next(share);
        // Advancing with no collection picked must not move on: a toast appears and currentStep
        // stays 0.
        assertEquals(app.getString(R.string.sharecollection_select_block_no_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, share.currentStep);
        ShareBlockSelectFavoriteBlock favourites = (ShareBlockSelectFavoriteBlock) share.currentStepView;
        // Position 0 is "Jump", the first favourite added in the @Before, as the describe step's
        // name then confirms.
        favourites.blockList.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(share);

        // J76: descriptions, a tag and a screenshot.
        ShareBlockInform inform = (ShareBlockInform) share.currentStepView;
        assertEquals("Jump", inform.blockNameView.getText().toString());
        inform.shortDescEdit.setText("Jumps");
        inform.longDescEdit.setText("Makes a sprite jump");
        inform.tagEdit.setText("move");
        // The done action on the tag field commits the typed tag, so the review later lists
        // "move".
        inform.tagEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Tapping the first screen slot opens a picker for a result. Answering it with RESULT_OK
        // and a file Uri of a real PNG gives the share its screenshot.
        inform.screenRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.manage_screen_img).performClick();
        Intent picker = shadowOf(share).getNextStartedActivityForResult().intent;
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("screen"))));
        next(share);

        // Images, fonts and sounds: the image and the font are ticked, no sound exists.
        ShareViewSelectRequiredImages images = (ShareViewSelectRequiredImages) share.currentStepView;
        // The image is picked through its iv_selected mark, while the font row below is picked by
        // tapping the whole row.
        images.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_selected).performClick();
        next(share);
        ShareBlockSelectRequiredFonts fonts = (ShareBlockSelectRequiredFonts) share.currentStepView;
        fonts.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(share);
        ShareBlockSelectRequiredSounds sounds = (ShareBlockSelectRequiredSounds) share.currentStepView;
        assertTrue(sounds.resources.isEmpty());
        next(share);

        // J77: the review shows the share; the sounds badge is greyed.
        ShareBlockReviewInform review = (ShareBlockReviewInform) share.currentStepView;
        assertEquals("Jump", review.blockNameView.getText().toString());
        assertEquals("tester", review.userAliasView.getText().toString());
        assertEquals("0", review.firstCountView.getText().toString());
        assertEquals("Jumps", review.shortDescView.getText().toString());
        assertEquals(Arrays.asList("move"), review.tags);
        // A colour filter marks a greyed badge. Images and fonts were chosen and have none; sounds
        // had nothing to choose and are filtered.
        assertNull(review.imagesBadge.getColorFilter());
        assertNull(review.fontsBadge.getColorFilter());
        assertNotNull(review.soundsBadge.getColorFilter());

        // The advance from the review starts the upload. The test waits for the activity to finish
        // before it reads the result and checks the server row.
        next(share);
        waitFor(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("is_req_refresh", false));
        Map<?, ?> row = myOnlyShare();
        assertEquals("Jump", row.get("block_name"));
        assertEquals("Makes a sprite jump", row.get("long_desc"));
        // file_seq has one digit each for image, font and sound. With an image and a font ticked
        // and no sound it is "110", the same encoding seedBlock uses.
        assertEquals("110", row.get("file_seq"));
        assertEquals(Arrays.asList("move"), row.get("tags"));
        assertEquals(Arrays.asList("1.png"), row.get("screens"));
        int id = ((Number) row.get("shared_id")).intValue();
        // The uploaded block_data holds one JSON line per block of the chosen collection. "Jump"
        // has one block, so it is exactly that block's JSON and a newline.
        assertEquals("{\"type\":\"c\",\"parameters\":[\"icon\"]}\n", call("download", "shared_id=" + id + "&file_name=block_data"));
        assertFalse(call("download", "shared_id=" + id + "&file_name=res_font.zip").isEmpty());
    }

    @Test
    public void j74_editChangesTheShare() throws Exception {
        // Seeded under "tester", the signed-in user, with no archives and the single tag "move".
        int id = seedBlock("tester", "Jump", "000", "move");
        SharedBlocksDetailActivity detail = Robolectric.buildActivity(SharedBlocksDetailActivity.class,
                new Intent().putExtra("shared_id", id)).setup().get();
        waitFor(() -> detail.titleText.getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.menu_detail_edit);
        ShareBlockActivity share = Robolectric.buildActivity(ShareBlockActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        // The wizard opened from the detail screen's edit item carries requestType 1.
        assertEquals(1, share.requestType);
        ((ShareBlockSelectFavoriteBlock) share.currentStepView).blockList.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(share);
        ShareBlockInform inform = (ShareBlockInform) share.currentStepView;
        // Edit mode prefills the short description that seedBlock wrote (the name plus " in
        // short") and lists the one screenshot already on the server.
        assertEquals("Jump in short", inform.shortDescEdit.getText().toString());
        assertEquals(1, inform.existScreens.size());
        inform.shortDescEdit.setText("Jumps higher");
        // Five advances go from the describe step through images, fonts, sounds and review to the
        // upload.
        for (int i = 0; i < 5; i++) {
            next(share);
        }
        waitFor(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals("Jumps higher", myOnlyShare().get("short_desc"));
        // The tags were not touched, so the edited share keeps "move".
        assertEquals(Arrays.asList("move"), myOnlyShare().get("tags"));
    }

    /** Back at the first step with a choice made, tapping another collection moves the mark there. */
    @Test
    public void j75_returningToTheFirstStepAndChoosingAnotherKeepsOneMark() {
        ShareBlockActivity share = Robolectric.buildActivity(ShareBlockActivity.class).setup().get();
        ((ShareBlockSelectFavoriteBlock) share.currentStepView).blockList.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(share);
        // Back from the describe step returns to the first step. The looper is drained so that
        // currentStepView is read after the switch.
        share.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShareBlockSelectFavoriteBlock favourites = (ShareBlockSelectFavoriteBlock) share.currentStepView;
        // The earlier choice survives the round trip. Tapping position 1 must clear it, so only
        // one favourite stays marked.
        assertTrue(favourites.favoriteBlocks.get(0).isSelected);
        favourites.blockList.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(favourites.favoriteBlocks.get(0).isSelected);
        assertTrue(favourites.favoriteBlocks.get(1).isSelected);
        next(share);
        // The wizard takes the new choice, "Run", and not the first one.
        assertEquals("Run", share.collectionBean.selectedBlock.name);
    }

    /** J76, J77: a tag typed again in capitals is not added twice; the review's tag chips cycle the tag colours, so two tags get two colours. */
    @Test
    public void j76_j77_aTagInCapitalsIsNotAddedTwice_andTwoChipsGetTwoColours() throws Exception {
        ShareBlockActivity share = Robolectric.buildActivity(ShareBlockActivity.class).setup().get();
        ((ShareBlockSelectFavoriteBlock) share.currentStepView).blockList.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(share);
        ShareBlockInform inform = (ShareBlockInform) share.currentStepView;
        inform.shortDescEdit.setText("Jumps");
        // "Move" differs from "move" only in case and must be dropped, so the review shows
        // ["move", "jump"] in typing order.
        for (String tag : Arrays.asList("move", "jump", "Move")) {
            inform.tagEdit.setText(tag);
            inform.tagEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        inform.screenRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.manage_screen_img).performClick();
        Intent picker = shadowOf(share).getNextStartedActivityForResult().intent;
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("screen"))));
        // Four advances go from describe to the review without uploading: images, fonts, sounds,
        // review. Nothing is ticked on the resource steps.
        for (int i = 0; i < 4; i++) {
            next(share);
        }
        ShareBlockReviewInform review = (ShareBlockReviewInform) share.currentStepView;
        assertEquals(Arrays.asList("move", "jump"), review.tags);
        // Chip 0 gets tag_color_1 and chip 1 gets tag_color_2, which shows that the colour moves
        // on with each position.
        assertEquals(app.getColor(R.color.tag_color_1), chipColour(review, 0));
        assertEquals(app.getColor(R.color.tag_color_2), chipColour(review, 1));
    }

    /**
     * Reads the solid colour of a review chip's container background, which must be a
     * GradientDrawable or the cast fails.
     */
    static int chipColour(ShareBlockReviewInform review, int position) {
        View chip = review.tagList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container);
        return ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Drains queued main-thread work before the tap, so the current step has finished binding.
     * Drains it again after the tap, so the next step view is in place before the caller casts
     * currentStepView.
     */
    static void next(ShareBlockActivity share) {
        shadowOf(Looper.getMainLooper()).idle();
        share.advanceButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a real 8 by 8 RGB PNG to a temp file, so code that decodes the picked screenshot or
     * the image resource gets a valid image.
     */
    static File png(String name) throws Exception {
        File file = File.createTempFile(name, ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Fails unless "tester" has exactly one share, so each test checks the row it just made or
     * edited.
     */
    Map<?, ?> myOnlyShare() throws Exception {
        List<?> rows = new Gson().fromJson(call("getMyBlocks", "login_id=tester"), List.class);
        assertEquals(1, rows.size());
        return (Map<?, ?>) rows.get(0);
    }
}
