/*
 * Stand-in for the NoHttp client (not served): a small working HTTP client over HttpURLConnection
 * and org.json. Each request runs on the queue's own thread; its callbacks come on the main thread.
 */
package com.yolanda.nohttp.rest;

public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);

    void onFinish(int what);
}
