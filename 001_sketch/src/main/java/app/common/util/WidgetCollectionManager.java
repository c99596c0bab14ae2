package app.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.beans.WidgetCollectionBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import a.a.a.AdConfig;

/**
 * The local favourite views, kept as JSON in <root>/widget/list.
 */
public class WidgetCollectionManager {
    private static final WidgetCollectionManager INSTANCE = new WidgetCollectionManager();
    private String loadedFrom;
    private ArrayList<WidgetCollectionBean> items;

    public static WidgetCollectionManager getInstance() {
        return INSTANCE;
    }

    private File listFile() {
        return new File(AdConfig.getRootPath() + File.separator + "widget", "list");
    }

    /** The list, read lazily from its file. */
    public ArrayList<WidgetCollectionBean> getWidgetCollections() {
        // Read again when the storage root moved (each test has its own).
        String path = listFile().getAbsolutePath();
        if (items == null || !path.equals(loadedFrom)) {
            loadedFrom = path;
            items = new ArrayList<>();
            File list = listFile();
            if (list.isFile()) {
                try {
                    ArrayList<WidgetCollectionBean> read = new Gson().fromJson(
                        new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8),
                        new TypeToken<ArrayList<WidgetCollectionBean>>() {}.getType());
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

    public ArrayList<String> getCollectionNames() {
        ArrayList<String> names = new ArrayList<>();
        for (WidgetCollectionBean bean : getWidgetCollections()) {
            names.add(bean.name);
        }
        return names;
    }

    /** Adds a favourite view; written to the file when save is true. */
    public void addCollection(String name, ArrayList<ViewBean> views, boolean save) {
        WidgetCollectionBean bean = new WidgetCollectionBean();
        bean.name = name;
        bean.widgets = views;
        getWidgetCollections().add(bean);
        if (save) {
            try {
                File list = listFile();
                list.getParentFile().mkdirs();
                Files.write(list.toPath(), new Gson().toJson(items).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
