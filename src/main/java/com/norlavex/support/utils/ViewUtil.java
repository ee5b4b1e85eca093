package com.norlavex.support.utils;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * View helpers for overlays that the SDK adds to the game's window.
 */
public class ViewUtil {

    /**
     * The activity's content frame (android.R.id.content), or null when there is none.
     */
    public static FrameLayout getRoot(Activity activity) {
        // A null activity or window gives null instead of throwing.
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // A content view of another type gives null instead of a ClassCastException.
        return root instanceof FrameLayout ? (FrameLayout) root : null;
    }
}
