// Stand-in for the BaasBox SDK's BaasHandler (see BaasResult).
package com.baasbox.android;

public interface BaasHandler<T> {
    void handle(BaasResult<T> result);
}
