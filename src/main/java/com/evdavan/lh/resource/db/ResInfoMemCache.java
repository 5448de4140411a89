/*
 * Mirrors the stored published-video infos in a list and writes each change through to ResDb. The
 * singleton registers for the database-open event when it is first built. On that event it loads
 * all rows on the single-thread executor. Reads and changes lock the list, and getMemcache returns
 * a copy, so callers never iterate the shared list.
 */
package com.evdavan.lh.resource.db;

import com.evdavan.lh.framework.AsyncTaskCenter;
import com.evdavan.lh.framework.notification.CallbackHandler;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.framework.utils.UtilsFunction;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the published video infos (title, category, tags, files) in memory, keyed by oriFileMD5,
 * and stores them through ResDb. The list is filled from ResDb after the database-open event.
 */
public class ResInfoMemCache {
    private static final String TAG = "ResInfoMemCache";
    private final List<ResDbInfo> memcache = new ArrayList<ResDbInfo>();
    /**
     * This is volatile because the worker thread sets it and the event thread reads it. It becomes
     * true even when the query fails, so a later open event does not load again.
     */
    private volatile boolean loadRecord = false;
    private static ResInfoMemCache instance;

    private CallbackHandler mCallback = new CallbackHandler() {
        @EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_DATABASE_OPEN)
        public void onDbOpen() {
            HLog.info(TAG, "db open recv");
            ensureLoadRecord();
        }
    };

    private ResInfoMemCache() {
        EventNotifyCenter.add(CtrlEvent.class, mCallback);
    }

    /**
     * synchronized so that two threads cannot each build an instance, which would register two
     * handlers.
     */
    public synchronized static ResInfoMemCache getInstance() {
        if (instance == null) {
            instance = new ResInfoMemCache();
        }
        return instance;
    }

    private void ensureLoadRecord() {
        if (!loadRecord) {
            AsyncTaskCenter.getInstance().executeSingleThread(new Runnable() {
                @Override
                public void run() {
                    List<ResDbInfo> data = null;
                    try {
                        // This runs on the worker thread, so the blocking query does not hold up
                        // the thread that delivered the open event.
                        data = ResDb.getInstance().syncQueryDownloadGameInfos(null);
                    } catch (Exception e) {
                        HLog.error(TAG, "load res infos error %s", e);
                    }
                    loadRecord = true;
                    // An empty or failed load leaves the list as it is. A non-empty load replaces
                    // the whole list, including any records added before it finished.
                    if (!UtilsFunction.empty(data)) {
                        synchronized (memcache) {
                            memcache.clear();
                            memcache.addAll(data);
                        }
                    }
                }
            }, 0);
        }
    }

    /**
     * Null when no info has this key.
     */
    public ResDbInfo getRecord(String oriFileMd5) {
        if (!UtilsFunction.empty(oriFileMd5)) {
            synchronized (memcache) {
                for (ResDbInfo item : memcache) {
                    // Calling equals on the argument, which is known to be non-empty, copes with
                    // stored records whose oriFileMD5 is null.
                    if (oriFileMd5.equals(item.oriFileMD5)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds the info or replaces the one with the same key, and saves it.
     */
    public void updateRecord(ResDbInfo info) {
        synchronized (memcache) {
            // indexOf matches through ResDbInfo.equals, so whether an info replaces the old one or
            // is added beside it depends on how equals compares.
            int index = memcache.indexOf(info);
            if (index < 0) {
                memcache.add(info);
            } else {
                memcache.set(index, info);
            }
        }
        // The save happens after the lock is released, so the store call never holds the list
        // lock.
        ResDb.getInstance().saveDownloadGameInfo(info, null);
    }

    public void deleteRecord(String oriFileMd5) {
        if (!UtilsFunction.empty(oriFileMd5)) {
            synchronized (memcache) {
                // getRecord takes the same lock again; Java monitors are reentrant, so this does
                // not deadlock.
                ResDbInfo remove = getRecord(oriFileMd5);
                if (remove != null) {
                    memcache.remove(remove);
                }
            }
            // The row is deleted from ResDb even when the list held no record with this key.
            ResDb.getInstance().deleteDownloadGameInfo(oriFileMd5, null);
        }
    }

    /**
     * A snapshot; changing it does not change the cache.
     */
    public List<ResDbInfo> getMemcache() {
        synchronized (memcache) {
            return new ArrayList<ResDbInfo>(memcache);
        }
    }
}
