package com.lanvalio.sketch.beans;

import com.lanvalio.sketch.R;

/**
 * One widget of a view: its type, its background and its image.
 */
public class ViewBean {
    public int type;
    public LayoutBean layout = new LayoutBean();
    public ImageBean image = new ImageBean();

    public static class LayoutBean {
        public String backgroundResource;
    }

    public static class ImageBean {
        public String resName;
    }

    /** The widget-type icon; there is one icon for every type. */
    public static int getViewTypeResId(int type) {
        return R.drawable.ic_widget_view;
    }
}
