/*
 * Tracks upload tasks from the waiting queue to completion and keeps an Android foreground
 * notification in step with them. addTask puts tasks on a priority queue that TaskDispatcher
 * threads drain; those threads start once the DownloadService connects. A task that is executing
 * is represented by a handler registered under its source file MD5 through addRunningHandler and
 * dropped by removeRunningHandler. Pause and delete requests either pull a task from the queue,
 * ask its running handler to pause, or delete its record on a background thread, and add requests
 * that arrive mid-pause or mid-delete are parked and replayed when that step ends. CtrlEvent
 * messages from EventNotifyCenter rebuild the notification of any dispatcher's task that is
 * uploading video.
 */
package com.evdavan.lh.resource;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evdavan.lh.R;
import com.evdavan.lh.framework.AppConfig;
import com.evdavan.lh.framework.AsyncTaskCenter;
import com.evdavan.lh.framework.notification.CallbackHandler;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.framework.utils.UtilsApkPackage;
import com.evdavan.lh.framework.utils.UtilsFunction;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.bean.ResTaskHelper;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadMemCache;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.resource.dispatcher.TaskDispatcher;
import com.evdavan.lh.resource.handler.AbsResHandler;
import com.evdavan.lh.resource.handler.UploadResImplHandler;
import com.evdavan.lh.resource.reporter.DownloadReporter;
import com.evdavan.lh.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 资源上传的主要实现
 * 
 */
public class ResourceCtrl implements DownloadService.Client.Callback {
    private static final String TAG = "ResourceCtrl";
    
    private static final int POOL_SIZE = 1;
    public static final String NOTIFICATION_REDIRECT = "notification_redirect";
    private static final String HOME_ACTIVITY = "com.evdavan.lh.activity.MainActivity";
    
    /**
     * Waiting tasks, shared with every dispatcher created in onConnected; isUploading, isStop and
     * getTaskInfo look here first and then at the running handlers.
     */
    private final PriorityBlockingQueue<ResTaskInfo> mTaskQ;
    private DownloadService mService;
    private DownloadService.Client mClient;

    /**
     * Handlers of tasks now executing, keyed by source file MD5; an entry here means the task has
     * left the queue.
     */
    private Map<String, AbsResHandler<? extends ResTaskInfo>> mResourceHandlers;
    /**
     * MD5s whose running handler has been told to pause; removeRunningHandler clears the entry.
     */
    private Map<String, ResTaskInfo> mPausingTask;
    /**
     * MD5s whose record is being deleted by the background job in destroyTask; the job removes the
     * entry once the record is gone.
     */
    private Map<String, ResTaskInfo> mPausingDeleteTask;
    /**
     * Tasks re-added while their handler was pausing, replayed through addTask by
     * removeRunningHandler; put keeps only the latest request per MD5.
     */
    private Map<String, ResTaskInfo> mPauseRestartTask;
    /**
     * Tasks re-added while their record was being deleted, replayed by the delete job in
     * destroyTask; again only the latest request per MD5 survives.
     */
    private Map<String, ResTaskInfo> mPauseDeleteRestartTask;
    private List<TaskDispatcher> mDispatchers;
    /**
     * Set once startServiceForeground has promoted the service; later tasks then post plain
     * notifications under their own ids.
     */
    private boolean mForeground;
    /**
     * Notification id (hash of the notification text) to the time first shown, so progress updates
     * keep the original timestamp instead of jumping to now.
     */
    private Map<Integer, Long> mNotificationWhen;
    /**
     * Resource type to handler class, filled by registerHandler and read by getHandleClz.
     */
    private Map<Integer, Class<? extends UploadResImplHandler<? extends ResTaskInfo>>> handleClz;

