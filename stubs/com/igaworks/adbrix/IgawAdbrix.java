// Stand-in for the IGAW SDK's IgawAdbrix event tracking (not served). Events are kept in order for
// tests (getEvents): "fte:<name>[:<param>]" only the first time a name is seen, "retention:<name>
// [:<param>]" each time, "purchase:<orderId>:<product>:<payment method>".
package com.igaworks.adbrix;

import android.content.Context;

import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IgawAdbrix {
    private static final List<String> events = new ArrayList<>();
    private static final Set<String> experienced = new HashSet<>();

    public static void firstTimeExperience(String name) {
        firstTimeExperience(name, null);
    }

    public static synchronized void firstTimeExperience(String name, String param) {
        if (experienced.add(name)) {
            events.add("fte:" + name + (param == null ? "" : ":" + param));
        }
    }

    public static void retention(String name) {
        retention(name, null);
    }

    public static synchronized void retention(String name, String param) {
        events.add("retention:" + name + (param == null ? "" : ":" + param));
    }

    public static synchronized void purchase(Context context, String orderId, IgawCommerceProductModel product,
            IgawCommerce.IgawPaymentMethod method) {
        if (orderId == null || orderId.isEmpty() || product == null) {
            throw new IllegalArgumentException("order id and product required");
        }
        events.add("purchase:" + orderId + ":" + product + ":" + method);
    }

    /** For tests: the tracked events, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
