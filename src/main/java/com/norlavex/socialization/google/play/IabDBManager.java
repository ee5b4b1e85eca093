/*
 * Wraps a SQLite database from IabDBHelper for the purchase rows that GooglePlayHelper keeps until
 * the server accepts them. The constructor opens it writable, so each instance must end with
 * closeDB.
 */
package com.norlavex.socialization.google.play;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class IabDBManager {
	
	private IabDBHelper helper;
	private SQLiteDatabase db;

    public IabDBManager(Context context) {
    	helper = new IabDBHelper(context);
    	db = helper.getWritableDatabase();
    }

    public void closeDB() {
    	if (db != null) {
    		db.close();
    	}
    }
    
    public Cursor developerPayloadSelect(String table, String developerPayload) {
		return db.query(table, null, "extra_1=?", new String[] { developerPayload }, null, null, null);
    }
    
    /**
     * Each write runs in its own transaction; an exception is caught without being rethrown, and
     * because setTransactionSuccessful is not reached, endTransaction rolls the change back.
     */
    public void tableDelete(String table, String whereClause, String[] whereArgs) {
    	if (db != null) {
    		db.beginTransaction();
    		try {
    			db.delete(table, whereClause, whereArgs);
				db.setTransactionSuccessful();
				
			} catch (Exception e) {
				
			} finally {
				db.endTransaction();
			}
    	}
    }

    public void tableInsert(String table, String nullColumnHack, ContentValues values) {
    	if (db != null) {
    		db.beginTransaction();
    		try {
				db.insert(table, nullColumnHack, values);
				db.setTransactionSuccessful();
				
			} catch (Exception e) {
				
			} finally {
				db.endTransaction();
			}
    	}
    }
    
    /**
     * replace inserts the row, or first removes a row that would conflict with it on a unique
     * constraint.
     */
    public void tableReplace(String table, String nullColumnHack, ContentValues values) {
    	if (db != null) {
    		db.beginTransaction();
    		try {
				db.replace(table, nullColumnHack, values);
				db.setTransactionSuccessful();
				
			} catch (Exception e) {
				
			} finally {
				db.endTransaction();
			}
    	}
    }

    /**
     * Returns every row with all columns; the caller must close the cursor before calling closeDB.
     */
    public Cursor tableSelectAll(String table) {
        return db.rawQuery("SELECT * FROM " + table, null);
    }
}
