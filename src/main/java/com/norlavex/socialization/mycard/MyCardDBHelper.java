package com.norlavex.socialization.mycard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Store payments that the pay centre has not yet confirmed: table Mycard (one row per authCode)
 * and table OneStore (one row per txid), which OneStoreDBManager reaches through the same
 * MyCardDBManager code.
 */
public class MyCardDBHelper extends SQLiteOpenHelper {

    public MyCardDBHelper(Context context) {
        // onCreate runs only for a new database file. A schema change here needs a higher version
        // and onUpgrade work for existing installs.
        super(context, "egls_store_pay.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary keys keep authCode and txid unique, and every value, amounts included, is
        // stored as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS Mycard (authCode TEXT PRIMARY KEY, amount TEXT, myCardTradeNo TEXT,"
                + " facTradeSeq TEXT, currency TEXT, myCardType TEXT, promoCode TEXT, payResult TEXT, paymentType TEXT,"
                + " returnCode TEXT, returnMsg TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS OneStore (txid TEXT PRIMARY KEY, receipt TEXT, time TEXT, orderId TEXT,"
                + " appId TEXT, sandbox TEXT, purchaseData TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
