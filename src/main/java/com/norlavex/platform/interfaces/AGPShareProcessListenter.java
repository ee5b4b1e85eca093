package com.norlavex.platform.interfaces;

/**
 * Callback for a share: channelId as passed to eglsShare, step an Action.Step ordinal
 * (SUCCESS, CANCEL or ERROR).
 */
public interface AGPShareProcessListenter {

    /**
     * channelId is passed back so one listener can serve several channels.
     */
    void onShareProcess(int channelId, int step, String msg);

}
