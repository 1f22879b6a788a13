/*
 * Stand-in for the NoHttp client (not served): a small working HTTP client over HttpURLConnection
 * and org.json. Each request runs on the queue's own thread; its callbacks come on the main thread.
 */
package com.yolanda.nohttp;

public enum RequestMethod {
    GET, POST
}
