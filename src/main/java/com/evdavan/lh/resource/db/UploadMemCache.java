/*
 * Keeps an in-memory list of UploadRecord entries, matched by oriFileMd5 through
 * UploadRecord.equals, in front of BaseDataDb. The single instance registers a handler for
 * database-open events when it is built; that handler starts a background load with retries. The
 * load result replaces the list through resetRecord, which then posts a reload event on the UI
 * thread. Every read and write locks on the list itself; readers get clones, and inserts made by
 * the update methods store clones. uninit unregisters the handler and drops the instance, so the
 * next getInstance builds and registers a fresh one.
 */
package com.evdavan.lh.resource.db;

import com.evdavan.lh.framework.AsyncTaskCenter;
import com.evdavan.lh.framework.notification.CallbackHandler;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.framework.utils.UtilsFunction;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UploadMemCache {
    private static final String TAG = "UploadMemCache";
    /**
     * Holds the cached records and doubles as the lock object for every access. Lookups stop at
     * the first entry whose oriFileMd5 matches.
     */
    private final List<UploadRecord> memcache = new ArrayList<UploadRecord>();
    /**
     * Set once the background load ends, whether or not it succeeded, so later open events
     * schedule no further load. It is volatile so the worker thread's write is seen by the thread
     * that handles the next event.
     */
    private volatile boolean loadRecord = false;
    /**
     * Guarded by the synchronized getInstance; uninit sets it back to null.
     */
    private static UploadMemCache instance;

    /**
     * Clearing loadRecord and instance lets a later getInstance build a new cache that registers
     * again and reloads on the next database-open event. This object's cached list is left as it
     * is.
     */
    public void uninit() {
        loadRecord = false;
        EventNotifyCenter.remove(mCallback);
        instance = null;
    }

    /**
     * Registered in the constructor against CtrlEvent. The annotation routes EVENT_DATABASE_OPEN
     * to onDbOpen, which starts the load only if none has finished yet.
     */
    private CallbackHandler mCallback = new CallbackHandler() {
        @EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_DATABASE_OPEN)
        public void onDbOpen() {
            HLog.info(TAG, "db open recv");
            ensureLoadRecord();
        }
    };

    private UploadMemCache() {
        EventNotifyCenter.add(CtrlEvent.class, mCallback);
    }

    /**
     * Synchronized on the class so two threads cannot each build an instance and so register two
     * handlers.
     */
    public synchronized static UploadMemCache getInstance() {
        if (instance == null) {
            instance = new UploadMemCache();
        }
        return instance;
    }

    private void ensureLoadRecord() {
        if (!loadRecord) {
            HLog.info(TAG, "not ever load record before,try....");
            AsyncTaskCenter.getInstance().executeSingleThread(new Runnable() {
                @Override
                public void run() {
                    List<UploadRecord> data = new ArrayList<UploadRecord>();
                    // retry loading up to 10 times
                    for (int i = 0; i < 10; i++) {
                        // A call that returns, even with null or an empty list, ends the loop;
                        // only an exception leads to another try, with no pause between tries.
                        // Example: two failures then a success make three calls, and data holds
                        // the third result.
                        try {
                            List<UploadRecord> records = BaseDataDb.getInstance().syncReloadDownloadRecord();
                            if (!UtilsFunction.empty(records)) {
                                data.addAll(records);
                            }
                            break;
                        } catch (Exception e) {
                            HLog.error(TAG, "sync load record time %d, e %s", i, e);
                        }
                    }
                    HLog.info(TAG, "load all download records %d", UtilsFunction.size(data));
                    // Set even when all ten tries threw. Then data is empty, so resetRecord keeps
                    // the current list and posts nothing, and later open events do not retry
                    // because the flag is now true.
                    loadRecord = true;
                    resetRecord(data);
                }
            }, 0);
        }
    }

    /**
     * Null or empty input keeps the current list and posts no event. Otherwise the cache takes the
     * given records in place of its own, under the same lock as every other access, and event 1 is
     * posted on the UI thread.
     */
    public void resetRecord(List<UploadRecord> records) {
        HLog.info(TAG, "reset record size %d", UtilsFunction.empty(records) ? 0 : records.size());
        if (!UtilsFunction.empty(records)) {
            synchronized (memcache) {
                memcache.clear();
                memcache.addAll(records);
            }
            EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_RELOAD_DOWNLOAD_RECORD);
        }
    }

    /**
     * Returns a clone of the first entry with an equal oriFileMd5, so changing the result never
     * touches the cache. It returns null for a null or empty key or when nothing matches.
     */
    public UploadRecord getRecord(String oriFileMd5) {
        UploadRecord record = null;
        if (!UtilsFunction.empty(oriFileMd5)) {
            synchronized (memcache) {
                for (UploadRecord item : memcache) {
                    if (oriFileMd5.equals(item.oriFileMd5)) {
                        record = item.clone();
                        break;
                    }
                }
            }
        }
        return record;
    }

    /**
     * Removes the entry from memory at once through a probe record, since UploadRecord.equals
     * compares only oriFileMd5. It then asks BaseDataDb to delete the row asynchronously. del is
     * false when nothing matched, and the database call is still made.
     */
    public void deleteRecord(String oriFileMd5) {
        if (!UtilsFunction.empty(oriFileMd5)) {
            synchronized (memcache) {
                UploadRecord remove = new UploadRecord();
                remove.oriFileMd5 = oriFileMd5;
                boolean del = memcache.remove(remove);
                HLog.verbose(TAG, "delete record oriFileMd5 " + oriFileMd5 + ", delete " + del);
            }
            BaseDataDb.getInstance().asyncDelRecord(oriFileMd5);
        }
    }

    /**
     * A new key stores a clone of the whole record. An existing entry is updated in place with the
     * fields below, and its videoKey, imageUrl and resId stay as they were.
     */
    public void updateRecord(UploadRecord record) {
        synchronized (memcache) {
            int index = memcache.indexOf(record);
            if (index < 0) {
                memcache.add(record.clone());
            } else {
                UploadRecord memRecord = memcache.get(index);
                memRecord.videoName = record.videoName;
                memRecord.videoPath = record.videoPath;
                memRecord.videoUrl = record.videoUrl;
                memRecord.videoMime = record.videoMime;
                memRecord.videoSize = record.videoSize;
                memRecord.videoDuration = record.videoDuration;
                memRecord.uploadToken = record.uploadToken;
                memRecord.state = record.state;
                memRecord.error = record.error;
                memRecord.pause = record.pause;
                memRecord.progress = record.progress;
                memRecord.total = record.total;
                memRecord.imagePath = record.imagePath;
                memRecord.catId = record.catId;
                memRecord.tagIds = record.tagIds;
                memRecord.reserve1 = record.reserve1;
                memRecord.reserve2 = record.reserve2;
                memRecord.reserve3 = record.reserve3;
                memRecord.reserve4 = record.reserve4;
                memRecord.reserve5 = record.reserve5;
                memRecord.reserve6 = record.reserve6;
            }
        }
    }

    /**
     * Unlike updateRecordPause and updateRecordImageUrl, a miss here inserts a clone, so a
     * progress report for an unknown key creates the entry.
     */
    public void updateRecordProgress(UploadRecord record) {
        synchronized (memcache) {
            int index = memcache.indexOf(record);
            if (index >= 0) {
                UploadRecord memRecord = memcache.get(index);
                memRecord.progress = record.progress;
                memRecord.total = record.total;
                memRecord.state = record.state;
                memRecord.pause = record.pause;
                memRecord.videoUrl = record.videoUrl;
                memRecord.videoKey = record.videoKey;
            } else {
                memcache.add(record.clone());
            }
        }
    }

    /**
     * Only the pause flag changes; a miss is logged and nothing is added.
     */
    public void updateRecordPause(UploadRecord record) {
        synchronized (memcache) {
            int index = memcache.indexOf(record);
            if (index >= 0) {
                UploadRecord memRecord = memcache.get(index);
                memRecord.pause = record.pause;
            } else {
                HLog.info(TAG, "update record pause no memory cache miss, " + record);
            }
        }
    }

    /**
     * Copies imageUrl, progress and state onto a cached entry; a miss is only logged.
     */
    public void updateRecordImageUrl(UploadRecord record) {
        synchronized (memcache) {
            int index = memcache.indexOf(record);
            if (index >= 0) {
                UploadRecord memRecord = memcache.get(index);
                memRecord.imageUrl = record.imageUrl;
                memRecord.progress = record.progress;
                memRecord.state = record.state;
            } else {
                HLog.info(TAG, "update record imageUrl no memory cache miss, " + record);
            }
        }
    }

    /**
     * Builds a fresh list of clones under the lock, so the caller may iterate or change it while
     * other threads keep updating the cache.
     */
    public List<UploadRecord> getMemcache() {
        List<UploadRecord> uploadRecords = new ArrayList<>();
        synchronized (memcache) {
            for (UploadRecord record : memcache) {
                uploadRecords.add(record.clone());
            }
        }
        return uploadRecords;
    }

    /**
     * On a miss, createIfNotExists decides the outcome: true stores a clone of record, false
     * leaves the cache unchanged.
     */
    public void updateRecordState(UploadRecord record, boolean createIfNotExists) {
        synchronized (memcache) {
            int index = memcache.indexOf(record);
            if (index >= 0) {
                UploadRecord memRecord = memcache.get(index);
                memRecord.progress = record.progress;
                memRecord.error = record.error;
                memRecord.state = record.state;
            } else if (createIfNotExists) {
                memcache.add(record.clone());
            }
        }
    }

    /**
     * A miss changes nothing and logs nothing.
     */
    public void updateRecordResId(UploadRecord record) {
        synchronized (memcache) {
            int index = memcache.indexOf(record);
            if (index >= 0) {
                UploadRecord memRecord = memcache.get(index);
                memRecord.progress = record.progress;
                memRecord.resId = record.resId;
                memRecord.error = record.error;
                memRecord.state = record.state;
            }
        }
    }
}
