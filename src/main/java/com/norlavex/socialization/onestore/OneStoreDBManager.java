package com.norlavex.socialization.onestore;

import android.content.Context;

import com.norlavex.socialization.mycard.MyCardDBManager;

/**
 * The OneStore table's manager: MyCardDBManager already does select, replace and delete by
 * table name, and its database (MyCardDBHelper) holds the OneStore table.
 */
public class OneStoreDBManager extends MyCardDBManager {

    public OneStoreDBManager(Context context) {
        // Adds nothing; callers pass the OneStore table name to the inherited methods.
        super(context);
    }
}
