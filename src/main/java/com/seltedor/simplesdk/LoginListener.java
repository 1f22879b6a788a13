package com.seltedor.simplesdk;

import java.util.Map;

/**
 * Result of a login: on success the map holds "wxtoken" and "wxopenid".
 */
public interface LoginListener {
    void onSuccess(Map<String, String> result);

    void onFail(String reason);
}
