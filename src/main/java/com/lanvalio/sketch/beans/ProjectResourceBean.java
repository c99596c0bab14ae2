package com.lanvalio.sketch.beans;

/**
 * An image, font or sound resource.
 */
public class ProjectResourceBean extends SelectableBean {
    public static final int PROJECT_RES_TYPE_FILE = 1;
    public static final int PROJECT_RES_TYPE_RESOURCE = 2;

    public int type;
    /** Name without extension. */
    public String resName;
    /** File name or absolute path. */
    public String resFullName;
    public int savedPos;
    /** Sound playback position and length in milliseconds (0 = not read yet). */
    public int curSoundPosition;
    public int totalSoundDuration;

    public ProjectResourceBean(int type, String resName, String resFullName) {
        this.type = type;
        this.resName = resName;
        this.resFullName = resFullName;
    }

    public boolean isNinePatch() {
        return resFullName != null && resFullName.endsWith(".9.png");
    }
}
