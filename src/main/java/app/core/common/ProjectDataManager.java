package app.core.common;

import java.io.File;

import a.a.a.AdConfig;

/**
 * Part of the project build stand-in (no Android build chain runs here): stands for the project's logic and components,
 * which lie in the project's data folder. load() notes whether that folder is there.
 */
public class ProjectDataManager {
    public String scId;
    public boolean loaded;

    public ProjectDataManager(String scId) {
        this.scId = scId;
    }

    public void load() {
        loaded = new File(AdConfig.getDataDir(scId)).isDirectory();
    }

    public void loadComponents() {
        loaded = new File(AdConfig.getDataDir(scId)).isDirectory();
    }
}
