package com.norlavex.platform.interfaces;

/**
 * Callback for AGPManager.initSDK: step is an Action.Step ordinal (SUCCESS once the SDK is ready).
 */
public interface AGPInitProcessListener {

    /**
     * step is an ordinal, so reordering Action.Step changes what games receive.
     */
    void onInitProcess(int step, String msg);

}
