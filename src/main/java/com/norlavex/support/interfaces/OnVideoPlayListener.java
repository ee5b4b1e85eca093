package com.norlavex.support.interfaces;

/**
 * Video status: -2 skip, -1 released, 0 preparing, 1 started, 2 paused, 3 resumed, 4 stopped,
 * 5 completed.
 */
public interface OnVideoPlayListener {
    /**
     * Compare against the listed numbers, since no named constants are declared here.
     */
    void onStatus(int status);
}
