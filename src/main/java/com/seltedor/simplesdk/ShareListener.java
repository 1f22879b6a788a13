package com.seltedor.simplesdk;

/**
 * Result of one share.
 */
public interface ShareListener {
    void onSuccess(String result);

    void onFail(String reason);
}
