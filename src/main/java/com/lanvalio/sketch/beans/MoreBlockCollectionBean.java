package com.lanvalio.sketch.beans;

import java.util.ArrayList;

/**
 * A favourite more block: its name, its spec (the definition text with %b/%d/%s/%m parameters)
 * and its blocks.
 */
public class MoreBlockCollectionBean extends SelectableBean {
    public String name;
    public String spec;
    public ArrayList<BlockBean> blocks = new ArrayList<>();
}
