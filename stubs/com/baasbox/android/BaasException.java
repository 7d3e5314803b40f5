// Stand-in for the BaasBox SDK's BaasException (see BaasResult).
package com.baasbox.android;

public class BaasException extends Exception {
    public BaasException(String message) {
        super(message);
    }
}
