/*
 * Stand-in for the QQ connect SDK (not served; QQ and its sign-in are not rebuilt here): a share
 * opens the QQ app for a result, and QQ's answer, handed back through onActivityResultData,
 * reaches the listener.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
