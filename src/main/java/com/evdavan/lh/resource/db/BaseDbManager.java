/*
 * Sets up the shared database context and announces it. init must run before getDataContext is of
 * any use: it initializes sDataContext, creates the helper for the named database, opens it and
 * then creates the UploadRecord table if it is absent.
 */
package com.evdavan.lh.resource.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdavan.lh.framework.db.DbContext;
import com.evdavan.lh.framework.db.DbContextImpl;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app database through one DbContext, makes sure the upload record table exists and
 * then posts CtrlEvent 0 (database open).
 */
public class BaseDbManager {

    private static final String TAG = "BaseDbManager";
    /**
     * One static context for the process, so every caller of getDataContext gets this same object.
     */
    private static final DbContextImpl sDataContext = new DbContextImpl();

    public interface DataConnectionHelper {

        void onDbCreate(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException;

        void onDbUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) throws SQLException;

        void onOpen(SQLiteDatabase db);
    }

    public static void init(String dbName, Context ctx, DataConnectionHelper dataHelper, int dbVersion) {
        sDataContext.init(ctx, dataHelper, dbVersion);
        sDataContext.createDbHelper(dbName);
        sDataContext.open();
        try {
            // createTableIfNotExists leaves an existing table and its rows as they are, so running
            // it on every init is harmless.
            TableUtils.createTableIfNotExists(sDataContext.getDbHelper().getConnectionSource(), UploadRecord.class);
        } catch (SQLException e) {
            HLog.error(TAG, "create table %s error %s", UploadRecord.TABLE, e);
        }
        HLog.info(TAG, "database %s open", dbName);
        // Posted last, so listeners such as ResInfoMemCache find the database already open when
        // they load.
        EventNotifyCenter.notifyEvent(CtrlEvent.class, CtrlEvent.EVENT_DATABASE_OPEN);
    }

    public static DbContext getDataContext() {
        return sDataContext;
    }
}
