package app.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.beans.ProjectResourceBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import a.a.a.AdConfig;

/**
 * The local image collection: files in <root>/image/data, the list as JSON in <root>/image/list.
 */
public class ImageManager {
    private static final ImageManager INSTANCE = new ImageManager("image");
    private final String kind;
    private String loadedFrom;
    private ArrayList<ProjectResourceBean> items;

    protected ImageManager(String kind) {
        this.kind = kind;
    }

    public static ImageManager getInstance() {
        return INSTANCE;
    }

    private String dir() {
        return AdConfig.getRootPath() + File.separator + kind;
    }

    /** The list, read lazily from its file. */
    public ArrayList<ProjectResourceBean> getImages() {
        // Read again when the storage root moved (each test has its own).
        String path = new File(dir(), "list").getAbsolutePath();
        if (items == null || !path.equals(loadedFrom)) {
            loadedFrom = path;
            items = new ArrayList<>();
            File list = new File(dir(), "list");
            if (list.isFile()) {
                try {
                    ArrayList<ProjectResourceBean> read = new Gson().fromJson(
                        new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8),
                        new TypeToken<ArrayList<ProjectResourceBean>>() {}.getType());
                    if (read != null) {
                        items = read;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    /**
     * Copies the file at bean.resFullName into the collection as resName + its extension and adds
     * the bean. The first argument is unused.
     */
    public void addResource(String scId, ProjectResourceBean bean) {
        File src = new File(bean.resFullName);
        String name = src.getName();
        int dot = name.indexOf('.');
        String fileName = bean.resName + (dot < 0 ? "" : name.substring(dot));
        File dest = new File(dir() + File.separator + "data", fileName);
        try {
            dest.getParentFile().mkdirs();
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            bean.resFullName = fileName;
            getImages().add(bean);
            Files.write(new File(dir(), "list").toPath(), new Gson().toJson(items).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
