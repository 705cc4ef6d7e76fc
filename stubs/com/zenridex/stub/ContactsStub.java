/*
 * Unlike the platform contacts provider, which serves rows by URI path and reports MIME types,
 * this stub applies query, update and delete to one table whatever the URI, and getType always
 * gives null.
 */
package com.zenridex.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A stand-in for the host's contacts provider (authority "contacts"), another program that
 * Robolectric lacks: the contact_methods rows (person, kind, data, type, aux_data) that
 * Buddy queries and adds, kept in an in-memory SQLite table. Tests register it.
 */
public class ContactsStub extends ContentProvider {
    private SQLiteDatabase mDb;
    /** Every cursor it has handed out, for a test to see that each was closed. */
    public final java.util.List<Cursor> cursors = new java.util.concurrent.CopyOnWriteArrayList<Cursor>();

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, person INTEGER, kind INTEGER,"
                + " data TEXT, type INTEGER, aux_data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDb.query("contact_methods", projection, selection, selectionArgs, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    /** content://contacts/people/ID/contact_methods adds a method to that person. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (uri.getPathSegments().get(0).equals("people")) {
            values.put("person", Long.parseLong(uri.getPathSegments().get(1)));
        }
        return ContentUris.withAppendedId(uri, mDb.insert("contact_methods", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("contact_methods", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("contact_methods", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
