package a.a.a;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The local project list: each project's metadata map is kept as JSON in
 * {@code AdConfig.getProjectDir(scId)/project}.
 */
public class ProjectDataStore {
    private static final String FILE_NAME = "project";
    private static final FileUtil FILES = new FileUtil();

    /** Every stored project, sorted by its numeric sc_id. */
    public static ArrayList<HashMap<String, Object>> getProjects() {
        ArrayList<HashMap<String, Object>> projects = new ArrayList<>();
        String[] scIds = new File(AdConfig.getRootPath(), "projects").list();
        if (scIds == null) {
            return projects;
        }
        for (String scId : scIds) {
            HashMap<String, Object> project = getProject(scId);
            if (project != null) {
                projects.add(project);
            }
        }
        Collections.sort(projects, new ScIdComparator());
        return projects;
    }

    /** The project's map, or null when it has none. */
    public static HashMap<String, Object> getProject(String scId) {
        String path = AdConfig.getProjectDir(scId) + File.separator + FILE_NAME;
        if (!new File(path).isFile()) {
            return null;
        }
        return JsonMapParser.parse(FILES.readFile(path));
    }

    /** The first project whose my_sc_pkg_name is the given package, or null. */
    public static HashMap<String, Object> getProjectByPackage(String packageName) {
        for (HashMap<String, Object> project : getProjects()) {
            if (packageName.equals(project.get("my_sc_pkg_name"))) {
                return project;
            }
        }
        return null;
    }

    public static void saveProject(String scId, HashMap<String, Object> project) {
        FILES.writeText(AdConfig.getProjectDir(scId) + File.separator + FILE_NAME, JsonMapParser.GSON.toJson(project));
    }

    /** "601" for the first project, else one above the highest sc_id in use. */
    public static String generateScId() {
        int highest = 600;
        String[] scIds = new File(AdConfig.getRootPath(), "projects").list();
        if (scIds != null) {
            for (String scId : scIds) {
                highest = Math.max(highest, toNumber(scId));
            }
        }
        return String.valueOf(highest + 1);
    }

    private static int toNumber(String scId) {
        try {
            return Integer.parseInt(scId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static class ScIdComparator implements Comparator<HashMap<String, Object>> {
        @Override
        public int compare(HashMap<String, Object> first, HashMap<String, Object> second) {
            return Integer.compare(toNumber(String.valueOf(first.get("sc_id"))), toNumber(String.valueOf(second.get("sc_id"))));
        }
    }
}
