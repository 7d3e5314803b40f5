package com.alroza.flipplanet.util;

// The user's public BaasBox profile (the PUBLIC scope), read with Gson.
public class HiveUser {
    /**
     * Fields start as empty strings, so keys missing from the JSON read as "" and not null.
     */
    public String ToonsIveRatedMap = "";
    public String miniPicFileId = "";
    public String fullPicFileId = "";
}
