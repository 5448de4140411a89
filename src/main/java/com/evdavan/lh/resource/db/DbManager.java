/*
 * Registers the app database with AppConfig under the given name and DB_VERSION, supplying a
 * helper whose create callback builds the ResDbInfo table; the upgrade and open callbacks do
 * nothing.
 */
package com.evdavan.lh.resource.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evdavan.lh.framework.AppConfig;
import com.evdavan.lh.log.HLog;

import java.sql.SQLException;

public class DbManager {
    private static final String TAG = "DbManager";
    private static final int DB_VERSION = 1;

    public static void init(String dbName) {
        AppConfig.getInstance().initDbManager(dbName, new BaseDbManager.DataConnectionHelper() {
            @Override
            public void onDbCreate(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
                HLog.info(TAG, "DbManager create table " + ResDbInfo.class.getName());
                // A failure to create the table is caught and logged here rather than passed on,
                // even though onDbCreate declares SQLException.
                try {
                    // createTableIfNotExists leaves an existing lh_res_info table untouched, so
                    // running the create step again raises no error.
                    TableUtils.createTableIfNotExists(connectionSource, ResDbInfo.class);
                }catch (Exception e){
                    HLog.error(TAG, "DbManager create table error " + e);
                }
            }

            @Override
            public void onDbUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) throws SQLException {

            }

            @Override
            public void onOpen(SQLiteDatabase db) {

            }


        }, DB_VERSION);
    }


}
