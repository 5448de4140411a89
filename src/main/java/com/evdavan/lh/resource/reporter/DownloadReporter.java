/*
 * Each report method first updates UploadMemCache in place, then queues the matching BaseDataDb
 * write, passing record.clone() rather than the caller's object. An exception from the clone or
 * the queuing is logged and swallowed. In that case the memory cache keeps the new values while
 * the database write never happens.
 */
package com.evdavan.lh.resource.reporter;

import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.db.BaseDataDb;
import com.evdavan.lh.resource.db.UploadMemCache;
import com.evdavan.lh.resource.db.UploadRecord;

/**
 * Reports the changes of an upload record: the memory cache is updated at once, the database
 * through its command thread, in the order reported.
 */
public class DownloadReporter {

    private static final String TAG = "DownloadReporter";

    /**
     * Removes the record from memory and from the database (CtrlEvent 513 follows).
     */
    public void deleteRecord(String oriFileMd5) {
        // No BaseDataDb call is made here; the database side of a delete is left to
        // UploadMemCache.deleteRecord.
        UploadMemCache.getInstance().deleteRecord(oriFileMd5);
    }

    public void reportUpdate(UploadRecord record) {
        // The cache changes before the write is queued, so readers of the cache see the new record
        // at once.
        UploadMemCache.getInstance().updateRecord(record);
        try {
            BaseDataDb.getInstance().asyncUpdateRecord(record.clone(), null);
        } catch (Exception e) {
            HLog.error(TAG, "report update error %s", e);
        }
    }

    public void reportProgress(UploadRecord record) {
        UploadMemCache.getInstance().updateRecordProgress(record);
        try {
            BaseDataDb.getInstance().asyncUpdateRecordProgress(record.clone(), null);
        } catch (Exception e) {
            HLog.error(TAG, "report progress error %s", e);
        }
    }

    public void reportVideoUrl(UploadRecord record) {
        // The cache gets the same updateRecordProgress call as a progress report; only the queued
        // database write is specific to the video URL.
        UploadMemCache.getInstance().updateRecordProgress(record);
        try {
            BaseDataDb.getInstance().asyncUpdateVideoUrl(record.clone(), null);
        } catch (Exception e) {
            HLog.error(TAG, "report video url error %s", e);
        }
    }

    public void reportPause(UploadRecord record) {
        UploadMemCache.getInstance().updateRecordPause(record);
        try {
            BaseDataDb.getInstance().asyncUpdateRecordPause(record.clone(), null);
        } catch (Exception e) {
            HLog.error(TAG, "report pause error %s", e);
        }
    }

    public void reportState(UploadRecord record) {
        UploadMemCache.getInstance().updateRecordState(record, false);
        try {
            BaseDataDb.getInstance().asyncUpdateRecordState(record.clone(), null);
        } catch (Exception e) {
            HLog.error(TAG, "report state error %s", e);
        }
    }

    public void reportImageUrl(UploadRecord record) {
        UploadMemCache.getInstance().updateRecordImageUrl(record);
        try {
            BaseDataDb.getInstance().asyncUpdateImageUrl(record.clone(), null);
        } catch (Exception e) {
            HLog.error(TAG, "report image url error %s", e);
        }
    }

    public void reportResId(UploadRecord record) {
        UploadMemCache.getInstance().updateRecordResId(record);
        try {
            BaseDataDb.getInstance().asyncUpdateRecordResId(record.clone(), null);
        } catch (Exception e) {
            HLog.error(TAG, "report res id error %s", e);
        }
    }
}
