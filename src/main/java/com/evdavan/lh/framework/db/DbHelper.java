/*
 * Wraps ORMLite's open helper for one database file and version. Creation, upgrade and open are
 * passed to the DataConnectionHelper supplied by BaseDbManager. The static helper creates a table
 * from a DatabaseTableConfig on the current DbContext's connection.
 */
package com.evdavan.lh.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.db.BaseDbManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The ORMLite open helper of one database; creating, upgrading and opening are handed to the
 * DataConnectionHelper.
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DbHelper";
	private BaseDbManager.DataConnectionHelper mDataHelper;

	public DbHelper(Context context, String dbName, int dbVersion, BaseDbManager.DataConnectionHelper dataHelper) {
		// The null cursor factory selects SQLite's default. dbVersion compared with the stored
		// version decides whether onCreate or onUpgrade runs.
		super(context, dbName, null, dbVersion);
		mDataHelper = dataHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			mDataHelper.onDbCreate(db, connectionSource);
		} catch (SQLException e) {
			// Logged only and not rethrown, so opening carries on without the creation work.
			HLog.error(TAG, "create db error %s", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			mDataHelper.onDbUpgrade(db, connectionSource, oldVersion, newVersion);
		} catch (SQLException e) {
			// Same as creation: an upgrade error is logged and the database still opens at the new
			// version.
			HLog.error(TAG, "upgrade db error %s", e);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// The superclass runs first, then the data helper gets its open hook.
		super.onOpen(db);
		mDataHelper.onOpen(db);
	}

	public static <T> void createDbTableWithConfig(DatabaseTableConfig<T> config, DbContext dbContext) throws SQLException {
		// The IfNotExists form makes repeated calls for an existing table do nothing. It needs
		// dbContext's helper to be created already.
		TableUtils.createTableIfNotExists(dbContext.getDbHelper().getConnectionSource(), config);
	}
}
