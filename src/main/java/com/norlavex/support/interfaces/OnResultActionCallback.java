package com.norlavex.support.interfaces;

/**
 * Hands a result (for example a friend list, possibly null) back to the game.
 */
public interface OnResultActionCallback {
    /**
     * result may be null, so check it before casting it to what was asked for.
     */
    void onResult(Object result);
}
