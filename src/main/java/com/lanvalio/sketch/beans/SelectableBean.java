package com.lanvalio.sketch.beans;

/**
 * An item that a list can select.
 */
public class SelectableBean {
    public boolean isSelected;
}
