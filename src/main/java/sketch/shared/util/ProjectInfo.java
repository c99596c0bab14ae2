/*
 * Reads a local project's package name, app name, version code and version name once, in the
 * constructor, from the map ProjectDataStore holds for its sc_id.
 */
package sketch.shared.util;

import android.content.Context;

import java.util.HashMap;

import a.a.a.ProjectDataStore;
import app.common.util.MapValueReader;

/** The names and version of a local project. */
public class ProjectInfo {
    public String scId;
    public String packageName;
    public String appName;
    public String versionCode;
    public String versionName;

    public ProjectInfo(Context context, String scId) {
        this.scId = scId;
        HashMap<String, Object> project = ProjectDataStore.getProject(scId);
        // An unknown sc_id gives null; an empty map is used then, so the four reads get a map
        // rather than null.
        if (project == null) {
            project = new HashMap<>();
        }
        packageName = MapValueReader.getString(project, "my_sc_pkg_name");
        appName = MapValueReader.getString(project, "my_app_name");
        versionCode = MapValueReader.getString(project, "sc_ver_code");
        versionName = MapValueReader.getString(project, "sc_ver_name");
    }
}
