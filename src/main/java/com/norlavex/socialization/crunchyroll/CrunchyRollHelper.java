/*
 * Holds one shared instance that launches the sign-in activity and keeps the caller's callback,
 * which the activity reads to report its result. checkState must be called before requestLogin:
 * until then requestLogin returns without starting anything or calling the callback. Each
 * requestLogin replaces the stored callback, so only the most recent caller receives results.
 */
package com.norlavex.socialization.crunchyroll;

import android.app.Activity;
import android.content.Intent;

import com.norlavex.socialization.components.AGSTester;

public class CrunchyRollHelper {

    private static String URL_START = "/passport/crunchyroll";

    private static final int RESULT_INIT_CR_SUCCESS = 0;

    private static CrunchyRollHelper instance;

    private CRSignInCallback mCRSignInCallback;

    private boolean checkState = false;

    public static synchronized CrunchyRollHelper getInstance() {
        if (instance == null) {
            instance = new CrunchyRollHelper();
        }
        return instance;
    }

    private CrunchyRollHelper() {
    }

    // check state
    public void checkState(Activity context) {
        int resultCode = RESULT_INIT_CR_SUCCESS;
        AGSTester.printDebug("CrunchyRollHelper -> checkState():resultCode = " + resultCode);
        // Nothing resets this flag, so every later requestLogin proceeds.
        checkState = true;
    }

    public CRSignInCallback getCRSignInCallback() {
        return mCRSignInCallback;
    }

    public boolean isReady() {
        return checkState;
    }

    public void requestLogin(Activity context, boolean testEnv, String passportPolicy,
                             CRSignInCallback callback) {
        if (isReady()) {
            mCRSignInCallback = callback;

            Intent intent = new Intent(context, CRSignInActivity.class);
            String url = "https://" + passportPolicy + URL_START;

            AGSTester.printDebug("CrunchyRollHelper -> requestLogin():url = " + url);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    public interface CRSignInCallback {

        void onSuccess(String oauthToken,
                       String userId,
                       String sign);

        void onError();

        void onCancel();
    }
}
