package com.evdavan.lh.framework.db;

import android.content.Context;

import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.db.BaseDbManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The DbContext of BaseDbManager: one DbHelper at a time, and one database thread that runs the
 * commands sent to it in order. Sync commands run on the caller's thread.
 */
public class DbContextImpl implements DbContext {

	private static final String TAG = "DbContextImpl";

	private Context mContext;
	private BaseDbManager.DataConnectionHelper mDataHelper;
	private int mDbVersion;
	private DbHelper mDbHelper;
	private final ExecutorService mDbThread = Executors.newSingleThreadExecutor();

	/**
	 * Sets what the next createDbHelper builds its helper with.
	 */
	public void init(Context context, BaseDbManager.DataConnectionHelper dataHelper, int dbVersion) {
		mContext = context;
		mDataHelper = dataHelper;
		mDbVersion = dbVersion;
	}

	@Override
	public DbHelper getDbHelper() {
		return mDbHelper;
	}

	@Override
	public synchronized void createDbHelper(String dbName) {
		closeDbHelper();
		mDbHelper = new DbHelper(mContext, dbName, mDbVersion, mDataHelper);
	}

	@Override
	public synchronized void closeDbHelper() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	@Override
	public void open() {
		mDbHelper.getWritableDatabase();
	}

	@Override
	public void sendCommand(final DbCommand command) {
		mDbThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					command.execute();
				} catch (Exception e) {
					HLog.error(TAG, "db command error %s", e);
					command.onFail(new DbError(e));
					return;
				}
				command.onSucceed(command.result.resultObject);
			}
		});
	}

	/**
	 * A failed command is rethrown unchecked.
	 */
	@Override
	public DbResult syncCommand(DbSyncCommand command) {
		try {
			return command.execute();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
