/*
 * Stand-in for the QQ SDK's listener (the SDK is served by no registry here): only the members
 * this app calls.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
