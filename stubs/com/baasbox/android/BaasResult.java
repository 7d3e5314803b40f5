// Stand-in for the BaasBox SDK's BaasResult. With no BaasBox server every request fails with a BaasException:
// value() is null, get() throws; asynchronous handlers get their failure on the main looper.
package com.baasbox.android;

import android.os.Handler;
import android.os.Looper;

public class BaasResult<T> {

    private final BaasException error = new BaasException("No BaasBox server to answer");

    static <T> BaasResult<T> failure() {
        return new BaasResult<>();
    }

    static <T> RequestToken fail(final BaasHandler<T> handler) {
        new Handler(Looper.getMainLooper()).post(() -> handler.handle(BaasResult.<T>failure()));
        return new RequestToken();
    }

    public boolean isSuccess() {
        return false;
    }

    public T value() {
        return null;
    }

    public T get() throws BaasException {
        throw error;
    }

    public BaasException error() {
        return error;
    }
}
