/*
 * Mimics the system's MediaStore video provider with an in-memory SQLite table, so tests can
 * insert rows through a resolver and the app's queries read them back. Queries and inserts go to
 * the single table whatever the URI. Updates and deletes change nothing and report zero rows.
 */
package com.evdavan.lh;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's MediaStore video table, answering queries as the system's provider does. */
public class DeviceVideos extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null to create opens a database held only in memory, so every onCreate starts
        // from an empty table and nothing outlives the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table video (_id integer primary key autoincrement, _data text, title text,"
                + " duration integer, _size integer, date_modified integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from db.insert is appended to the given URI, so row 3 yields that URI ending
        // in /3. A failed insert returns -1, which is appended the same way.
        return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "video/*";
    }
}
