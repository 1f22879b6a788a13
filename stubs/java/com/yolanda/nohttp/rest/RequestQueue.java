/*
 * Stand-in for the NoHttp client (not served): a small working HTTP client over HttpURLConnection
 * and org.json. Each request runs on the queue's own thread; its callbacks come on the main thread.
 */
package com.yolanda.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs added requests one at a time on a single worker thread. onStart, then onSucceed or
 * onFailed, then onFinish are posted to the main thread. onFailed gets the ResponseCodeException's
 * code, else -1, and always a null tag.
 */
public class RequestQueue {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(what);
            }
        });
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                Response<T> response = null;
                Exception error = null;
                try {
                    response = request.execute();
                } catch (Exception e) {
                    error = e;
                }
                final Response<T> result = response;
                final Exception exception = error;
                final long millis = System.currentTimeMillis() - start;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception == null) {
                            listener.onSucceed(what, result);
                        } else {
                            int code = exception instanceof Request.ResponseCodeException
                                    ? ((Request.ResponseCodeException) exception).code : -1;
                            listener.onFailed(what, request.url(), null, exception, code, millis);
                        }
                        listener.onFinish(what);
                    }
                });
            }
        });
    }
}
