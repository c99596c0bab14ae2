package app.common.util;

import android.content.Intent;

import com.lanvalio.sketch.beans.ShareCollectionBean;

/**
 * One step of a share wizard, as its host activity sees it.
 */
public interface BlockInformView {

    /**
     * Writes the step's input into the bean.
     */
    void saveData(ShareCollectionBean bean);

    /**
     * Whether the wizard may move on from this step.
     */
    boolean isValid();

    /**
     * The image picker's result (request 468).
     */
    void setRequestResult(Intent data);
}
