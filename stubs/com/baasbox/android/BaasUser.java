// Stand-in for the BaasBox SDK's BaasUser. Without the BaasBox server nobody is ever signed in there: current() is
// null and sign-up, login, logout, save and fetch fail (see BaasResult).
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

public class BaasUser {

    public enum Scope { PRIVATE, FRIEND, REGISTERED, PUBLIC }

    private final String name;
    private final JsonObject[] scopes = new JsonObject[Scope.values().length];

    private BaasUser(String name) {
        this.name = name;
    }

    public static BaasUser current() {
        return null;
    }

    public static BaasUser withUserName(String name) {
        return new BaasUser(name);
    }

    public static RequestToken fetch(String name, BaasHandler<BaasUser> handler) {
        return BaasResult.fail(handler);
    }

    public String getName() {
        return name;
    }

    /**
     * The password is dropped here, while the BaasBox SDK keeps it on the user for the signup and
     * login requests.
     */
    public BaasUser setPassword(String password) {
        return this;
    }

    public JsonObject getScope(Scope scope) {
        int i = scope.ordinal();
        return scopes[i] != null ? scopes[i] : (scopes[i] = new JsonObject());
    }

    public RequestToken signup(BaasHandler<BaasUser> handler) {
        return BaasResult.fail(handler);
    }

    public RequestToken login(BaasHandler<BaasUser> handler) {
        return BaasResult.fail(handler);
    }

    public RequestToken logout(BaasHandler<Void> handler) {
        return BaasResult.fail(handler);
    }

    public BaasResult<BaasUser> saveSync() {
        return BaasResult.failure();
    }

    public RequestToken save(BaasHandler<BaasUser> handler) {
        return BaasResult.fail(handler);
    }
}
