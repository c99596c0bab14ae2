package com.lanvalio.sketch.beans;

import java.util.ArrayList;

/**
 * One block of a shared block or more block: its type and its arguments (a resource is named by
 * its name among them). Stored with Gson, one per line.
 */
public class BlockBean {
    public String type;
    public ArrayList<String> parameters = new ArrayList<>();
}
