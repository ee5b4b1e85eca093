package com.norlavex.support.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Prop files (java.util.Properties format) and the SDK's one app-wide SharedPreferences file.
 */
public class FileUtil {

    /**
     * Every get and set uses this one file name; renaming it leaves earlier saved values unread.
     */
    private static final String SP_NAME = "egls_support";

    /**
     * Adds the file's entries to the map. A null file (EglsBase.gamePropFile before
     * loadPropFiles()) or map, or a file that cannot be read, leaves the map as it is.
     */
    public static void loadPropFile(File file, HashMap<String, String> data) {
        if (file == null || data == null || !file.isFile()) {
            return;
        }
        Properties props = new Properties();
        // The stream is closed even when load() throws.
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            // The map is filled only after a complete load, so a read error part way through adds
            // nothing.
            return;
        }
        // A key already in the map is overwritten; keys not in the file stay.
        for (String key : props.stringPropertyNames()) {
            data.put(key, props.getProperty(key));
        }
    }

    /**
     * Writes the whole map to the file, replacing its content. Null keys and values are skipped.
     */
    public static void savePropFile(File file, HashMap<String, String> data) {
        if (file == null || data == null) {
            return;
        }
        Properties props = new Properties();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Properties rejects null keys and values with a NullPointerException, hence the
            // check.
            if (entry.getKey() != null && entry.getValue() != null) {
                props.setProperty(entry.getKey(), entry.getValue());
            }
        }
        // Opening the stream empties the file; an IOException from store() is only printed.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getSPString(Context context, String key, String defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setSPString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk later, so getSPString
        // sees the new value right away.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