    /**
     * Runs once through SingleHolder. connect only starts the binding, so mService and the
     * dispatchers stay absent until onConnected; tasks added before then simply wait in the queue.
     */
    private ResourceCtrl() {
        mTaskQ = new PriorityBlockingQueue<ResTaskInfo>();
        mResourceHandlers = new Hashtable<String, AbsResHandler<? extends ResTaskInfo>>();
        mPausingTask = new Hashtable<String, ResTaskInfo>();
        mPausingDeleteTask = new Hashtable<String, ResTaskInfo>();
        mPauseRestartTask = new Hashtable<String, ResTaskInfo>();
        mPauseDeleteRestartTask = new Hashtable<String, ResTaskInfo>();
        mDispatchers = new ArrayList<TaskDispatcher>();
        mForeground = false;
        mNotificationWhen = new HashMap<Integer, Long>();
        handleClz = new Hashtable<Integer, Class<? extends UploadResImplHandler<? extends ResTaskInfo>>>();
        
        mClient = new DownloadService.Client(AppConfig.getInstance().getAppContext(), this);
        mClient.connect();
        
        // Routes CtrlEvent messages to mTaskCallback, whose handlers all refresh the notification.
        EventNotifyCenter.add(CtrlEvent.class, mTaskCallback);
    }
    
    @Override
    public void onConnected(DownloadService s) {
        HLog.info(TAG, "resource controller connected, service %s", s);
        // The foreground start and stop methods only log an error until this reference is set.
        mService = s;
        
        // Dispatchers started on an earlier connect keep running, so only the missing ones start.
        for (int i = mDispatchers.size(); i < POOL_SIZE; i++) {
            TaskDispatcher<ResTaskInfo> dispatcher = new TaskDispatcher<ResTaskInfo>(mTaskQ);
            dispatcher.start();
            mDispatchers.add(dispatcher);
        }
    }

    @Override
    public void onDisconnected() {
        HLog.info(TAG, "resource controller disconnected, service %s", mService);
        // Clearing the reference makes the foreground methods log and return; the dispatchers keep
        // running.
        if (mService != null) {
            mService = null;
        }
    }
    
