// Stand-in for the IGAW SDK's IgawLiveOps push and popups (not served). The popups IGAW's server
// holds are the known ones; showPopUp shows a known one.
package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IgawLiveOps {
    private static boolean initialized;
    private static int resumes;
    private static final List<Intent> pushIntents = new ArrayList<>();
    private static int notificationIcon;
    private static LiveOpsPopupEventListener popupEventListener;
    private static final Set<String> popups = new HashSet<>();
    private static final List<String> shown = new ArrayList<>();

    public static synchronized void initialize(Context context) {
        initialized = true;
    }

    public static synchronized void resume(Activity activity) {
        resumes += initialized ? 1 : 0;
    }

    public static synchronized void onNewIntent(Activity activity, Intent intent) {
        pushIntents.add(intent);
    }

    /** Resolves the small icon by its drawable name (0 when the app has no such drawable). */
    public static synchronized void setNotificationIconStyle(Context context, String smallIcon, String largeIcon, int color) {
        notificationIcon = context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName());
    }

    public static void requestPopupResource(Context context, final LiveOpsPopupResourceEventListener listener) {
        final boolean any;
        synchronized (IgawLiveOps.class) {
            any = initialized && !popups.isEmpty();
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveResource(any));
    }

    public static synchronized void setLiveOpsPopupEventListener(LiveOpsPopupEventListener listener) {
        popupEventListener = listener;
    }

    public static synchronized void showPopUp(Activity activity, String popupId, LiveOpsDeepLinkEventListener listener) {
        if (initialized && popups.contains(popupId)) {
            shown.add(popupId);
        }
    }

    public static synchronized void destroyPopup() {
        if (!shown.isEmpty()) {
            shown.remove(shown.size() - 1);
        }
    }

    public static synchronized void destroyAllPopups() {
        shown.clear();
    }
}
