package com.seltedor.simplesdk.pay;

/**
 * Result of one payment, with the order id it belongs to.
 */
public interface PayListener {
    void onSuccess(String orderId);

    void onFail(String orderId, String reason);
}
