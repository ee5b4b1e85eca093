package com.norlavex.socialization.interfaces;

import android.content.ContentValues;

/**
 * Result of a store payment: step is an Action.Step ordinal, values is null or holds the
 * "eglsOrderId" of the order.
 */
public interface OnAGSDataSubmitCallback {
    /**
     * values may be null, so check it before reading eglsOrderId.
     */
    void onDataSubmit(int step, ContentValues values);
}
