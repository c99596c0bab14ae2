package app.common.util;

/**
 * The local sound collection: files in <root>/sound/data, the list in <root>/sound/list.
 */
public class SoundManager extends ImageManager {
    private static final SoundManager INSTANCE = new SoundManager();

    private SoundManager() {
        super("sound");
    }

    public static SoundManager getInstance() {
        return INSTANCE;
    }
}
