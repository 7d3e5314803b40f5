// Stand-in for the BaasBox SDK's ExceptionHandler (see BaasBox).
package com.baasbox.android;

public interface ExceptionHandler {
    boolean onError(Throwable t);
}
