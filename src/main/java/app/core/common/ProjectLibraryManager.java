package app.core.common;

import java.io.File;

import a.a.a.AdConfig;

/**
 * Part of the project build stand-in (no Android build chain runs here): stands for the project's libraries,
 * which lie in the project's data folder. load() notes whether that folder is there.
 */
public class ProjectLibraryManager {
    public String scId;
    public boolean loaded;

    public ProjectLibraryManager(String scId) {
        this.scId = scId;
    }

    public void load() {
        loaded = new File(AdConfig.getDataDir(scId)).isDirectory();
    }
}
