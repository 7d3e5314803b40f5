// Stand-in for the BaasBox SDK's BaasDocument: a JSON document of a server collection. It holds its fields;
// saving and fetching fail, as there is no BaasBox server (see BaasResult).
package com.baasbox.android;

import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;

import java.util.List;

public class BaasDocument {

    private final JsonObject fields = new JsonObject();

    public static BaasDocument create(String collection) {
        // The collection name is dropped, while the SDK's document keeps it for saving.
        return new BaasDocument();
    }

    public static BaasResult<BaasDocument> fetchSync(String collection, String id) {
        return BaasResult.failure();
    }

    public static RequestToken fetch(String collection, String id, BaasHandler<BaasDocument> handler) {
        return BaasResult.fail(handler);
    }

    public static RequestToken fetchAll(String collection, BaasQuery.Criteria filter, BaasHandler<List<BaasDocument>> handler) {
        return BaasResult.fail(handler);
    }

    public String getId() {
        // Always null here; the SDK gives the server id of a saved or fetched document.
        return null;
    }

    public BaasDocument put(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    public String getString(String name) {
        return fields.getString(name);
    }

    public long getLong(String name) {
        return fields.getLong(name);
    }

    public boolean getBoolean(String name) {
        return fields.getBoolean(name);
    }

    public JsonArray getArray(String name) {
        return fields.getArray(name);
    }

    public BaasResult<BaasDocument> saveSync() {
        return BaasResult.failure();
    }

    public RequestToken save(BaasHandler<BaasDocument> handler) {
        return BaasResult.fail(handler);
    }

    public BaasResult<Void> grantAllSync(Grant grant, String role) {
        return BaasResult.failure();
    }
}
