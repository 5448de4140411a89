/*
 * Runs publish tasks through ResourceCtrl against a seeded StandInServer started fresh for each
 * test, with UserUtils holding a session for the server's first user. `publish` builds a
 * SketchInfo, turns it through UploadHelper into a ResDbInfo and a ResTaskInfo, queues the task,
 * and records the info in ResInfoMemCache. A CallbackHandler registered with EventNotifyCenter
 * logs each CtrlEvent as its message number plus md5, so the order of events can be checked.
 * `waitUntil` pumps the main looper while polling task state in UploadMemCache, and results are
 * compared with the server's uploads, images and videos and with BaseDataDb.
 */
package com.evdavan.lh.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdavan.lh.BoundApp;
import com.evdavan.lh.framework.notification.CallbackHandler;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.model.PublishTagInfo;
import com.evdavan.lh.model.SketchInfo;
import com.evdavan.lh.presenters.UploadHelper;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.BaseDataDb;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.ResInfoMemCache;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadMemCache;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.utils.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The upload engine at Java level: tasks go through ResourceCtrl, its dispatcher and handlers, the
 * upload SDK and the API, to the stand-in server. Conscrypt is off because the upload SDK's OkHttp 3.2
 * cannot find the trust manager in Robolectric's Conscrypt socket factory (a device has its own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BoundApp.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadEngineTest {

    private StandInServer server;
    /**
     * Ends as the last category with at least two tags, so the joined tag list always has a comma.
     */
    private StandInServer.Category category;
    /** "code:md5" of the CtrlEvents received, in order. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each handler prefixes the md5 with the message number it is bound to, giving entries such as
     * "260:first".
     */
    private final CallbackHandler recorder = new CallbackHandler() {
        @EventNotifyCenter.MessageHandler(message = 257)
        public void onWaiting(String md5) {
            events.add("257:" + md5);
        }

        @EventNotifyCenter.MessageHandler(message = 258)
        public void onProgress(String md5) {
            events.add("258:" + md5);
        }

        @EventNotifyCenter.MessageHandler(message = 259)
        public void onUploadError(String md5) {
            events.add("259:" + md5);
        }

        @EventNotifyCenter.MessageHandler(message = 260)
        public void onUploaded(String md5) {
            events.add("260:" + md5);
        }

        @EventNotifyCenter.MessageHandler(message = 264)
        public void onPublished(String md5) {
            events.add("264:" + md5);
        }

        @EventNotifyCenter.MessageHandler(message = 265)
        public void onFinish(String md5) {
            events.add("265:" + md5);
        }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so uploads and videos start empty.
        server = StandInServer.startSeeded();
        for (StandInServer.Category c : server.categories()) {
            if (c.tags.size() >= 2) {
                category = c;
            }
        }
        logIn();
        // Registered after login; removed in `tearDown`, so handlers from an earlier test add
        // nothing.
        EventNotifyCenter.add(CtrlEvent.class, recorder);
        // Flushes whatever setup posted to the main looper.
        idle();
    }

    @After
    public void tearDown() {
        EventNotifyCenter.remove(recorder);
        server.stop();
    }

    @Test
    public void publishedTaskReachesTheServer() throws Exception {
        File video = file("first.mp4", 3000);
        File cover = file("first.jpg", 200);
        publish("first", video, cover);

        waitForState("first", TaskState.SUCC);
        // The message 257 entry comes first. Then 258 precedes 260, and 260 precedes 264.
        assertEquals(0, events.indexOf("257:first"));
        assertTrue(events.indexOf("258:first") > 0);
        assertTrue(events.indexOf("258:first") < events.indexOf("260:first"));
        assertTrue(events.indexOf("260:first") < events.indexOf("264:first"));

        StandInServer.Upload upload = upload("first.mp4");
        // The uploaded bytes must equal the written pattern exactly. The single image is the
        // 200-byte cover.
        assertArrayEquals(bytes(3000), upload.data);
        assertEquals(1, server.images().size());
        assertArrayEquals(bytes(200), server.file(server.images().get(0)));
        StandInServer.Video record = video("title first");
        assertEquals(category.id, record.catId);
        assertEquals(tagIds(), record.tags);
        // The video record points at the upload's URL and the stored image.
        assertEquals(upload.url, record.downrl);
        assertEquals(server.images().get(0), record.imgurl);
        // The server's video id comes back into the task's record as a string.
        assertEquals(String.valueOf(record.id), UploadMemCache.getInstance().getRecord("first").resId);
    }

    @Test
    public void pausedTaskStopsAndRestartFinishesIt() throws Exception {
        publish("running", file("running.mp4", 3000), file("running.jpg", 200));
        ResTaskInfo waiting = publish("waiting", file("waiting.mp4", 3000), file("waiting.jpg", 200));
        // The dispatcher stays on the first task until its upload result reaches the main thread.
        for (int i = 0; i < 1500 && server.uploads().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Pauses the second task while it still waits behind the first.
        ResourceCtrl.getInstance().pauseTask(waiting);
        waitUntil(eventReceived("265:running"));
        waitForState("running", TaskState.SUCC);
        // Gives the dispatcher time and a looper pass, so it could start the paused task; it must
        // not, and only one upload exists.
        Thread.sleep(500);
        idle();
        assertTrue(ResourceCtrl.getInstance().isStop(waiting));
        assertEquals(1, server.uploads().size());

        // Re-adding the paused task lets it finish.
        ResourceCtrl.getInstance().addTask(waiting);
        waitForState("waiting", TaskState.SUCC);
        assertNotNull(upload("waiting.mp4"));
        assertNotNull(video("title waiting"));
    }

    @Test
    public void deletedWaitingTaskLosesItsFiles() throws Exception {
        publish("busy", file("busy.mp4", 3000), file("busy.jpg", 200));
        File video = file("queued.mp4", 3000);
        File cover = file("queued.jpg", 200);
        ResTaskInfo queued = publish("queued", video, cover);
        for (int i = 0; i < 1500 && server.uploads().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // As the sketch screen deletes a task in edit mode while it waits behind another.
        ResourceCtrl.getInstance().deleteTask(queued, true);
        waitUntil(eventReceived("265:busy"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !video.exists() && !cover.exists();
            }
        });
        assertNull(upload("queued.mp4"));
    }

    @Test
    public void missingVideoEndsUploadFailed() throws Exception {
        File cover = file("missing.jpg", 200);
        // The video path does not exist; only the cover is written.
        publish("missing", new File(cover.getParentFile(), "gone.mp4"), cover);

        waitUntil(eventReceived("265:missing"));
        assertTrue(events.contains("259:missing"));
        UploadRecord record = UploadMemCache.getInstance().getRecord("missing");
        assertEquals(TaskState.UPLOAD_VIDEO_FAIL.state, record.state);
        // Error code 80 is stored, and the task stays stopped with nothing uploaded.
        assertEquals(80, record.error);
        assertTrue(ResourceCtrl.getInstance().isStop(ResourceCtrl.getInstance().getTaskInfo("missing", 0)));
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void deletedTaskLeavesNoRecord() throws Exception {
        File cover = file("deleted.jpg", 200);
        publish("deleted", new File(cover.getParentFile(), "gone.mp4"), cover);
        waitUntil(eventReceived("265:deleted"));
        // Waits until the failed record is stored, so the delete acts on a persisted record.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return BaseDataDb.getInstance().syncFetchRecord("deleted") != null;
            }
        });

        // As the sketch screen deletes a stopped task in edit mode.
        ResourceCtrl.getInstance().deleteTask(ResourceCtrl.getInstance().getTaskInfo("deleted", 0), true);
        // Removes the info record from ResInfoMemCache as well, the same step the sketch screen
        // takes.
        ResInfoMemCache.getInstance().deleteRecord("deleted");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return BaseDataDb.getInstance().syncFetchRecord("deleted") == null;
            }
        });
        assertNull(UploadMemCache.getInstance().getRecord("deleted"));
        assertNull(ResourceCtrl.getInstance().getTaskInfo("deleted", 0));
        assertNull(ResInfoMemCache.getInstance().getRecord("deleted"));
        assertFalse(cover.exists());
    }

    @Test
    public void recordsSurviveARestart() throws Exception {
        publish("kept", file("kept.mp4", 3000), file("kept.jpg", 200));
        waitForState("kept", TaskState.SUCC);
        // Waits until the stored record shows success and a resource id before the in-memory state
        // is torn down.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                UploadRecord stored = BaseDataDb.getInstance().syncFetchRecord("kept");
                return stored != null && stored.state == TaskState.SUCC.state && stored.resId != null;
            }
        });

        UploadMemCache.getInstance().uninit();
        // Reruns the application's onCreate after the cache is emptied.
        RuntimeEnvironment.getApplication().onCreate();
        // Builds a new ResourceCtrl through its declared no-argument constructor, made accessible,
        // so the task is read from an instance built after the restart.
        Constructor<ResourceCtrl> constructor = ResourceCtrl.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        final ResourceCtrl restarted = constructor.newInstance();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return restarted.getTaskInfo("kept", 0) != null;
            }
        });
        ResTaskInfo task = restarted.getTaskInfo("kept", 0);
        assertEquals(TaskState.SUCC.state, task.state);
        assertEquals(String.valueOf(video("title kept").id), task.record.resId);
        // The stored record keeps both the server's video id and the upload URL as its video key.
        assertEquals(upload("kept.mp4").url, task.record.videoKey);
    }

    @Test
    public void retriedPublishLetsTheNextTaskRun() throws Exception {
        // An empty token makes the submit step fail after the video is uploaded, leaving
        // SUBMIT_INFO_FAIL and error 98.
        UserUtils.setToken("");
        publish("retried", file("retried.mp4", 3000), file("retried.jpg", 200));
        waitForState("retried", TaskState.SUBMIT_INFO_FAIL);
        assertEquals(98, UploadMemCache.getInstance().getRecord("retried").error);

        // As the sketch screen restarts a stopped task: the video is not sent again.
        logIn();
        ResTaskInfo retry = ResourceCtrl.getInstance().getTaskInfo("retried", 0);
        assertTrue(ResourceCtrl.getInstance().isStop(retry));
        ResourceCtrl.getInstance().addTask(retry);
        waitForState("retried", TaskState.SUCC);
        // One upload in total shows the retry reused the stored video key.
        assertEquals(1, server.uploads().size());
        assertEquals(upload("retried.mp4").url, video("title retried").downrl);

        // A later task still reaches success, so the retried one does not hold up the queue.
        publish("next", file("next.mp4", 3000), file("next.jpg", 200));
        waitForState("next", TaskState.SUCC);
    }

    // ---- helpers ----

    private void logIn() {
        // Uses the first user `server.users()` lists, with a session key from `server.login`.
        StandInServer.User user = server.users().get(0);
        UserUtils.setUserId(user.id);
        UserUtils.setToken(server.login(user.id));
    }

    /** Queues a video as the publish screen does, with a token minted by the stand-in. */
    private ResTaskInfo publish(String md5, File video, File cover) throws Exception {
        SketchInfo info = new SketchInfo();
        info.oriFileMD5 = md5;
        info.title = "title " + md5;
        info.catId = String.valueOf(category.id);
        info.catName = category.title;
        info.tagInfos = new ArrayList<PublishTagInfo>();
        for (Map.Entry<String, String> tag : category.tags.entrySet()) {
            // Tag keys become ids and values become names, each marked with `true`.
            info.tagInfos.add(new PublishTagInfo(tag.getValue(), tag.getKey(), true));
        }
        info.imagePath = cover.getPath();
        info.videoName = video.getName();
        info.videoPath = video.getPath();
        // The video target and upload token both come from the server's FILES address and BUCKET.
        info.videoUrl = StandInServer.FILES + "/" + StandInServer.BUCKET;
        info.videoMime = "video/mp4";
        info.videoSize = video.length();
        info.videoDuration = 12000;
        info.uploadToken = StandInServer.mintToken(StandInServer.BUCKET);
        info.updateTime = System.currentTimeMillis();
        info.state = TaskState.INIT.state;
        UploadHelper helper = UploadHelper.getInstance(RuntimeEnvironment.getApplication());
        ResDbInfo resDbInfo = helper.generateResDbInfo(info);
        ResTaskInfo taskInfo = helper.generateResTaskInfo(resDbInfo);
        ResourceCtrl.getInstance().addTask(taskInfo);
        ResInfoMemCache.getInstance().updateRecord(resDbInfo);
        return taskInfo;
    }

    private String tagIds() {
        StringBuilder ids = new StringBuilder();
        for (String id : category.tags.keySet()) {
            // Joins keys in map order, for example "4" and "7" into "4,7", to compare with the
            // server's `tags`.
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        return ids.toString();
    }

    private StandInServer.Upload upload(String key) {
        for (StandInServer.Upload upload : server.uploads()) {
            if (upload.key.equals(key)) {
                return upload;
            }
        }
        // Null when no upload has that key, which `deletedWaitingTaskLosesItsFiles` relies on.
        return null;
    }

    private StandInServer.Video video(String title) {
        for (StandInServer.Video video : server.videos()) {
            if (title.equals(video.title)) {
                return video;
            }
        }
        return null;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The byte wraps, for example i = 9 gives 279, stored as 23. This makes the content
            // depend on position, so it checks the order of bytes as well as their count.
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    private static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Overwrites any file of the same name in the app's files directory.
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes(size));
        out.close();
        return file;
    }

    private Callable<Boolean> eventReceived(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        };
    }

    private void waitForState(final String md5, final TaskState state) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UploadRecord record = UploadMemCache.getInstance().getRecord(md5);
                // Compares the state numbers; the wait keeps going while the record does not yet
                // exist.
                return record != null && record.state == state.state;
            }
        });
    }

    /** Runs the main looper (where the SDK and the API helpers report) until the condition holds. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // Fails after 30 s; the deadline is checked before each pump of the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        // One more pass after success runs callbacks already queued before the assertions.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
