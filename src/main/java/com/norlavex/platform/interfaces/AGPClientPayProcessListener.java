package com.norlavex.platform.interfaces;

/**
 * Callbacks for a payment: finished with the EGLS order id, cancelled, or failed.
 */
public interface AGPClientPayProcessListener {

    /**
     * Cancel and error carry no message; only a finished payment reports an order id.
     */
    void onClientPayFinish(String eglsOrderId);
    void onClientPayCancel();
    void onClientPayError();

}
