// Stand-in for the BaasBox SDK's JsonObject: a JSON object (kept in Android's org.json).
package com.baasbox.android.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

    final JSONObject json;

    public JsonObject() {
        this(new JSONObject());
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonObject put(String name, Object value) {
        try {
            json.put(name, JsonArray.unwrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public boolean contains(String name) {
        return json.has(name);
    }

    public String getString(String name) {
        return json.has(name) ? json.optString(name) : null;
    }

    public String getString(String name, String otherwise) {
        return json.has(name) ? json.optString(name) : otherwise;
    }

    public long getLong(String name) {
        return json.optLong(name);
    }

    public boolean getBoolean(String name) {
        return json.optBoolean(name);
    }

    public JsonArray getArray(String name) {
        return json.optJSONArray(name) == null ? null : new JsonArray(json.optJSONArray(name));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
