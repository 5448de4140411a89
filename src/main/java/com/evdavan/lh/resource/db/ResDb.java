/*
 * Runs save, query and delete operations on the lh_res_info table of ResDbInfo rows. The
 * asynchronous methods wrap the work in a DbCommand handed to sendCommand, and report the outcome
 * through EventNotifyCenter as a DbEvent with a success flag, a payload and the caller's context
 * object. The sync methods call the DAO directly and let exceptions reach the caller. Instances
 * come from the getInstance singleton, which binds the shared data context once.
 */
package com.evdavan.lh.resource.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.evdavan.lh.framework.db.AbstractBaseDb;
import com.evdavan.lh.framework.db.DbCommand;
import com.evdavan.lh.framework.db.DbContext;
import com.evdavan.lh.framework.db.DbError;
import com.evdavan.lh.framework.db.DbHelper;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.log.HLog;

import java.sql.SQLException;
import java.util.List;

public class ResDb extends AbstractBaseDb {
    private static final String TAG = "ResDb";
    private static ResDb resDb = null;


    /**
     * Lazily creates the single instance under the class lock; the data context is read from
     * BaseDbManager only on this first call, and later calls reuse it.
     */
    public synchronized static ResDb getInstance() {
        if (resDb == null) {
            resDb = new ResDb();
            resDb.setDbContext(BaseDbManager.getDataContext());
        }

        return resDb;
    }


    @Override
    public void setDbContext(DbContext dbContext) {
        super.setDbContext(dbContext);
    }

    public void saveDownloadGameInfo(final ResDbInfo info, final Object context) {
        DbCommand cmd = new DbCommand() {
            @Override
            public void execute() throws Exception {
                DatabaseTableConfig<ResDbInfo> config = getResInfoTableConfig();
                Dao<ResDbInfo, Long> dao = getDaoNoCacheWithConfig(config);
                // createOrUpdate inserts when no row has this oriFileMD5 and updates that row
                // otherwise, because it keys on the id column.
                dao.createOrUpdate(info);
                HLog.verbose(TAG, "saveResDbInfo  info md5(%s) path(%s)", info.oriFileMD5, info.videoPath);
            }

            @Override
            public void onSucceed(Object data) {
                // The event carries the original info object, not a reloaded row, on both success
                // and failure.
                EventNotifyCenter.notifyEvent(DbEvent.class, DbEvent.SAVE_DOWNLOAD_GAME_INFO, true, info, context);
            }

            @Override
            public void onFail(DbError error) {
                EventNotifyCenter.notifyEvent(DbEvent.class, DbEvent.SAVE_DOWNLOAD_GAME_INFO, false, info, context);
            }
        };
        sendCommand(cmd);
    }

    public void queryDownloadGameInfos(final Object context) {
        DbCommand cmd = new DbCommand() {
            @Override
            public void execute() throws Exception {
                DatabaseTableConfig<ResDbInfo> config = getResInfoTableConfig();
                HLog.verbose(TAG, "queryResDbInfos create table with name = " + config.getTableName());
                // Unlike the save path, query and delete call DbHelper.createDbTableWithConfig
                // with the same config before touching the DAO.
                DbHelper.createDbTableWithConfig(config, dbContext);
                Dao<ResDbInfo, Long> dao = getDaoNoCacheWithConfig(config);
                List<ResDbInfo> data = dao.queryForAll();
                // This list reaches onSucceed as data.
                result.resultObject = data;
            }

            @Override
            public void onSucceed(Object data) {
                EventNotifyCenter.notifyEvent(DbEvent.class, DbEvent.QUERY_DOWNLOAD_GAME_INFO, true, data, context);
            }

            @Override
            public void onFail(DbError error) {
                // A failed query reports null instead of a list, so listeners must check the flag
                // before using the payload.
                EventNotifyCenter.notifyEvent(DbEvent.class, DbEvent.QUERY_DOWNLOAD_GAME_INFO, false, null, context);
            }
        };
        sendCommand(cmd);
    }

    /**
     * Same steps as queryDownloadGameInfos but run inline: the list is returned, and exceptions
     * from table setup or the query propagate instead of becoming an event.
     */
    public List<ResDbInfo> syncQueryDownloadGameInfos(final Object context) throws Exception {
        DatabaseTableConfig<ResDbInfo> config = getResInfoTableConfig();
        HLog.verbose(TAG, "queryDownloadGameInfos create table with name = " + config.getTableName());
        DbHelper.createDbTableWithConfig(config, dbContext);
        Dao<ResDbInfo, Long> dao = getDaoNoCacheWithConfig(config);
        return dao.queryForAll();
    }

    public void deleteDownloadGameInfo(final String oriFileMD5, final Object context) {
        DbCommand cmd = new DbCommand() {
            @Override
            public void execute() throws Exception {
                DatabaseTableConfig<ResDbInfo> config = getResInfoTableConfig();
                HLog.verbose(TAG, "deleteDownloadGameInfo create table with name (%s), filemd5(%s)", config.getTableName(), oriFileMD5);
                DbHelper.createDbTableWithConfig(config, dbContext);
                Dao<ResDbInfo, String> dao = getDaoNoCacheWithConfig(config);
                // deleteById matches the oriFileMD5 primary key; an unknown key deletes no rows
                // and raises no exception.
                dao.deleteById(oriFileMD5);
            }

            @Override
            public void onSucceed(Object data) {
                EventNotifyCenter.notifyEvent(DbEvent.class, DbEvent.DEL_DOWNLOAD_GAME_INFO, true, oriFileMD5, context);
            }

            @Override
            public void onFail(DbError error) {
                EventNotifyCenter.notifyEvent(DbEvent.class, DbEvent.DEL_DOWNLOAD_GAME_INFO, false, oriFileMD5, context);
            }
        };
        sendCommand(cmd);
    }

    /**
     * Updates the row keyed by info.oriFileMD5 through the class-bound DAO; if no such row exists,
     * nothing is inserted.
     */
    public void syncUpdateRecord(ResDbInfo info) throws SQLException {
        Dao<ResDbInfo, Long> dao = getDao(ResDbInfo.class);
        dao.update(info);
    }


    public void syncDelRecord(String oriFileMD5) throws SQLException {
        Dao<ResDbInfo, String> dao = getDao( ResDbInfo.class);
        dao.deleteById(oriFileMD5);
    }

    public static DatabaseTableConfig<ResDbInfo> getResInfoTableConfig() {
        DatabaseTableConfig<ResDbInfo> config = new DatabaseTableConfig<>();
        config.setTableName(ResDbInfo.TABLE);
        config.setDataClass(ResDbInfo.class);
        return config;
    }
}
