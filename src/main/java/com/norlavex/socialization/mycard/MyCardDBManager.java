/*
 * Wraps one writable SQLite connection, opened at construction, with delete, insert and replace
 * calls that each run in their own transaction, plus a whole-table select; callers create it, do
 * their work and then call closeDB.
 */
package com.norlavex.socialization.mycard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyCardDBManager {

	private SQLiteDatabase db;
    private MyCardDBHelper helper;
    
    public MyCardDBManager(Context context){
    	helper = new MyCardDBHelper(context);
    	// The connection is opened once here and used by every later call until closeDB.
    	db = helper.getWritableDatabase();
    }
    
    public void closeDB() {
		if(db != null)
			db.close();
	}
    
    public void tableDelete(String table, String whereClause, String[] whereArgs) {
		if(db != null) {
			db.beginTransaction();
			try {
				db.delete(table, whereClause, whereArgs);
				// This line is reached only when the delete does not throw, so endTransaction in
				// the finally block either commits the change or rolls it back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}
    
    public void tableInsert(String table, String nullColumnHack, ContentValues values){
    	if(db != null) {
    		db.beginTransaction();
			try {
				db.insert(table, nullColumnHack, values);
				db.setTransactionSuccessful();
			} catch(Exception e) {} finally {
				db.endTransaction();
			}
		}
    }
    
    public void tableReplace(String table, String nullColumnHack, ContentValues values) {
    	if(db != null) {
			db.beginTransaction();
			try {
				db.replace(table, nullColumnHack, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
    }
    
    public Cursor tableSelect(String table) {
    	// The table name is joined straight into the SQL text, and the caller must close the
    	// returned cursor before calling closeDB.
    	return db.rawQuery("SELECT * FROM " + table, null);
    }
}
