/*
 * Stand-in for the NoHttp client (not served): a small working HTTP client over HttpURLConnection
 * and org.json. Each request runs on the queue's own thread; its callbacks come on the main thread.
 */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class Request<T> {

    private final String url;
    private final RequestMethod method;
    private final int connectTimeout;
    private final int readTimeout;

    protected Request(String url, RequestMethod method, int connectTimeout, int readTimeout) {
        this.url = url;
        this.method = method;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public String url() {
        return url;
    }

    protected abstract T parseResponse(String body) throws Exception;

    /** Sends the request; an answer other than 2xx is an IOException carrying its code. */
    Response<T> execute() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new ResponseCodeException(code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return new Response<T>(code, parseResponse(body.toString("UTF-8")));
        } finally {
            conn.disconnect();
        }
    }

    static class ResponseCodeException extends IOException {
        final int code;

        ResponseCodeException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
