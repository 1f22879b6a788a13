/*
 * Stand-in for the NoHttp client (not served): a small working HTTP client over HttpURLConnection
 * and org.json. Each request runs on the queue's own thread; its callbacks come on the main thread.
 */
package com.yolanda.nohttp;

import android.app.Application;

import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.RequestQueue;

import org.json.JSONObject;

public class NoHttp {

    private static int connectTimeout = 10000;
    private static int readTimeout = 10000;

    /** This client keeps no cache or cookies, so it needs nothing from the application. */
    public static void initialize(Application application) {
    }

    public static void setDefaultConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public static void setDefaultReadTimeout(int millis) {
        readTimeout = millis;
    }

    public static Request<JSONObject> createJsonObjectRequest(String url) {
        return createJsonObjectRequest(url, RequestMethod.GET);
    }

    public static Request<JSONObject> createJsonObjectRequest(String url, RequestMethod method) {
        return new Request<JSONObject>(url, method, connectTimeout, readTimeout) {
            @Override
            protected JSONObject parseResponse(String body) throws Exception {
                return new JSONObject(body);
            }
        };
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue();
    }
}
