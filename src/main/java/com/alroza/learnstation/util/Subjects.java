package com.alroza.learnstation.util;

// Feed tabs; the continents are also the Questions/<subject> node names.
public class Subjects {
    /**
     * All and Following are tabs, not continents, so they are not among those node names.
     */
    public static final String All = "All";
    public static final String Following = "Following";
    public static final String America = "America";
    public static final String Europe = "Europe";
    public static final String Asia = "Asia";
    public static final String Africa = "Africa";
}
