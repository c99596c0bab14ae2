package com.lanvalio.sketch.shared;

import static com.lanvalio.sketch.shared.ServerFixture.share;
import static com.lanvalio.sketch.shared.ServerFixture.tap;
import static com.lanvalio.sketch.shared.ServerFixture.upload;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static com.lanvalio.sketch.shared.ServerFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A shared item's included images, fonts and sounds (J65, J116, J117) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class IncludedCollectionDetailActivityTest {
    @Rule
    public final ServerFixture server = new ServerFixture();

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** J65, J116: the view detail's resources button opens the view's images, in one tab; leaving deletes them. */
    @Test
    public void viewDetailOpensItsImagesOnly() throws Exception {
        upload("owner", "res_image.zip", zip("icon.png", "bg.9.png"));
        int id = share("view", "owner", "Icons", "1");
        SharedViewsDetailActivity detail = Robolectric.buildActivity(SharedViewsDetailActivity.class,
                new Intent().putExtra("shared_id", id)).setup().get();
        waitFor(() -> detail.titleText.getText().length() > 0);
        tap(detail.findViewById(R.id.bt_report_shared_block));
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(IncludedCollectionDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("collection_type", -1));

        IncludedCollectionDetailActivity screen = load(open);
        assertEquals(1, screen.categoryAdapter.getItemCount());
        assertEquals(Arrays.asList("bg.9", "icon"), names(screen.imageList));
        assertEquals(screen.imageList, screen.resourceAdapter.items);
        assertEquals("Loaded.", ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertFalse(new File(IncludedCollectionDetailActivity.tempPath).exists());
    }

    /** J116, J117: three tabs; a sound plays, pauses where it was, resumes there; leaving the sound tab stops it. */
    @Test
    public void listsEachKindAndPlaysASound() throws Exception {
        upload("owner", "res_image.zip", zip("icon.png"));
        upload("owner", "res_font.zip", zip("sans.ttf", "serif.otf"));
        upload("owner", "res_sound.zip", zip("beep.mp3"));
        int id = share("block", "owner", "All kinds", "111");
        String sound = IncludedCollectionDetailActivity.tempPath + File.separator + "res_sound" + File.separator + "beep.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        IncludedCollectionDetailActivity screen = load(new Intent().putExtra("shared_id", id)
                .putExtra("collection_type", 1).putExtra("file_seq", "111"));
        assertEquals(3, screen.categoryAdapter.getItemCount());
        assertEquals(Arrays.asList("icon"), names(screen.imageList));
        assertEquals(Arrays.asList("sans", "serif"), names(screen.fontList));
        assertEquals(Arrays.asList("beep"), names(screen.soundList));

        tap(tab(screen, 1));
        assertEquals(screen.soundList, screen.resourceAdapter.items);
        play(screen);
        idle(20);
        assertTrue(screen.mediaPlayer.isPlaying());
        idle(1500);
        play(screen);
        assertFalse(screen.mediaPlayer.isPlaying());
        int paused = screen.soundList.get(0).curSoundPosition;
        assertTrue(paused >= 1500);
        idle(1000);
        play(screen);
        assertTrue(screen.mediaPlayer.isPlaying());
        int resumed = screen.mediaPlayer.getCurrentPosition();
        assertTrue(resumed >= paused && resumed < paused + 100);

        tap(tab(screen, 2));
        assertFalse(screen.mediaPlayer.isPlaying());
        assertEquals(0, screen.soundList.get(0).curSoundPosition);
        assertEquals(screen.fontList, screen.resourceAdapter.items);
    }

    /** A flagged archive that the server lacks fails the load, even when a later one arrives: a toast, and the screen closes. */
    @Test
    public void aMissingArchiveFailsTheLoad() throws Exception {
        upload("owner", "res_font.zip", zip("sans.ttf"));
        int id = share("block", "owner", "Half", "110");
        IncludedCollectionDetailActivity screen = Robolectric.buildActivity(IncludedCollectionDetailActivity.class,
                new Intent().putExtra("shared_id", id).putExtra("collection_type", 1).putExtra("file_seq", "110")).setup().get();
        waitFor(screen::isFinishing);
        assertEquals("The resources could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.fontList.isEmpty());
    }

    private static IncludedCollectionDetailActivity load(Intent intent) {
        IncludedCollectionDetailActivity screen = Robolectric.buildActivity(IncludedCollectionDetailActivity.class, intent).setup().get();
        waitFor(() -> screen.categoryAdapter.selectedTab == 0);
        return screen;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View tab(IncludedCollectionDetailActivity screen, int position) {
        idle(20);
        return screen.categoryList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(IncludedCollectionDetailActivity screen, int position) {
        idle(20);
        return screen.resourceRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The play icon of the (re-bound) first sound row. */
    private static void play(IncludedCollectionDetailActivity screen) {
        row(screen, 0).findViewById(R.id.img_play_sound).performClick();
    }

    private static List<String> names(List<ProjectResourceBean> beans) {
        List<String> names = new ArrayList<>();
        for (ProjectResourceBean bean : beans) {
            names.add(bean.resName);
        }
        Collections.sort(names);
        return names;
    }
}
