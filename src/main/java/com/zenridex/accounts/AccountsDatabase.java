/*
 * Persists accounts in a SQLite table named accounts through short-lived DatabaseHelper instances:
 * each static method opens the database, does one operation and, for writes, closes it again.
 * addOrUpdateAccount relies on the UNIQUE(username, protocol) constraint, so replace overwrites
 * any row for the same pair, and deleteAccount removes rows by that same pair. getAllAccounts
 * first rewrites yahoo usernames that end in @yahoo.com, then returns an open cursor.
 * DatabaseHelper creates the schema at version 3 and upgrades older files by adding the missing
 * columns.
 */
package com.zenridex.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

class AccountsDatabase {

    static void addOrUpdateAccount(Context context, Account account) {
        // Accounts with meebochild set are never written; for them the method does nothing.
        if (!account.meebochild) {
            ContentValues values = new ContentValues();

            values.put(ColumnNames.USERNAME, account.username);
            values.put(ColumnNames.PROTOCOL, account.protocol);
            values.put(ColumnNames.NETWORK, account.network.name);
            // The password is stored only when rememberPassword is 1; any other value writes null,
            // and since replace rewrites the whole row, a previously saved password is dropped.
            values.put(ColumnNames.REMEMBER_PASSWORD,
                       Integer.valueOf(account.rememberPassword));
            values.put(ColumnNames.PASSWORD,
                       account.rememberPassword == 1
                       ? account.password : null);
            // Any state other than STATE_DISCONNECTED counts as online.
            values.put(ColumnNames.ONLINE,
                       Boolean.valueOf(account.state != Account.STATE_DISCONNECTED));
            values.put(ColumnNames.TIME_LAST_SYNCED,
                       Long.valueOf(account.timeLastSynced));

            // Add an account to the database.
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // replace deletes a row that conflicts on (username, protocol) and inserts a new one;
            // no _ID is supplied, so SQLite assigns the new row its own id.
            db.replace(TABLE_NAME, null, values);
            db.close();
        }
    }

    static void deleteAccount(Context context, Account account) {
        // Delete an account from the database.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Username and protocol are bound as arguments rather than spliced into the SQL.
        db.delete(TABLE_NAME, "username=? AND protocol=?",
                new String[] { account.username, account.protocol });
        db.close();
    }

    static Cursor getAllAccounts(Context context, String[] projection) {
        // Query all accounts and return them as a cursor.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The username rewrite runs on every call, before the query, so returned rows already
        // carry the shortened names.
        migrateBadYahooDotComAccounts(db);
        Cursor c = db.query(TABLE_NAME, projection,
                            null, null, /* selection */
                            null, null, /* groupby, having */
                            null /* orderby */);
        // The cursor is returned open and the database is left open to back it; the caller closes
        // the cursor.
        return c;
    }

    private static void migrateBadYahooDotComAccounts(SQLiteDatabase db) {
        // Fetches _ID and username of yahoo rows whose username ends in @yahoo.com.
        Cursor yahooAccounts = db.query(TABLE_NAME, 
                new String[]{ BaseColumns._ID, ColumnNames.USERNAME },
                ColumnNames.PROTOCOL + "='yahoo' AND " + ColumnNames.USERNAME
                    + " LIKE '%@yahoo.com'",
                null, null, null, null);
        if (yahooAccounts.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                String oldUsername = yahooAccounts.getString(1); 
                String newUsername = oldUsername.substring(0,
                        oldUsername.lastIndexOf('@'));
                values.put(ColumnNames.USERNAME, newUsername);
                // Each row is updated by its own _ID, read from column 0 of the query.
                db.update(TABLE_NAME, values,
                        BaseColumns._ID + "=?",
                        new String[]{yahooAccounts.getString(0)});
            } while (yahooAccounts.moveToNext());
        }
        // Closed after the loop, including when no rows matched.
        yahooAccounts.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Opening a file whose stored version is below DATABASE_VERSION makes SQLiteOpenHelper
            // call onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The fresh schema already has every column, so a new install never needs onUpgrade.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                    + ColumnNames.USERNAME + " TEXT,"
                    + ColumnNames.PROTOCOL + " TEXT,"
                    + ColumnNames.NETWORK + " TEXT,"
                    + ColumnNames.REMEMBER_PASSWORD + " INT,"
                    + ColumnNames.ONLINE + " INT,"
                    + ColumnNames.TIME_LAST_SYNCED + " INT,"
                    + ColumnNames.PASSWORD + " TEXT,"
                    // Prevent duplicate accounts for the same username
                    // and protocol.
                    + "UNIQUE (" + ColumnNames.USERNAME + ","
                    + ColumnNames.PROTOCOL + ")"
                    + ");");
        }

        /**
         * Example: from version 1 both online and time_last_synced are added; from version 2 only
         * online is added.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion,
                              int newVersion) {
            // Apply every upgrade step newer than the old version.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + TABLE_NAME
                         + " ADD COLUMN " + ColumnNames.ONLINE + " INT");
                // Nested because any file older than 2 is also older than 3.
                if (oldVersion < 2) {
                    db.execSQL("ALTER TABLE " + TABLE_NAME
                             + " ADD COLUMN " + ColumnNames.TIME_LAST_SYNCED
                             + " INT");
                }
            }
        }

        private static final String DATABASE_NAME = "accounts.db";
        /**
         * Must be raised together with each new upgrade step in onUpgrade.
         */
        private static final int DATABASE_VERSION = 3;
    }

    /**
     * Extends BaseColumns, so _ID is reachable through this holder too.
     */
    private static final class ColumnNames implements BaseColumns {

        private static final String USERNAME = "username";
        private static final String PROTOCOL = "protocol"; 
        private static final String NETWORK = "network";
        private static final String REMEMBER_PASSWORD = "remember_password";
        // Whether the account was online when it was saved.
        private static final String ONLINE = "online";
        private static final String TIME_LAST_SYNCED = "time_last_synced";
        private static final String PASSWORD = "password";    
    }

    private static final String TABLE_NAME = "accounts";
}
