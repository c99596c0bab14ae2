package com.lanvalio.sketch.beans;

import java.util.ArrayList;

/**
 * A favourite view: a name and its widgets.
 */
public class WidgetCollectionBean extends SelectableBean {
    public String name;
    public ArrayList<ViewBean> widgets = new ArrayList<>();
}
