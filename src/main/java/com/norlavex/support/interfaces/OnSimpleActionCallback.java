package com.norlavex.support.interfaces;

/**
 * Tells the game that an action has finished.
 */
public interface OnSimpleActionCallback {
    /**
     * No result or error is passed, only that the action ended.
     */
    void onFinish();
}
