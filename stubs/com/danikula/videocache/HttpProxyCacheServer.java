// Stand-in for AndroidVideoCache's HttpProxyCacheServer (a caching HTTP proxy on localhost): no proxy runs, so the
// URL to play is the URL given.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder maxCacheSize(long bytes) {
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer();
        }
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        return url;
    }
}
