package app.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.beans.BlockBean;
import com.lanvalio.sketch.beans.BlockCollectionBean;

import java.io.File;
import java.util.ArrayList;

import a.a.a.AdConfig;
import a.a.a.FileUtil;

/**
 * The local block library (favourite block collections), kept as JSON in <root>/block/list.
 */
public class BlockCollectionManager {
    private static final BlockCollectionManager INSTANCE = new BlockCollectionManager();

    public static BlockCollectionManager getInstance() {
        return INSTANCE;
    }

    private String listPath() {
        return AdConfig.getRootPath() + File.separator + "block" + File.separator + "list";
    }

    /** The list as stored: new beans on every call, so a screen's marks stay its own. */
    public ArrayList<BlockCollectionBean> getBlocks() {
        ArrayList<BlockCollectionBean> items = new Gson().fromJson(new FileUtil().readFile(listPath()),
            new TypeToken<ArrayList<BlockCollectionBean>>() {}.getType());
        return items == null ? new ArrayList<>() : items;
    }

    public ArrayList<String> getBlockNames() {
        ArrayList<String> names = new ArrayList<>();
        for (BlockCollectionBean bean : getBlocks()) {
            names.add(bean.name);
        }
        return names;
    }

    /** Adds a block collection; written to the file when save is true. */
    public void addBlock(String name, ArrayList<BlockBean> blocks, boolean save) {
        BlockCollectionBean bean = new BlockCollectionBean();
        bean.name = name;
        bean.blocks = blocks;
        ArrayList<BlockCollectionBean> items = getBlocks();
        items.add(bean);
        if (save) {
            new FileUtil().writeText(listPath(), new Gson().toJson(items));
        }
    }
}
