package app.core.common;

/** Projects the user made have sc_ids from 601 on; lower ids are the app's own. */
public class ProjectUtil {

    public static boolean isCustomProject(String scId) {
        try {
            return Integer.parseInt(scId) > 600;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
