package app.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.beans.ViewBean;
import com.lanvalio.sketch.beans.WidgetCollectionBean;

import java.io.File;
import java.util.ArrayList;

import a.a.a.AdConfig;
import a.a.a.FileUtil;

/**
 * The local favourite views, kept as JSON in <root>/widget/list.
 */
public class WidgetCollectionManager {
    private static final WidgetCollectionManager INSTANCE = new WidgetCollectionManager();

    public static WidgetCollectionManager getInstance() {
        return INSTANCE;
    }

    private String listPath() {
        return AdConfig.getRootPath() + File.separator + "widget" + File.separator + "list";
    }

    /** The list as stored: new beans on every call, so a screen's marks stay its own. */
    public ArrayList<WidgetCollectionBean> getWidgetCollections() {
        ArrayList<WidgetCollectionBean> items = new Gson().fromJson(new FileUtil().readFile(listPath()),
            new TypeToken<ArrayList<WidgetCollectionBean>>() {}.getType());
        return items == null ? new ArrayList<>() : items;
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
        ArrayList<WidgetCollectionBean> items = getWidgetCollections();
        items.add(bean);
        if (save) {
            new FileUtil().writeText(listPath(), new Gson().toJson(items));
        }
    }
}
