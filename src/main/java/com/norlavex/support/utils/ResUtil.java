package com.norlavex.support.utils;

import android.content.Context;

/**
 * Resource ids looked up by name, in the base package (the app's own package unless a flavor sets
 * another). A missing resource gives 0.
 */
public class ResUtil {

    /**
     * One static value for every context; it applies to all lookups after it is set.
     */
    private static String basePackage;

    public static void setFlavorsBasePackage(String packageName) {
        basePackage = packageName;
    }

    private static int getId(Context context, String name, String type) {
        // A null or blank base package falls back to the context's own package.
        String pkg = FormatUtil.isEmpty(basePackage) ? context.getPackageName() : basePackage;
        // getIdentifier returns 0 for an unknown name; passing 0 to a Resources getter throws, so
        // callers check first.
        return context.getResources().getIdentifier(name, type, pkg);
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getDimenId(Context context, String name) {
        return getId(context, name, "dimen");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getId(context, name, "color");
    }
}
