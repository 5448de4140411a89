/*
 * Persists UploadRecord rows through an ORMLite Dao whose ID is the original file's MD5 string,
 * reached through a lazily created shared instance. Most operations come in a blocking form and a
 * queued form. The blocking form wraps the work in a DbSyncCommand passed to syncCommand and reads
 * any value from the returned DbResult. The queued form builds a DbCommand for sendCommand and
 * reports through onSucceed or onFail. Partial updates touch only the named columns of the row
 * whose ORIFILEMD5 matches, while createOrUpdate writes every column and inserts when missing.
 */
package com.evdavan.lh.resource.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.evdavan.lh.framework.db.AbstractBaseDb;
import com.evdavan.lh.framework.db.DbCommand;
import com.evdavan.lh.framework.db.DbContext;
import com.evdavan.lh.framework.db.DbError;
import com.evdavan.lh.framework.db.DbResult;
import com.evdavan.lh.framework.db.DbSyncCommand;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BaseDataDb extends AbstractBaseDb{

    /**
     * Log tag for failures reported by this class.
     */
    private static final String TAG = "BaseDataDb";

    /**
     * Shared instance; it is created and given its data context only inside the synchronized
     * getInstance.
     */
    private static BaseDataDb baseDb;

    /**
     * Blocking full write: createOrUpdate inserts the record when no row has its MD5 and otherwise
     * overwrites every column with the record's current values.
     */
    public void syncUpdateRecord(UploadRecord record) throws SQLException, IllegalArgumentException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                dao.createOrUpdate(record);
            }
        });

        syncCommand(command);
    }

    /**
     * Queued form of the full write; callback may be null, in which case success and failure are
     * both dropped.
     */
    public void asyncUpdateRecord(final UploadRecord record, final DbCommand.Callback callback) throws SQLException, IllegalArgumentException {
        DbCommand command = new DbCommand(){
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                dao.createOrUpdate(record);
            }

            @Override
            public void onSucceed(Object obj) {
                if(callback != null)
                     callback.onSucceed(obj);
            }

            @Override
            public void onFail(DbError error) {
                if(callback != null)
                     callback.onFail(error);
            }
        };

        sendCommand(command);
    }

    /**
     * Writes state, progress and error for the matching row. With createIfNotExists true, the
     * whole record is inserted first when its MD5 is absent, so the update that follows has a row
     * to hit. With false and no row, the update matches nothing and no row is created.
     */
    public void syncUpdateRecordState(final UploadRecord record, final boolean createIfNotExists) throws SQLException, IllegalArgumentException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                if(createIfNotExists){
                    dao.createIfNotExists(record);
                }

                // Only the three columns named below change; fields such as total, pause, URLs and
                // resId keep their stored values.
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.ERROR, record.error);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);

                builder.update();
            }
        });

        syncCommand(command);
    }

    /**
     * Queued state update without the insert option, so a missing row stays missing and the
     * command still reports success.
     */
    public void asyncUpdateRecordState(final UploadRecord record, final DbCommand.Callback callback) throws SQLException, IllegalArgumentException {
        DbCommand command = new DbCommand() {
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord, String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord, String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.ERROR, record.error);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);

                builder.update();
            }

            @Override
            public void onSucceed(Object obj) {
                if(callback != null)
                    callback.onSucceed(obj);
            }

            @Override
            public void onFail(DbError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        };

        sendCommand(command);
    }

    /**
     * Progress write: stores progress, total, state, pause and videoUrl in one UPDATE; imageUrl,
     * videoKey, resId and error keep their stored values.
     */
    public void syncUpdateRecordProgress(UploadRecord record) throws SQLException, IllegalArgumentException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.TOTAL, record.total);
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PAUSE, record.pause);
                builder.updateColumnValue(UploadRecord.VIDEOURL, record.videoUrl);
                // Matches on the same MD5 value that syncFetchRecord uses as the Dao ID; if no row
                // has it, update changes zero rows without raising an error.
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);

                builder.update();
            }
        });

        syncCommand(command);
    }

    /**
     * Queued form of syncUpdateRecordProgress with the same five columns.
     */
    public void asyncUpdateRecordProgress(final UploadRecord record, final DbCommand.Callback callback) throws SQLException, IllegalArgumentException {
        DbCommand command = new DbCommand(){
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.TOTAL, record.total);
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PAUSE, record.pause);
                builder.updateColumnValue(UploadRecord.VIDEOURL, record.videoUrl);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);

                builder.update();
            }

            @Override
            public void onSucceed(Object obj) {
                if(callback != null)
                    callback.onSucceed(obj);
            }

            @Override
            public void onFail(DbError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        };

        sendCommand(command);
    }

    /**
     * Changes only the pause column, leaving state and progress as stored.
     */
    public void syncUpdateRecordPause(UploadRecord record) throws SQLException, IllegalArgumentException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.PAUSE, record.pause);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);

                builder.update();
            }
        });

        syncCommand(command);
    }

    /**
     * Queued form of the pause-only update.
     */
    public void asyncUpdateRecordPause(final UploadRecord record, final DbCommand.Callback callback) throws SQLException, IllegalArgumentException {
        DbCommand command = new DbCommand(){
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.PAUSE, record.pause);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);

                builder.update();
            }

            @Override
            public void onSucceed(Object obj) {
                if(callback != null)
                    callback.onSucceed(obj);
            }

            @Override
            public void onFail(DbError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        };

        sendCommand(command);
    }

    /**
     * Stores imageUrl together with progress and state; total, pause and videoUrl are not written
     * here.
     */
    public void syncUpdateImageUrl(UploadRecord record) throws SQLException, IllegalArgumentException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.IMAGEURL, record.imageUrl);
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);
                builder.update();
            }
        });

        syncCommand(command);
    }

    public void asyncUpdateImageUrl(final UploadRecord record, final DbCommand.Callback callback) throws SQLException, IllegalArgumentException {
        DbCommand command = new DbCommand(){
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.IMAGEURL, record.imageUrl);
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);
                builder.update();
            }

            @Override
            public void onSucceed(Object obj) {
                if(callback != null)
                    callback.onSucceed(obj);
            }

            @Override
            public void onFail(DbError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        };

        sendCommand(command);
    }


    /**
     * Same columns as syncUpdateRecordProgress plus videoKey. Use this one when the key must be
     * saved, because the progress methods leave videoKey unchanged.
     */
    public void syncUpdateVideoUrl(UploadRecord record) throws SQLException, IllegalArgumentException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.TOTAL, record.total);
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PAUSE, record.pause);
                builder.updateColumnValue(UploadRecord.VIDEOURL, record.videoUrl);
                builder.updateColumnValue(UploadRecord.VIDEOKEY, record.videoKey);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);
                builder.update();
            }
        });

        syncCommand(command);
    }


    /**
     * Queued form of syncUpdateVideoUrl, writing the same six columns.
     */
    public void asyncUpdateVideoUrl(final UploadRecord record, final DbCommand.Callback callback) throws SQLException, IllegalArgumentException {
        DbCommand command = new DbCommand(){
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.TOTAL, record.total);
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PAUSE, record.pause);
                builder.updateColumnValue(UploadRecord.VIDEOURL, record.videoUrl);
                builder.updateColumnValue(UploadRecord.VIDEOKEY, record.videoKey);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);
                builder.update();
            }

            @Override
            public void onSucceed(Object obj) {
                if(callback != null)
                    callback.onSucceed(obj);
            }

            @Override
            public void onFail(DbError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        };

        sendCommand(command);
    }

    /**
     * Saves the resource ID along with state, progress and error, for example when a record
     * becomes complete.
     */
    public void syncUpdateRecordResId(UploadRecord record) throws SQLException, IllegalArgumentException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception {
                Dao<UploadRecord,String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord,String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.ERROR, record.error);
                builder.updateColumnValue(UploadRecord.RESID, record.resId);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);
                builder.update();
            }
        });

        syncCommand(command);
    }

    /**
     * Queued form of syncUpdateRecordResId with the same four columns.
     */
    public void asyncUpdateRecordResId(final UploadRecord record, final DbCommand.Callback callback) throws SQLException, IllegalArgumentException {
        DbCommand command = new DbCommand() {
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord, String> dao = getDao(UploadRecord.class);
                UpdateBuilder<UploadRecord, String> builder = dao.updateBuilder();
                builder.updateColumnValue(UploadRecord.STATE, record.state);
                builder.updateColumnValue(UploadRecord.PROGRESS, record.progress);
                builder.updateColumnValue(UploadRecord.ERROR, record.error);
                builder.updateColumnValue(UploadRecord.RESID, record.resId);
                builder.where().eq(UploadRecord.ORIFILEMD5, record.oriFileMd5);
                builder.update();
            }

            @Override
            public void onSucceed(Object obj) {
                if(callback != null)
                    callback.onSucceed(obj);
            }

            @Override
            public void onFail(DbError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        };

        sendCommand(command);
    }


    /**
     * Looks a record up by its MD5. queryForId yields null when no row has that ID, and that null
     * is returned as is. The runnable passes the row out through getResult().resultObject, which
     * this method reads back from the DbResult that syncCommand returns.
     */
    public UploadRecord syncFetchRecord(String oriFileMd5) throws SQLException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception  {
                Dao<UploadRecord,String> dao  = getDao(UploadRecord.class);
                UploadRecord res = dao.queryForId(oriFileMd5);
                getResult().resultObject = res;
            }
        });

        DbResult res = syncCommand(command);
        return (UploadRecord)res.resultObject;
    }

    /**
     * deleteById on an MD5 with no row deletes nothing.
     */
    public void syncDelRecord(String oriFileMd5) {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception  {
                Dao<UploadRecord,String> dao  = getDao(UploadRecord.class);
                dao.deleteById(oriFileMd5);
            }
        });

        syncCommand(command);
    }


    /**
     * execute reuses syncDelRecord, so the queued command runs a nested blocking command. Both
     * outcomes post EVENT_DELETE_RECORD_UI on the UI thread with a success flag and the MD5, so
     * listeners can tell which record the result belongs to.
     */
    public void asyncDelRecord(final String oriFileMd5) {
        DbCommand command = new DbCommand() {
            @Override
            public void execute() throws Exception {
                syncDelRecord(oriFileMd5);
            }

            @Override
            public void onSucceed(Object obj) {
                EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_DELETE_RECORD_UI, true, oriFileMd5);
            }

            @Override
            public void onFail(DbError error) {
                EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_DELETE_RECORD_UI, false, oriFileMd5);
                // A failure is also logged with the error's text, after the UI event has been
                // posted.
                HLog.error(TAG, "asyncDelRecord error %s", error.toString());
            }
        };

        sendCommand(command);
    }

    /**
     * Same write as syncUpdateRecord: createOrUpdate with the full record, inserting or
     * overwriting every column.
     */
    public void syncFullyUpdateRecord(final UploadRecord record) throws SQLException {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception  {
                Dao<UploadRecord,String> dao  = getDao(UploadRecord.class);
                dao.createOrUpdate(record);
            }
        });

        syncCommand(command);
    }

    /**
     * Reads every row and, on success, replaces the UploadMemCache contents with that list.
     * execute stores the list in result.resultObject and onSucceed casts its argument back to a
     * list, so the two depend on the command passing that object through. A failure leaves the
     * cache as it was and is not reported anywhere.
     */
    public void asyncReloadDownloadRecord(){
        DbCommand command = new DbCommand(){
            @Override
            public void execute() throws Exception {
                Dao<UploadRecord,String> dao  = getDao(UploadRecord.class);
                List<UploadRecord> data = dao.queryForAll();
                result.resultObject = data;
            }

            @Override
            public void onSucceed(Object obj) {
                List<UploadRecord> data = (List<UploadRecord>)obj;
                UploadMemCache.getInstance().resetRecord(data);
            }

            @Override
            public void onFail(DbError error) {
            }
        };

        sendCommand(command);
    }

    /**
     * Blocking reload that returns the rows to the caller and does not touch UploadMemCache.
     */
    public List<UploadRecord> syncReloadDownloadRecord() throws Exception {
        DbSyncCommand command = new DbSyncCommand(new DbSyncCommand.SyncRunnable(){
            @Override
            protected void sync() throws Exception  {
                Dao<UploadRecord,String> dao  = getDao(UploadRecord.class);
                List<UploadRecord> data = dao.queryForAll();
                getResult().resultObject = data;
            }
        });

        // A fresh list is filled, so callers get an empty list rather than null when the result
        // object is missing.
        List<UploadRecord> result = new ArrayList<UploadRecord>();
        DbResult res = syncCommand(command);
        if(res.resultObject != null)
             result.addAll((List<UploadRecord>)res.resultObject);

        return result;
    }

    /**
     * Lazily builds the single instance and attaches BaseDbManager's data context before handing
     * it out. The method is synchronized, so concurrent first calls create one instance and none
     * receives it without its context.
     */
    public static synchronized BaseDataDb getInstance() {
        if (baseDb == null) {
            baseDb = new BaseDataDb();
            baseDb.setDbContext(BaseDbManager.getDataContext());
        }

        return baseDb;
    }

    /**
     * Only delegates to the parent implementation.
     */
    @Override
    public void setDbContext(DbContext ctx) {
        super.setDbContext(ctx);
    }
}
