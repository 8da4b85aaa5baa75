/*
 * Stand-in for the QQ SDK's error (the SDK is served by no registry here): only the members this
 * app calls.
 */
package com.tencent.tauth;

public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
