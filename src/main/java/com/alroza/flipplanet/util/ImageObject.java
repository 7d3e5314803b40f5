package com.alroza.flipplanet.util;

import java.util.Calendar;
import java.util.LinkedHashMap;

// An image object ("stamp") tool: kept in TinyDB under its ID and, once published, in the database.
public class ImageObject {

    public static String DOWNLOADED = "DOWNLOADED";
    public static String MY_CREATED = "MY_CREATED";
    public static String STOCK = "STOCK";

    public String ID = "";
    public String name = "";
    public String creatorName = "";
    public String origin = "";
    public long price = 0;
    public boolean published = false;
    public Calendar postTime = null;
    public int queryScore = 0;
    public String imageFileID = "";
    public String externalStorageDirectory = "";
    public String imagePath = "";

    /**
     * Purchases keyed by string; a LinkedHashMap keeps them in the order they were added.
     */
    public LinkedHashMap<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    /**
     * No-argument constructor, so Gson builds the object with the defaults above.
     */
    public ImageObject() {}
}
