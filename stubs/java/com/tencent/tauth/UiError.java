/*
 * Stand-in for the QQ connect SDK (not served; QQ and its sign-in are not rebuilt here): a share
 * opens the QQ app for a result, and QQ's answer, handed back through onActivityResultData,
 * reaches the listener.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
