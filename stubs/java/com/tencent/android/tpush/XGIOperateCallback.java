/*
 * Stand-in for the XG push SDK (not served; the push service is not rebuilt here): registration
 * answers with this install's device token, made once and kept in the app's preferences.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
