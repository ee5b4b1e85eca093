package com.norlavex.platform.interfaces;

/**
 * Callbacks for binding a guest account: result is an Action.Response ordinal; on success the new
 * account type and display name, otherwise null for both.
 */
public interface AGPGuestBindProcessListener {

    /**
     * Check result before reading accountType or displayName; both are null on failure.
     */
    void onGuestBindProcess(int result, String accountType, String displayName);
    void onGuestBindCancel();

}
