package com.norlavex.platform.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlavex.platform.model.AccountInfo;

import java.util.Arrays;
import java.util.List;

/**
 * The accounts signed in on this device (table player, one row per EGLS account) and the one
 * signed in last (table last). Opened per use and closed by the caller. A column named by the
 * caller must be one of the player columns; for any other name the call does nothing.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "egls_agp.db";

    /**
     * These are the only names allowed into SQL text as a column; keep the list in step with the
     * player table in onCreate.
     */
    private static final List<String> COLUMNS = Arrays.asList("egls_account", "account_type", "login_type", "user_account",
            "user_password", "egls_uid", "channel_uid", "egls_token", "channel_token", "extra_1", "extra_2", "extra_3", "extra_4");

    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE player (egls_account TEXT PRIMARY KEY, account_type TEXT, login_type TEXT, user_account TEXT,"
                + " user_password TEXT, egls_uid TEXT, channel_uid TEXT, egls_token TEXT, channel_token TEXT,"
                + " extra_1 TEXT, extra_2 TEXT, extra_3 TEXT, extra_4 TEXT)");
        db.execSQL("CREATE TABLE last (egls_account TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private static boolean isColumn(String column) {
        // The match is exact and case-sensitive, so "EGLS_ACCOUNT" is refused although SQLite
        // would accept it.
        return column != null && COLUMNS.contains(column);
    }

    /**
     * The account signed in last (at most one row).
     */
    public Cursor queryPlayerJoinLast() {
        // Gives no row when the account in last has no player row, for example after deletePlayer.
        return getReadableDatabase().rawQuery("SELECT p.* FROM player p JOIN last l ON p.egls_account = l.egls_account LIMIT 1", null);
    }

    /**
     * The EGLS accounts (type "1"), the latest saved first.
     */
    public Cursor queryPlayersByType() {
        // replace() re-inserts a row with a new rowid, which is how a re-saved account comes
        // first.
        return getReadableDatabase().query("player", null, "account_type = ?", new String[]{"1"}, null, null, "rowid DESC");
    }

    public Cursor queryPlayer(String column, String value) {
        if (!isColumn(column)) {return null;}
        // Only the checked column name is concatenated and the value is bound. Returns null for an
        // unknown column, so callers must check before use.
        return getReadableDatabase().query("player", null, column + " = ?", new String[]{value}, null, null, null);
    }

    public boolean hasLastData() {
        // This cursor is closed here; the query methods above leave closing to the caller.
        Cursor cursor = queryPlayerJoinLast();
        boolean hasData = cursor.moveToFirst();
        cursor.close();
        return hasData;
    }

    public void clearLast() {
        getWritableDatabase().delete("last", null, null);
    }

    /**
     * replace() overwrites only a row for the same account; another account adds a second row
     * unless clearLast ran first.
     */
    public void replaceLast(String eglsAccount) {
        ContentValues values = new ContentValues();
        values.put("egls_account", eglsAccount);
        getWritableDatabase().replace("last", null, values);
    }

    public void deletePlayer(String column, String value) {
        if (!isColumn(column)) {return;}
        // Removes every matching row; for a column other than egls_account that can be several.
        getWritableDatabase().delete("player", column + " = ?", new String[]{value});
    }

    /**
     * Saves the account under its EGLS account, replacing the row it had.
     */
    public void replacePlayer(AccountInfo account) {
        ContentValues values = new ContentValues();
        values.put("egls_account", account.getEglsAccount());
        values.put("account_type", account.getAccountType());
        values.put("login_type", account.getLoginType());
        values.put("user_account", account.getAccountName());
        values.put("user_password", account.getUserPassword());
        values.put("egls_uid", account.getEglsUid());
        values.put("channel_uid", account.getChannelUid());
        values.put("egls_token", account.getEglsToken());
        values.put("channel_token", account.getChannelToken());
        values.put("extra_1", account.getMobile());
        values.put("extra_2", account.getMail());
        values.put("extra_3", account.getDisplayName());
        values.put("extra_4", account.getChannelExtra());
        // Keyed on egls_account, so the whole row is rewritten. Server and role fields are not
        // saved.
        getWritableDatabase().replace("player", null, values);
    }

    /**
     * Updates the given columns of the rows whose column equals the single where argument.
     */
    public int updatePlayer(ContentValues values, String column, String[] whereArgs) {
        if (!isColumn(column)) {return 0;}
        // whereArgs needs exactly one value for the single placeholder. Returns the number of rows
        // changed, or 0 for an unknown column.
        return getWritableDatabase().update("player", values, column + " = ?", whereArgs);
    }
}
