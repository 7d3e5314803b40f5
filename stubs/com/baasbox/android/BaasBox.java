// Stand-in for the BaasBox Android SDK's BaasBox (client of the app's own BaasBox backend server). That server can't
// be had here: the client is configured as before (its address is the setting R.string.baasbox_host, 127.0.0.1),
// and every request answers with a failure (see BaasResult).
package com.baasbox.android;

import android.content.Context;

public class BaasBox {

    public static class Config {
        public enum AuthType { SESSION_TOKEN, BASIC_AUTHENTICATION }
    }

    public static class Builder {
        /**
         * Setters ignore their argument here; the SDK's builder keeps each for init().
         */
        public Builder setAuthentication(Config.AuthType type) { return this; }
        public Builder setApiDomain(String domain) { return this; }
        public Builder setPort(int port) { return this; }
        public Builder setAppCode(String code) { return this; }
        public Builder setPushSenderId(String id) { return this; }
        public Builder setExceptionHandler(ExceptionHandler handler) { return this; }
        public BaasBox init() { return new BaasBox(); }
    }

    // push notifications from the server
    public static class Messaging {
        public RequestToken enable(BaasHandler<Void> handler) {
            return BaasResult.fail(handler);
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static Messaging messagingService() {
        return new Messaging();
    }
}
