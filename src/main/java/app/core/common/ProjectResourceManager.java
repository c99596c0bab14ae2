/*
 * Holds the source folders for a project's images, sounds and fonts, and copies a folder's direct
 * entries into a build folder on request. load does nothing, so callers can treat this class like
 * the other project managers.
 */
package app.core.common;

import java.io.File;

import a.a.a.FileUtil;

/** The project's images, sounds and fonts, copied into the build. */
public class ProjectResourceManager {
    public String scId;
    public String imagesDir;
    public String soundsDir;
    public String fontsDir;

    public ProjectResourceManager(String scId, String imagesDir, String soundsDir, String fontsDir) {
        this.scId = scId;
        this.imagesDir = imagesDir;
        this.soundsDir = soundsDir;
        this.fontsDir = fontsDir;
    }

    /** Nothing to read ahead: the folders are listed when copied. */
    public void load() {
    }

    public void copyImagesTo(String dir) {
        copyAll(imagesDir, dir);
    }

    public void copySoundsTo(String dir) {
        copyAll(soundsDir, dir);
    }

    public void copyFontsTo(String dir) {
        copyAll(fontsDir, dir);
    }

    private void copyAll(String from, String to) {
        // listFiles returns null when the source is missing or is not a folder, so a project
        // without fonts, for example, copies nothing and no target folder is made.
        File[] files = new File(from).listFiles();
        if (files == null) {
            return;
        }
        FileUtil fileHelper = new FileUtil();
        // The target folder is made before any copy, so each copyFile has a folder to write into.
        fileHelper.makeDirectories(to);
        // Only the top level is walked, and each entry keeps its name; for example, images/a.png
        // goes to dir/a.png.
        for (File file : files) {
            fileHelper.copyFile(file.getPath(), to + File.separator + file.getName());
        }
    }
}
