// Stand-in for the BaasBox SDK's RequestToken: the handle of an asynchronous request (see BaasResult).
package com.baasbox.android;

public class RequestToken {
    // the request has already failed: there is nothing left to stop
    public void cancel() {
    }

    public void abort() {
    }

    public <T> boolean resume(BaasHandler<T> handler) {
        BaasResult.fail(handler);
        return true;
    }
}
