/*
 * Declares the callbacks a login flow reports to: a cancel, a login attempt with its type and
 * credentials, the agreement choice, and a token failure.
 */
package com.norlavex.platform.interfaces;

public interface AGPLoginProcessListener {

    void onLoginCancel();
    void onLoginProcess(int type, String account, String ext, String password, String token);
    void onAgreement(boolean agree);
    void onTokenFailure();

}
