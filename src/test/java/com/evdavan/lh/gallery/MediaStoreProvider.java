/*
 * Keeps an images table in an in-memory SQLite database and serves it through the ContentProvider
 * calls, so code under test can read, add, change and delete picture rows and open their files.
 * addPhoto writes a real PNG to external storage and then goes through insert, which fills the
 * bucket columns from the file's folder and a default taken time. query builds raw SQL from the
 * projection, selection and sort order, and narrows it to one row when the URI ends in a numeric
 * id. openFile finds a row's _data path through query, while update and delete act on the URI's id
 * alone. onCreate must run first, since every call but getType relies on the database it creates.
 */
package com.evdavan.lh.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.StandInServer;

/**
 * Stand-in for the device's MediaStore (authority "media"): its images table in an in-memory
 * SQLite table. Like MediaStore it wraps the caller's selection in parentheses (so a "group by"
 * slipped into it works), files inserted rows under Pictures and opens their files for writing.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Created in onCreate with a null path, so it lives only in memory and starts empty for each
     * provider instance.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // is_pending defaults to 0, so an inserted row counts as finished unless a caller sets it;
        // the autoincrement _id is the id that insert appends to the URI it returns.
        db.execSQL("create table images (_id integer primary key autoincrement, _data text, _display_name text,"
                + " mime_type text, bucket_id integer, bucket_display_name text, datetaken integer,"
                + " date_added integer, date_modified integer, is_pending integer default 0)");
        return true;
    }

    /** A one-colour PNG of w x h in the album folder of external storage, taken at the given time. */
    public String addPhoto(String album, String name, long taken, int w, int h, int rgb) throws IOException {
        // The album is a folder directly under the external storage root, e.g. album "Pictures"
        // and name "a.png" give <external>/Pictures/a.png.
        File file = new File(new File(Environment.getExternalStorageDirectory(), album), name);
        // The folder may not exist yet, and FileOutputStream cannot create missing parent folders.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(StandInServer.png(w, h, rgb));
        out.close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("mime_type", "image/png");
        values.put("datetaken", taken);
        // Going through insert rather than db.insert fills bucket_id and bucket_display_name from
        // the folder, as for any other inserted row.
        insert(Uri.parse("content://media/external/images/media"), values);
        return file.getPath();
    }

    /** How many images the table holds. */
    public int count() {
        Cursor c = db.rawQuery("select count(*) from images", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The parentheses keep an "or" in the caller's selection from binding to the id test added
        // below.
        String where = selection == null ? "" : "(" + selection + ")";
        // For a URI ending in digits, e.g. .../images/media/7 with selection "mime_type = ?", the
        // where clause becomes "(mime_type = ?) and _id = 7".
        if (isItem(uri)) {
            where = (where.isEmpty() ? "" : where + " and ") + "_id = " + ContentUris.parseId(uri);
        }
        // A null projection selects every column; the sort order goes after "order by" unchanged,
        // and selectionArgs bind to the ? marks in the selection.
        String sql = "select " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " from images"
                + (where.isEmpty() ? "" : " where " + where) + (sortOrder == null ? "" : " order by " + sortOrder);
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the caller's ContentValues do not gain the columns added below.
        ContentValues row = new ContentValues(values);
        // A row without a path is filed as <external>/Pictures/<display name>.jpg; a null display
        // name gives the file name null.jpg.
        if (!row.containsKey("_data")) {
            String name = row.getAsString("_display_name");
            row.put("_data", new File(Environment.getExternalStorageDirectory(), "Pictures/" + name + ".jpg").getPath());
        }
        File dir = new File(row.getAsString("_data")).getParentFile();
        // bucket_id is the hash of the lower-cased folder path, so paths differing only in case
        // share one bucket; bucket_display_name is the folder's last segment, e.g. Pictures.
        row.put("bucket_id", dir.getPath().toLowerCase().hashCode());
        row.put("bucket_display_name", dir.getName());
        // A caller-supplied datetaken is kept; otherwise the insert time in milliseconds is used.
        if (!row.containsKey("datetaken")) {
            row.put("datetaken", System.currentTimeMillis());
        }
        // db.insert returns the new row id, or -1 if the insert fails, and that number ends the
        // returned URI.
        return ContentUris.withAppendedId(uri, db.insert("images", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Reuses query so the id at the end of the URI picks the row; a URI without an id would
        // take the first row of the whole table.
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        if (!c.moveToFirst()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(c.getString(0));
        c.close();
        // The folder is created first so a row given a path by insert, whose file was never
        // written, can still be opened for writing.
        file.getParentFile().mkdirs();
        // parseMode turns the usual mode strings such as "r", "w" or "rw" into the open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the id from the URI counts: the selection and its arguments are not used.
        return db.update("images", values, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As in update, the row is chosen by the URI's id alone.
        return db.delete("images", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    /**
     * True for item URIs such as .../images/media/7, which query then narrows to that one row.
     */
    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last);
    }
}
