// Stand-in for the IGAW SDK's IgawCommon session tracking (not served). Keeps the session state,
// the user id and the deferred-link listener.
package com.igaworks;

import android.app.Activity;
import android.content.Context;

import com.igaworks.interfaces.DeferredLinkListener;

public class IgawCommon {
    private static boolean inSession;
    private static int sessions;
    private static boolean protectedSession;
    private static String userId;
    private static DeferredLinkListener deferredLinkListener;

    public static synchronized void startSession(Activity activity) {
        if (!inSession) {
            inSession = true;
            sessions++;
        }
    }

    public static synchronized void endSession() {
        inSession = false;
    }

    public static synchronized void protectSessionTracking(Activity activity) {
        protectedSession = inSession;
    }

    public static synchronized void setUserId(Context context, String id) {
        userId = id;
    }

    public static synchronized void setDeferredLinkListener(Context context, DeferredLinkListener listener) {
        deferredLinkListener = listener;
    }

    public static synchronized boolean isInSession() {
        return inSession;
    }

    public static synchronized int getSessionCount() {
        return sessions;
    }

    /** Whether the session was open when protectSessionTracking was last called. */
    public static synchronized boolean isSessionProtected() {
        return protectedSession;
    }
}
