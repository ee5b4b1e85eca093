package com.norlavex.support.interfaces;

/**
 * Told when EglsBase.init has finished, directly or through the permission notice screen.
 */
public interface OnEglsBaseListener {
    /**
     * When the notice screen is shown, this comes only after it is closed.
     */
    void onInitOK();
}
