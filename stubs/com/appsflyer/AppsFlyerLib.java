// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer:af-android-sdk is not served).
// Tracking starts with startTracking(app, devKey); app launches and in-app events are kept for tests
// (getEvents), each event with the customer user id set at that time. Nothing is
// tracked before startTracking, and trackAppLaunch counts only with the started dev key.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;
    private String customerUserId;
    private int launches;
    private final List<Event> events = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void startTracking(Application application, String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("dev key required");
        }
        devKey = key;
        launches++;
    }

    public synchronized void trackAppLaunch(Context context, String key) {
        if (devKey != null && devKey.equals(key)) {
            launches++;
        }
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized void trackEvent(Context context, String name, Map<String, Object> values) {
        if (devKey != null) {
            events.add(new Event(name, values == null ? new HashMap<>() : new HashMap<>(values), customerUserId));
        }
    }

    /** For tests: the tracked in-app events, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public static final class Event {
        public final String name;
        public final Map<String, Object> values;
        public final String customerUserId;

        Event(String name, Map<String, Object> values, String customerUserId) {
            this.name = name;
            this.values = Collections.unmodifiableMap(values);
            this.customerUserId = customerUserId;
        }
    }
}
