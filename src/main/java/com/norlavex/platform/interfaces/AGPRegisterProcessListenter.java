package com.norlavex.platform.interfaces;

/**
 * Callback for a registration made on the sign-in screen: result is an Action.Response ordinal.
 */
public interface AGPRegisterProcessListenter {

    /**
     * result is an ordinal, so reordering Action.Response changes its meaning.
     */
    void onRegisterProcess(int result, String msg);

}