    /**
     * report the transfer progress to the notification bar
     * @param task
     */
    public void startServiceForeground(ResTaskInfo task) {
        if (mService == null) {
            HLog.error(TAG, "start foreground service null");
        } else {
            Context appCtx = AppConfig.getInstance().getAppContext();
            // The notification id is the hash of notificationText, so two tasks with the same text
            // share one notification and one stored timestamp.
            long when = System.currentTimeMillis();
            mNotificationWhen.put(task.notificationText.hashCode(), when);
            
            Intent notificationIntent = new Intent();
            String clsName = null;
            // An empty intent class falls back to HOME_ACTIVITY; the NOTIFICATION_REDIRECT extra
            // marks the launch as coming from the notification.
            if (UtilsFunction.empty(task.notificationIntentClass)) {
                clsName = HOME_ACTIVITY;
            } else {
                clsName = task.notificationIntentClass;
            }
            notificationIntent.setClassName(appCtx.getPackageName(), clsName);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra(NOTIFICATION_REDIRECT, true);
        
            // Request code 0 with FLAG_UPDATE_CURRENT means tasks that open the same activity
            // share one PendingIntent, whose extras are overwritten by the latest call.
            PendingIntent pendingIntent = PendingIntent.getActivity(appCtx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            int icon = R.drawable.ic_launcher;
            // Only a positive resource id replaces the launcher icon, so 0 keeps the default.
            if (task.notificationIcon > 0) {
                icon = task.notificationIcon;
            }
            
            // The bar starts at 0 of 100 with a preparing text; updateNotification later switches
            // it to KiB-based values.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appCtx)
                                                              .setSmallIcon(icon)
                                                              .setContentTitle(task.notificationText)
                                                              .setContentText("准备上传....")
                                                              .setProgress(100, 0, false)
                                                              .setOngoing(false)
                                                              .setWhen(when)
                                                              .setDefaults(96)
                                                              .setPriority(Notification.PRIORITY_DEFAULT)
                                                              .setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            // Only the first task makes the service foreground; the rest are posted through
            // NotificationManager, and stopServiceForeground clears this flag once no dispatcher
            // runs.
            if (!mForeground) {
                mForeground = true;
                mService.startForeground(task.notificationText.hashCode(), notification);
            } else {
                NotificationManager mNotificationManager = 
                        (NotificationManager)AppConfig.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(task.notificationText.hashCode(), notification);
            }
        }
    }
    
    /**
     * stop notification for the task
     * @param task
     */
    public void stopServiceForeground(ResTaskInfo task) {
        if (mService == null) {
            HLog.error(TAG, "stop mForeground service null");
        } else {
            // Drops the stored timestamp so a later task with the same text gets a fresh one.
            mNotificationWhen.remove(task.notificationText.hashCode());
            
            NotificationManager mNotificationManager = 
                    (NotificationManager)AppConfig.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(task.notificationText.hashCode());
            
            // The loop leaves running true if any dispatcher reports running; with POOL_SIZE 1 it
            // mirrors that single dispatcher.
            boolean running = false;
            for (TaskDispatcher dispatcher : mDispatchers) {
                if (running || dispatcher.isRunning()) {
                    running = true;
                } else {
                    running = false;
                }
            }
            if (!running) {
                mForeground = false;
                // stopForeground(true) also removes the notification that startForeground attached
                // to the service.
                mService.stopForeground(true);
            }
        }
    }
    
    /**
     * Rebuilds the notification for each running dispatcher's task that is in UPLOAD_VIDEO state,
     * using StringUtils for the text; tasks in other states keep whatever was last posted. Every
     * handler in mTaskCallback calls this.
     */
    public void updateNotification() {
        for (TaskDispatcher dispatcher : mDispatchers) {
            if (dispatcher.isRunning()) {
                ResTaskInfo task = dispatcher.getRunningTask();
                if (task.state == TaskState.UPLOAD_VIDEO.state) {
                    Context appCtx = AppConfig.getInstance().getAppContext();
                    long when;
                    // Falls back to now when startServiceForeground never stored a time for this
                    // id.
                    if (mNotificationWhen.containsKey(task.notificationText.hashCode())) {
                        when = mNotificationWhen.get(task.notificationText.hashCode());
                    } else {
                        when = System.currentTimeMillis();
                    }
                    String clsName = HOME_ACTIVITY;
                    Intent notificationIntent = new Intent();
                    if (UtilsFunction.empty(task.notificationIntentClass)) {
                        clsName =  HOME_ACTIVITY;
                    } else {
                        clsName = task.notificationIntentClass;
                    }
                    notificationIntent.setClassName(appCtx.getPackageName(), clsName);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra(NOTIFICATION_REDIRECT, true);
                
                    int icon = R.drawable.ic_launcher;
                    if (task.notificationIcon > 0) {
                        icon = task.notificationIcon;
                    }
                
                    // Same PendingIntent request as startServiceForeground. In the bar built next,
                    // a 3 GiB total (3221225472 bytes) shifts to max 3145728, and 1 GiB sent
                    // shifts to 1048576, about a third.
                    PendingIntent pendingIntent = PendingIntent.getActivity(appCtx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Sizes go in KiB, so files past 2 GB still fit an int.
                    Notification notification = new NotificationCompat.Builder(appCtx)
                                                                      .setSmallIcon(icon)
                                                                      .setContentTitle(task.notificationText)
                                                                      .setContentText(StringUtils.getProgressText(task.record.progress, task.record.total))
                                                                      .setProgress((int)(task.record.total >> 10), (int)(task.record.progress >> 10), false)
                                                                      .setOngoing(false)
                                                                      .setWhen(when)
                                                                      .setDefaults(96)
                                                                      .setPriority(Notification.PRIORITY_DEFAULT)
                                                                      .setContentIntent(pendingIntent)
                                                                      .build();
                    NotificationManager mNotificationManager = 
                            (NotificationManager)AppConfig.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id matches the one used at start, so this replaces the task's
                    // notification rather than adding another.
                    mNotificationManager.notify(task.notificationText.hashCode(), notification);
                }
            }
        }
    }
    
    public DownloadService getService() {
        return mService;
    }

    /**
     * Holder idiom: the instance, and with it the service binding, is created on the first call.
     */
    public static ResourceCtrl getInstance() {
        return SingleHolder.instance;
    }

    /**
     * True while the task waits in the queue or a handler runs under its MD5; null gives false.
     */
    public boolean isUploading(ResTaskInfo info) {
        return (info == null) ? false : mTaskQ.contains(info) || mResourceHandlers.containsKey(info.oriFileMd5);
    }
    
    /**
     * A pause flag or any failure state means stopped; the listed completion and later-stage
     * states mean active even with no handler; other states, such as WAITING or UPLOAD_VIDEO, are
     * decided by queue or handler membership. Example: pause set with state SUCC counts as
     * stopped, since pause is tested first. Null info or record counts as stopped.
     */
    public boolean isStop(ResTaskInfo info) {
        boolean ret = true;
        debugOutput(info);
        if (info != null && info.record != null) {
            if (info.record.pause || 
                    info.state == TaskState.SUBMIT_INFO_FAIL.state ||
                    info.state == TaskState.UPLOAD_IMAGE_FAIL.state ||
                    info.state == TaskState.UPLOAD_VIDEO_FAIL.state) {
                ret = true;
            } else if (info.state == TaskState.UPLOAD_VIDEO_COMPLETE.state ||
                    info.state == TaskState.UPLOAD_IMAGE.state ||
                    info.state == TaskState.UPLOAD_IMAGE_COMPLETE.state  ||
                    info.state == TaskState.SUBMIT_INFO.state ||
                    info.state == TaskState.SUCC.state) {
                ret = false;
            } else {
                ret = !(mTaskQ.contains(info) || mResourceHandlers.containsKey(info.oriFileMd5));
            }
        } else {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Logs record.state, which can differ from the info.state that isStop tests, together with
     * queue and handler membership.
     */
    private void debugOutput(ResTaskInfo info) {
        if (info != null && info.record != null) {
            boolean inq = mTaskQ.contains(info);
            boolean inh = mResourceHandlers.containsKey(info.oriFileMd5);
            HLog.debug(TAG, "state is " + info.record.state + ", inQueue " + inq + ", inHandler " + inh);
        } else if (info == null) {
            HLog.debug(TAG, "state is info is null");
        } else {
            HLog.debug(TAG, "state is record is null");
        }
    }
    
    /**
     * Queued duplicates are refused first, then tasks without an MD5, then tasks whose handler
     * still runs; only a task that is neither running nor being deleted is reset to WAITING and
     * queued.
     */
    public void addTask(ResTaskInfo info) {
        if (mTaskQ.contains(info)) {
            HLog.error(TAG, "task is in q waiting info %s", info);
        } else if (UtilsFunction.empty(info.oriFileMd5)) {
            HLog.error(TAG, "url should not be null " + info);
        } else if (mResourceHandlers.containsKey(info.oriFileMd5)) {
            // A running task is parked for restart only if its handler is pausing;
            // removeRunningHandler then replays it. Otherwise the request is dropped with a
            // warning.
            ResTaskInfo pausingTask = mPausingTask.get(info.oriFileMd5);
            if (pausingTask != null) {
                mPauseRestartTask.put(info.oriFileMd5, info);
            }
            HLog.warn(TAG, "task is running " + info + ", pausing task " + pausingTask);
        } else {
            ResTaskInfo pausingDelTask = mPausingDeleteTask.get(info.oriFileMd5);
            // During a background delete the request is parked, and destroyTask's job replays it
            // after the old record is removed, so the new task is queued only then.
            if (pausingDelTask != null) {
                mPauseDeleteRestartTask.put(info.oriFileMd5, info);
                HLog.warn(TAG, "task is deleting " + info);
            } else {
                info.state = TaskState.WAITING.state;
                if (UtilsFunction.empty(info.notificationText)) {
                    info.notificationText = "正在上传视频";
                }
                mTaskQ.add(info);
                // Listeners get the MD5 on the UI thread; mTaskCallback answers with
                // updateNotification.
                EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_WAITING, info.oriFileMd5);
            }
        }
    }
    
    /**
     * Returns a new list of queued tasks followed by running handlers' infos. The
     * PriorityBlockingQueue iterator has no particular order, so queued entries are not sorted by
     * priority.
     */
    public List<ResTaskInfo> getDownloading() {
        List<ResTaskInfo> downloadingTasks = new ArrayList<ResTaskInfo>();
        for (ResTaskInfo info : mTaskQ) {
            downloadingTasks.add(info);
        }
        Collection<AbsResHandler<? extends ResTaskInfo>> handlers = mResourceHandlers.values();
        for (AbsResHandler<? extends ResTaskInfo> handler : handlers) {
            downloadingTasks.add(handler.getInfo());
        }
        return downloadingTasks;
    }
    
    /**
     * Pausing deletes nothing: a queued task is removed from the queue, and a running one is asked
     * to pause through its handler.
     */
    public void pauseTask(ResTaskInfo info) {
        destroyTask(info, false, false);
    }
    
    public void deleteTask(ResTaskInfo info) {
        deleteTask(info, false);
    }
    
    /**
     * The flag passed here becomes deleteFile in destroyTask; deletion of the record itself is
     * always requested.
     */
    public void deleteTask(ResTaskInfo info, boolean delete) {
        destroyTask(info, true, delete);
    }
    
    /**
     * 1.如果任务在等待队列中，就直接删除掉
     * 2.如果任务已经执行到ResourceHandler中了，就通过ResourceHandler暂停
     * 3.如果delete为true而且ResourceHandler中不存在的话，直接通过数据库删除
     * 
     * @param info 任务的信息
     * @param delete 是否需要删除
     */
    private void destroyTask(final ResTaskInfo info, final boolean delete, final boolean deleteFile) {
        if (info == null) {
            HLog.error(TAG, "destroy task info is NULL, delete " + delete + ", deleteFile " + deleteFile);
            return;
        }
        
        // A queued task that is to be deleted goes on to the delete branch below.
        if (mTaskQ.remove(info) && !delete) {
            HLog.info(TAG, "pause task int Q, info %s, delete %b", info, delete);
        } else if (info.oriFileMd5 != null && mResourceHandlers.containsKey(info.oriFileMd5)) {
            HLog.info(TAG, "pause task in cache handlers, info %s, delete %b, deleteFile %b", info, delete, deleteFile);
            // Marked before pause so that an addTask for the same MD5 during the pause is parked
            // in mPauseRestartTask.
            mPausingTask.put(info.oriFileMd5, info);
            mResourceHandlers.get(info.oriFileMd5).pause(delete, deleteFile);
        } else if (delete && info.oriFileMd5 != null) {
            HLog.info(TAG, "pause task not in cache handlers, info %s, delete %b, deleteFile %b", info, delete, deleteFile);
            // Marked before the job is queued so that addTask parks any re-add until the record is
            // gone.
            mPausingDeleteTask.put(info.oriFileMd5, info);
            // The job deletes the files first, then the record, then clears the mark and replays a
            // parked re-add through addTask.
            AsyncTaskCenter.getInstance().executeSingleThread(new Runnable() {
                @Override
                public void run() {
                    if (deleteFile) {
                        try {
                            // Errors while deleting files are logged and the record is still
                            // deleted; File.delete returns false rather than throwing for a
                            // missing file.
                            File video = new File(info.record.videoPath);
                            File image = new File(info.record.imagePath);
                            HLog.debug(TAG, "delete video " + video + ", exist " + video.exists() + ", image " + image + ", exist " + image.exists());
                            boolean delVideo = video.delete();
                            boolean delImage = image.delete();
                            HLog.debug(TAG, "delete video " + video + ", del " + delVideo + ", image " + image + ", del " + delImage);
                        } catch(Exception e) {
                            HLog.error(TAG, "delete file " + e.getMessage());
                        }
                    }
                    
                    deleteRecord(info.oriFileMd5);
                    mPausingDeleteTask.remove(info.oriFileMd5);
                    ResTaskInfo taskInfo = mPauseDeleteRestartTask.remove(info.oriFileMd5);
                    if (taskInfo != null) {
                        HLog.info(TAG, "restart task that deleted " + taskInfo);
                        addTask(taskInfo);
                    }
                }
            });
        }
    }
    
    private void deleteRecord(String oriFileMd5) {
        new DownloadReporter().deleteRecord(oriFileMd5);
    }
    
    /**
     * Looks in order at the queue, the running handlers, then the UploadMemCache record converted
     * with resType; returns null when none has the MD5.
     */
    public ResTaskInfo getTaskInfo(String oriFileMd5, int resType) {
        ResTaskInfo result = null;
        Iterator<? extends ResTaskInfo> it = mTaskQ.iterator();
        while (it.hasNext()) {
            ResTaskInfo tmp = it.next();
            if (tmp.oriFileMd5.equals(oriFileMd5)) {
                result = tmp;
                break;
            }
        }
        
        if (result == null) {
            if (mResourceHandlers.containsKey(oriFileMd5)) {
                AbsResHandler<? extends ResTaskInfo> handler = mResourceHandlers.get(oriFileMd5);
                result = handler.getInfo();
            } else {
                UploadRecord record = UploadMemCache.getInstance().getRecord(oriFileMd5); 
                if (record != null) {
                    result = ConvertHelper.convertFromDownloadRecord(record, resType);
                } else {
                    result = null;
                }
            }
        }
        return result;
    }
    
    /**
     * Once an entry is put here, isUploading is true for the MD5 and destroyTask pauses through
     * this handler instead of the queue.
     */
    public <T extends AbsResHandler<? extends ResTaskInfo>> void addRunningHandler(String oriFileMd5, T handler) {
        HLog.info(TAG, "add running handle url %s", oriFileMd5);
        mResourceHandlers.put(oriFileMd5, handler);
    }
    
    /**
     * Ends the running phase: clears the pausing mark and replays any parked re-add through
     * addTask, which now queues it because the handler is gone.
     */
    public AbsResHandler<? extends ResTaskInfo> removeRunningHandler(String oriFileMd5) {
        HLog.info(TAG, "remove running handle url %s", oriFileMd5);
        AbsResHandler<? extends ResTaskInfo> result = mResourceHandlers.remove(oriFileMd5);
        mPausingTask.remove(oriFileMd5);
        ResTaskInfo info = mPauseRestartTask.remove(oriFileMd5);
        if (info != null) {
            HLog.info(TAG, "restart pausing task url %s", oriFileMd5);
            addTask(info);
        }
        return result;
    }

    public void registerHandler(int resType,
            Class<? extends UploadResImplHandler<? extends ResTaskInfo>> handlerClz) {
        handleClz.put(resType, handlerClz);
    }
    
    public void unregisterHandler(int resType) {
        handleClz.remove(resType);
    }
    
    public Class<? extends UploadResImplHandler<? extends ResTaskInfo>> getHandleClz(
            int resType) {
        return handleClz.get(resType);
    }

    /**
     * Lazy holder: the static field is initialized when getInstance first touches this class.
     */
    private static class SingleHolder {
        private static final ResourceCtrl instance = new ResourceCtrl();
    }

    /**
     * Each listed event leads to the same notification refresh; the MD5 argument is not used.
     */
    private CallbackHandler mTaskCallback = new CallbackHandler() {

        @EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_PREPARE)
        public void onTaskPrepare(String oriFileMd5) {
            updateNotification();
        }
        
        @EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_WAITING)
        public void onTaskWaiting(String oriFileMd5) {
            updateNotification();
        } 
        
        @EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_UPLOAD_VIDEO_PROGRESS)
        public void onUploadProgress(String oriFileMd5) {
            updateNotification();
        }
        
        @EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_FINISH)
        public void onFinish(String oriFileMd5) {
            updateNotification();
        }
    };

    /**
     * Builds a task from a stored record: default info from ResTaskHelper, with MD5, type, record
     * and state copied over.
     */
    public static class ConvertHelper {
        public static ResTaskInfo convertFromDownloadRecord(UploadRecord record, int resType) {
            ResTaskInfo info = ResTaskHelper.getDefaultTaskInfo();
            info.oriFileMd5 = record.oriFileMd5;
            info.resourceType = resType;
            info.record = record;
            info.state = record.state;
            return info;
        }
    }
    
    
}
