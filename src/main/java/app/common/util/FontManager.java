package app.common.util;

/**
 * The local font collection: files in <root>/font/data, the list in <root>/font/list.
 */
public class FontManager extends ImageManager {
    private static final FontManager INSTANCE = new FontManager();

    private FontManager() {
        super("font");
    }

    public static FontManager getInstance() {
        return INSTANCE;
    }
}
