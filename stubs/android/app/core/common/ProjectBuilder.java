package app.core.common;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import app.common.util.MapValueReader;

/**
 * Stand-in of the project build's first half (no Android build chain runs on the phone here): it
 * lays out the build folder and writes the plain files the ApkBuilder stand-in reads — the
 * manifest (package, version) and, when the project has its data folder, the main source.
 */
public class ProjectBuilder {
    public String packageName;
    public String buildPath;
    public String resDirectoryPath;
    public String assetsDirectoryPath;
    public String sourceDirectoryPath;
    public String binDirectoryPath;
    public String manifestPath;
    public String releaseApkPath;
    public String iconPath;
    public HashMap<String, Object> project;
    private final FileUtil fileHelper = new FileUtil();

    public ProjectBuilder(Context context, String buildPath, HashMap<String, Object> project) {
        this.buildPath = buildPath;
        this.project = project;
        packageName = MapValueReader.getString(project, "my_sc_pkg_name");
        resDirectoryPath = buildPath + File.separator + "res";
        assetsDirectoryPath = buildPath + File.separator + "assets";
        sourceDirectoryPath = buildPath + File.separator + "src";
        binDirectoryPath = buildPath + File.separator + "bin";
        manifestPath = buildPath + File.separator + "AndroidManifest.xml";
        releaseApkPath = AdConfig.getOutputDirectoryPath() + File.separator + packageName + "_release.apk";
    }

    public void prepareBuildDirectories() {
        fileHelper.makeDirectories(buildPath);
        fileHelper.makeDirectories(binDirectoryPath);
    }

    public void clearBuildDirectories() {
        fileHelper.deletePath(buildPath);
        prepareBuildDirectories();
    }

    public void extractAssets(Context context) {
        fileHelper.makeDirectories(assetsDirectoryPath);
    }

    public void prepareResourceDirectories() {
        fileHelper.makeDirectories(resDirectoryPath + File.separator + "drawable-xhdpi");
        fileHelper.makeDirectories(resDirectoryPath + File.separator + "raw");
        fileHelper.makeDirectories(assetsDirectoryPath + File.separator + "fonts");
    }

    /** Copies the project's data files into the build. */
    public void copyResources(Context context, String dataPath) {
        File[] files = new File(dataPath).listFiles();
        if (files == null) {
            return;
        }
        fileHelper.makeDirectories(buildPath + File.separator + "data");
        for (File file : files) {
            fileHelper.copyFile(file.getPath(), buildPath + File.separator + "data" + File.separator + file.getName());
        }
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void generateFiles(ProjectFileManager fileManager, ProjectDataManager dataManager, ProjectLibraryManager libraryManager, boolean release) {
        prepareManifest();
        prepareSources();
    }

    public void prepareManifest() {
        fileHelper.writeText(manifestPath, "<manifest package=\"" + packageName + "\" versionCode=\""
            + MapValueReader.getString(project, "sc_ver_code") + "\" versionName=\""
            + MapValueReader.getString(project, "sc_ver_name") + "\" />");
    }

    /** The main source, made from the project's data folder: none when the project has no data. */
    public void prepareSources() {
        if (!new File(AdConfig.getDataDir(MapValueReader.getString(project, "sc_id"))).isDirectory()) {
            return;
        }
        String path = sourceDirectoryPath + File.separator + packageName.replace('.', File.separatorChar) + File.separator + "MainActivity.java";
        fileHelper.writeText(path, "package " + packageName + ";\n\npublic class MainActivity {\n}\n");
    }

    /** Drops the intermediate files; the release APK stays. */
    public void cleanUp() {
        fileHelper.deletePath(sourceDirectoryPath);
        fileHelper.deletePath(resDirectoryPath);
        fileHelper.deletePath(assetsDirectoryPath);
    }
}
