package app.core.common;

import java.io.File;

import a.a.a.AdConfig;

/**
 * Part of the project build stand-in (no Android build chain runs here): stands for the project's screens (view files),
 * which lie in the project's data folder. load() notes whether that folder is there.
 */
public class ProjectFileManager {
    public String scId;
    public boolean loaded;

    public ProjectFileManager(String scId) {
        this.scId = scId;
    }

    public void load() {
        loaded = new File(AdConfig.getDataDir(scId)).isDirectory();
    }
}
