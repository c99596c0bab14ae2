/*
 * Reuses the font selection step for sounds: its overrides supply SoundManager as the collection,
 * a sound-specific empty message, and the share's selectedSounds list.
 */
package com.lanvalio.sketch.shared.blocks;

import app.common.util.ImageManager;
import app.common.util.SoundManager;

import android.content.Context;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.ShareCollectionBean;

import java.util.ArrayList;

/**
 * Wizard step that picks the sounds of the local collection that go with the share.
 */
public class ShareBlockSelectRequiredSounds extends ShareBlockSelectRequiredFonts {

    public ShareBlockSelectRequiredSounds(Context context) {
        super(context);
    }

    @Override
    public ImageManager getCollection() {
        return SoundManager.getInstance();
    }

    @Override
    public int getEmptyMessage() {
        return R.string.share_select_sounds_empty_message;
    }

    @Override
    public ArrayList<ProjectResourceBean> getSelected(ShareCollectionBean bean) {
        // getSelected and setSelected both use bean.selectedSounds, so what this step stores is
        // what it reads back. setSelected assigns the given list itself rather than a copy.
        return bean.selectedSounds;
    }

    @Override
    public void setSelected(ShareCollectionBean bean, ArrayList<ProjectResourceBean> selected) {
        bean.selectedSounds = selected;
    }
}
