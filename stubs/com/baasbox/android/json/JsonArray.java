// Stand-in for the BaasBox SDK's JsonArray: a JSON array (kept in Android's org.json).
package com.baasbox.android.json;

import org.json.JSONArray;

public class JsonArray {

    final JSONArray json;

    public JsonArray() {
        this(new JSONArray());
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public JsonArray add(Object value) {
        json.put(unwrap(value));
        return this;
    }

    public int size() {
        return json.length();
    }

    public String getString(int index) {
        return json.optString(index, null);
    }

    public JsonObject getObject(int index) {
        return json.optJSONObject(index) == null ? null : new JsonObject(json.optJSONObject(index));
    }

    static Object unwrap(Object value) {
        return value instanceof JsonObject ? ((JsonObject) value).json
                : value instanceof JsonArray ? ((JsonArray) value).json : value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
