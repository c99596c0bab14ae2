/*
 * Holds the share wizard's state as public mutable fields that each step reads and writes
 * directly. Every list starts empty, so steps can add to it without a null check, while the three
 * single selections stay null until one is chosen.
 */
package com.lanvalio.sketch.beans;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the share wizard collects across its steps.
 */
public class ShareCollectionBean {
    /**
     * Values are untyped, so a reader must cast to whatever type the writer stored under that key.
     */
    public HashMap<String, Object> collectionData = new HashMap<>();
    public ArrayList<String> arrExistScreens = new ArrayList<>();
    public ArrayList<String> arrAddedTags = new ArrayList<>();
    public ArrayList<String> arrAllTags = new ArrayList<>();
    public ArrayList<Bitmap> arrScreens = new ArrayList<>();
    public ArrayList<ProjectResourceBean> selectedImages = new ArrayList<>();
    public ArrayList<ProjectResourceBean> selectedFonts = new ArrayList<>();
    public ArrayList<ProjectResourceBean> selectedSounds = new ArrayList<>();
    /** Starts null. */
    public WidgetCollectionBean selectedView;
    /** Starts null. */
    public BlockCollectionBean selectedBlock;
    /** Starts null. */
    public MoreBlockCollectionBean selectedMoreBlock;
}
