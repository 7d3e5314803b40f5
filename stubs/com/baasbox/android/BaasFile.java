// Stand-in for the BaasBox SDK's BaasFile: a file on the BaasBox server. There is no server: uploads, fetches,
// downloads and deletes fail (see BaasResult).
package com.baasbox.android;

import android.net.Uri;
import android.util.Pair;

import com.baasbox.android.json.JsonObject;

import java.io.File;

public class BaasFile {

    private final JsonObject attachedData;

    public BaasFile() {
        this(new JsonObject());
    }

    public BaasFile(JsonObject attachedData) {
        this.attachedData = attachedData;
    }

    public JsonObject getAttachedData() {
        return attachedData;
    }

    public static BaasResult<BaasFile> fetchSync(String id) {
        return BaasResult.failure();
    }

    public static RequestToken fetch(String id, BaasHandler<BaasFile> handler) {
        return BaasResult.fail(handler);
    }

    public String getId() {
        return null;
    }

    public Uri getStreamUri() {
        // Always null here; the SDK builds a streaming URI from the file's server id.
        return null;
    }

    public BaasResult<BaasFile> uploadSync(File file) {
        return BaasResult.failure();
    }

    public BaasResult<Void> deleteSync() {
        return BaasResult.failure();
    }

    public BaasResult<Void> grantAllSync(Grant grant, String role) {
        return BaasResult.failure();
    }

    public RequestToken download(String path, BaasHandler<Pair<BaasFile, String>> handler) {
        return BaasResult.fail(handler);
    }
}
