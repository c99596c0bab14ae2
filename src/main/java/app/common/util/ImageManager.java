package app.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.beans.ProjectResourceBean;

import java.io.File;
import java.util.ArrayList;

import a.a.a.AdConfig;
import a.a.a.FileUtil;

/**
 * The local image collection: files in <root>/image/data, the list as JSON in <root>/image/list.
 * FontManager and SoundManager keep fonts and sounds the same way under "font" and "sound".
 */
public class ImageManager {
    private static final ImageManager INSTANCE = new ImageManager("image");

    private final String kind;

    protected ImageManager(String kind) {
        this.kind = kind;
    }

    public static ImageManager getInstance() {
        return INSTANCE;
    }

    private String dir() {
        return AdConfig.getRootPath() + File.separator + kind;
    }

    /** The list as stored: new beans on every call, so a screen's marks stay its own. */
    public ArrayList<ProjectResourceBean> getItems() {
        ArrayList<ProjectResourceBean> items = new Gson().fromJson(new FileUtil().readFile(dir() + File.separator + "list"),
            new TypeToken<ArrayList<ProjectResourceBean>>() {}.getType());
        return items == null ? new ArrayList<>() : items;
    }

    /**
     * Copies the file at bean.resFullName into the collection as resName + its extension and adds
     * the bean. The first argument is unused.
     */
    public void addResource(String scId, ProjectResourceBean bean) {
        String name = new File(bean.resFullName).getName();
        int dot = name.indexOf('.');
        String fileName = bean.resName + (dot < 0 ? "" : name.substring(dot));
        FileUtil files = new FileUtil();
        files.makeDirectories(dir() + File.separator + "data");
        files.copyFile(bean.resFullName, dir() + File.separator + "data" + File.separator + fileName);
        bean.resFullName = fileName;
        ArrayList<ProjectResourceBean> items = getItems();
        items.add(bean);
        files.writeText(dir() + File.separator + "list", new Gson().toJson(items));
    }
}
