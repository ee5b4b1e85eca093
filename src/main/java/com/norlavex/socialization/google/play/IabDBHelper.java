package com.norlavex.socialization.google.play;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Google Play purchases that the pay centre has not yet confirmed (table GooglePlay, one row per
 * orderId, so replace() overwrites it).
 */
public class IabDBHelper extends SQLiteOpenHelper {

    public IabDBHelper(Context context) {
        // This is its own database file, apart from the platform's egls_agp.db.
        super(context, "egls_google_play.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT, so purchaseTime compares as a string, not as a number.
        db.execSQL("CREATE TABLE IF NOT EXISTS GooglePlay (orderId TEXT PRIMARY KEY, appId TEXT, signature TEXT,"
                + " data TEXT, purchaseTime TEXT, extra_1 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
