package app.sketch.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.MoreBlockCollectionBean;

import java.io.File;
import java.util.ArrayList;

import a.a.a.AdConfig;
import a.a.a.FileUtil;

/**
 * The local favourite more blocks, kept as JSON in <root>/more_block/list.
 */
public class MoreBlockCollectionManager {
    private static final MoreBlockCollectionManager INSTANCE = new MoreBlockCollectionManager();

    public static MoreBlockCollectionManager getInstance() {
        return INSTANCE;
    }

    private String listPath() {
        return AdConfig.getRootPath() + File.separator + "more_block" + File.separator + "list";
    }

    /** The list as stored: new beans on every call, so a screen's marks stay its own. */
    public ArrayList<MoreBlockCollectionBean> getFavorites() {
        ArrayList<MoreBlockCollectionBean> items = new Gson().fromJson(new FileUtil().readFile(listPath()),
            new TypeToken<ArrayList<MoreBlockCollectionBean>>() {}.getType());
        return items == null ? new ArrayList<>() : items;
    }

    public ArrayList<String> getMoreBlockNames() {
        ArrayList<String> names = new ArrayList<>();
        for (MoreBlockCollectionBean bean : getFavorites()) {
            names.add(bean.name);
        }
        return names;
    }

    /** Adds a favourite more block; written to the file when save is true. */
    public void addMoreBlock(String name, String spec, ArrayList<BlockBean> blocks, boolean save) {
        MoreBlockCollectionBean bean = new MoreBlockCollectionBean();
        bean.name = name;
        bean.spec = spec;
        bean.blocks = blocks;
        ArrayList<MoreBlockCollectionBean> items = getFavorites();
        items.add(bean);
        if (save) {
            new FileUtil().writeText(listPath(), new Gson().toJson(items));
        }
    }
}
