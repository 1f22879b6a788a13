/*
 * Looks up the device's public IP through a remote JSON service using NoHttp and caches the last
 * answer in a static field. getIP starts the request asynchronously and returns at once with
 * whatever an earlier call cached, so the first call returns null. The fresh value reaches the
 * caller only through GetIPListener.
 */
package com.seltedor.simplesdk.utils;

import android.util.Log;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKNetworkUtils {

    /**
     * Milliseconds. getIP applies these as NoHttp defaults rather than setting them on its own
     * request.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 2000;
    private static final String GET_IP_URL = "http://ip.taobao.com/service/getIpInfo.php?ip=myip";
    private static String ip;
    private final static String TAG = "SDKNetworkUtils";

    /**
     * 获取IP
     * @param listener 结果回调
     * @return 上次获取到的IP
     */
    public static String getIP(final GetIPListener listener) {
        NoHttp.setDefaultConnectTimeout(CONNECT_TIMEOUT);
        NoHttp.setDefaultReadTimeout(READ_TIMEOUT);
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(GET_IP_URL, RequestMethod.GET);
        // A new request queue is created on every call.
        NoHttp.newRequestQueue().add(0, request, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                JSONObject jo = response.get();
                Log.d(TAG, "get ip response = " + jo.toString());
                try {
                    JSONObject data = jo.getJSONObject("data");
                    // Each failure path reports an empty string rather than null: no data object,
                    // no ip field, a JSON error or a failed request.
                    if (data != null && data.has("ip")) {
                        ip = data.getString("ip");
                        if (listener != null) {
                            listener.onResult(ip);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult("");
                        }
                    }
                } catch (JSONException e) {
                    if (listener != null) {
                        listener.onResult("");
                    }
                }
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                Log.d(TAG, "get ip falied:" + url);
                if (listener != null) {
                    listener.onResult("");
                }
            }

            @Override
            public void onFinish(int what) {

            }
        });
        // The request has not finished yet, so this is the value cached by an earlier success.
        return ip;
    }

    /**
     * int转ip
     */
    private static String intToIp(int ipInt) {
        // The lowest byte becomes the first octet, so 0x0100A8C0 gives 192.168.0.1. Masking with
        // 0xFF keeps each octet between 0 and 255 even for negative ints.
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append(((ipInt >> 24) & 0xFF));
        return sb.toString();
    }


    public interface GetIPListener {
        void onResult(String res);
    }
}
