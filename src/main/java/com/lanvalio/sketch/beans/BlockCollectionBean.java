package com.lanvalio.sketch.beans;

import java.util.ArrayList;

/**
 * A favourite block collection: a name and its blocks.
 */
public class BlockCollectionBean extends SelectableBean {
    public String name;
    public ArrayList<BlockBean> blocks = new ArrayList<>();
}
