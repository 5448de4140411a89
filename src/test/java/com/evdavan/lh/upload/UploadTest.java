package com.evdavan.lh.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evdavan.lh.DeviceVideos;
import com.evdavan.lh.BoundApp;
import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.EditVideoActivity;
import com.evdavan.lh.activity.LocalVideoListActivity;
import com.evdavan.lh.activity.LocalVideoPreviewActivity;
import com.evdavan.lh.activity.LoginActivity;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.activity.PublishVideoActivity;
import com.evdavan.lh.activity.SketchActivity;
import com.evdavan.lh.framework.AppConfig;
import com.evdavan.lh.media.IjkVideoView;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.resource.db.BaseDataDb;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.ResInfoMemCache;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadMemCache;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.utils.KbMbUtils;
import com.evdavan.lh.utils.UserUtils;
import com.evdavan.lh.view.VideoSeekBar;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Issue 9: start an upload, trim a device video and pick its cover, publish it, and follow it in
 * "my uploads". The videos are real H.264 MP4 files (Mp4Maker); what the device reports about them
 * (size, length, frames, playback) comes from Robolectric's shadows. Graphics are native, so the
 * cover's pixels can be read back.
 */
@Config(application = BoundApp.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends StandInTest {

    /** The colour of each of the seven frames the editor's strips show, in time order. */
    private static final int[] FRAMES = {0xffd32f2f, 0xff388e3c, 0xff1976d2, 0xfffbc02d, 0xff7b1fa2, 0xff00897b, 0xfff57c00};
    /**
     * matches() needs the whole state text, so group 1 is only the number; for example "上传中 42%"
     * gives 42.
     */
    private static final Pattern UPLOADING = Pattern.compile("上传中 (\\d+)%");

    private DeviceVideos deviceVideos;
    /**
     * deviceVideo gives each video the next DATE_MODIFIED value, so videos added later are newer;
     * the first test expects the later one first in the list.
     */
    private int modified = 1700000000;
    /**
     * Every editor opened by openEditor is kept here so closeEditors can destroy it.
     */
    private final List<ActivityController<EditVideoActivity>> editors = new ArrayList<>();

    @Before
    public void setUp() {
        // The engine's caches are singletons: a new process would start them from its own
        // (here empty) database, so the tasks of earlier tests in this JVM are dropped.
        for (ResDbInfo info : ResInfoMemCache.getInstance().getMemcache()) {
            // Records are deleted by their key, which is the source path held in oriFileMD5.
            ResInfoMemCache.getInstance().deleteRecord(info.oriFileMD5);
        }
        for (UploadRecord record : UploadMemCache.getInstance().getMemcache()) {
            // The same is done for upload records, keyed by oriFileMd5.
            UploadMemCache.getInstance().deleteRecord(record.oriFileMd5);
        }
        // The provider is registered under MediaStore.AUTHORITY, so the app's MediaStore queries
        // reach it and see only the rows this test inserts.
        deviceVideos = Robolectric.buildContentProvider(DeviceVideos.class).create(MediaStore.AUTHORITY).get();
        // The device list reads external storage, so the permission is granted up front for every
        // test.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void closeEditors() {
        // Their progress timers would go on posting.
        for (ActivityController<EditVideoActivity> editor : editors) {
            // The full pause, stop and destroy path is run so each editor shuts down as it would
            // when leaving.
            editor.pause().stop().destroy();
        }
    }

    // ---- 1. start an upload ----

    @Test
    public void uploadButtonAsksToLogInThenListsTheDeviceVideos() throws Exception {
        deviceVideo("Beach", 30, 480, 854);
        deviceVideo("Party", 40, 720, 1280);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // Before logIn there is no user, so the upload icon starts LoginActivity instead of the
        // list.
        main.findViewById(R.id.iv_upload).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // logIn sets the id and token directly, so the second tap finds a logged-in user without
        // going through the login screen.
        logIn();
        main.findViewById(R.id.iv_upload).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalVideoListActivity.class.getName(), list.getComponent().getClassName());
        LocalVideoListActivity videos = Robolectric.buildActivity(LocalVideoListActivity.class, list).setup().get();
        RecyclerView grid = videos.findViewById(R.id.recyclerView);
        // Both rows load asynchronously from the provider.
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Party", text(grid.getChildAt(0), R.id.tv_title));
        assertEquals("Beach", text(grid.getChildAt(1), R.id.tv_title));
    }

    // ---- 2. trim and cover ----

    @Test
    public void editorCutsTheChosenRangeTakesTheCoverFrameAndOpensPublish() throws Exception {
        File source = deviceVideo("Harbour", 30, 480, 854);
        EditVideoActivity edit = openEditor(source);
        // The whole 30 s is chosen at first, so the size shown is the full file size.
        assertEquals("已选择00:30   大小:" + KbMbUtils.getPrintSize(source.length()), chosen(edit));

        // The right handle dragged as far left as it goes: the 10 s minimum.
        VideoSeekBar cut = edit.findViewById(R.id.activity_edit_video_seek_bar_cut);
        // The centre of the right handle is dragged to x 0, and the range stops at 10 s, a third
        // of 30 s; hence the size shown is the file length divided by 3.
        drag(cut, cut.getRightSX() + cut.getSliderWidth() / 2, 0);
        assertEquals("已选择00:10   大小:" + KbMbUtils.getPrintSize((long) (source.length() / 3f)), chosen(edit));

        // The cover box dragged onto the last of the seven frames.
        VideoSeekBar cover = edit.findViewById(R.id.activity_edit_video_seek_bar_cover);
        // box is one frame's width. The drag moves the box's centre from box/2 to width - box/2 -
        // 2, which is 2 px short of the last box's centre, so the seventh frame's colour must end
        // up as the cover.
        int box = cover.getWidth() / 7;
        drag(cover, box / 2f, box / 2f + cover.getWidth() - box - 2);

        edit.findViewById(R.id.activity_edit_video_next_step_btn).performClick();
        // The toast reports the trimmed range in milliseconds, 0 to 10000.
        assertEquals("开始裁剪 - 开始: 0毫秒, 结束: 10000毫秒", ShadowToast.getTextOfLatestToast());
        Intent publish = nextStarted(edit);
        assertEquals(PublishVideoActivity.class.getName(), publish.getComponent().getClassName());
        assertTrue(edit.isFinishing());
        // The extra named oriFileMd5 carries the source's path, which is the task key (see
        // sourcePath).
        assertEquals(source.getPath(), publish.getStringExtra("oriFileMd5"));
        assertEquals(10000, publish.getIntExtra("video_duration", 0));
        File clip = new File(publish.getStringExtra("trimVideoPath"));
        assertEquals(new File(AppConfig.getInstance().getTempVideoDir()), clip.getParentFile());
        // The clip is parsed back with mp4parser, so the 10 s checked is the length of the file
        // written, not just the value in the extra.
        assertEquals(10000, durationMs(Files.readAllBytes(clip.toPath())));
        assertColor(FRAMES[6], BitmapFactory.decodeFile(publish.getStringExtra("cover")));
    }

    @Test
    public void videoUnder480x854OrShorterThan3sIsRefused() throws Exception {
        // One video is below the size limit and one is only 2 s long; both must be refused with
        // the same toast as soon as they open.
        for (File source : new File[]{deviceVideo("Small", 30, 360, 640), deviceVideo("Short", 2, 480, 854)}) {
            EditVideoActivity edit = openEditor(source);
            assertEquals("视频尺寸不符合规则", ShadowToast.getTextOfLatestToast());
            int toasts = ShadowToast.shownToastCount();
            edit.findViewById(R.id.activity_edit_video_next_step_btn).performClick();
            // Counting toasts shows that Next raised the refusal again, rather than the earlier
            // toast simply still being the latest.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("视频尺寸不符合规则", ShadowToast.getTextOfLatestToast());
            // One second is allowed to pass so that any delayed start would already have been
            // recorded.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertNull(shadowOf(edit).getNextStartedActivity());
        }
        // Neither video may leave a cut file behind in the temp directory.
        assertEquals(0, new File(AppConfig.getInstance().getTempVideoDir()).list().length);
    }

    @Test
    public void cutRangeStaysBetweenTenSecondsAndTwoMinutes() throws Exception {
        File source = deviceVideo("Match", 180, 480, 854);
        EditVideoActivity edit = openEditor(source);
        // A 180 s video opens with the 2 min maximum chosen, which is two thirds of the file.
        assertEquals("已选择02:00   大小:" + KbMbUtils.getPrintSize(source.length() * 2 / 3), chosen(edit));

        VideoSeekBar cut = edit.findViewById(R.id.activity_edit_video_seek_bar_cut);
        // The left handle is dragged to the far right, which shrinks the range to the 10 s
        // minimum; 10 of 180 s gives the file length divided by 18.
        drag(cut, cut.getLeftSX() + cut.getSliderWidth() / 2, cut.getWidth());
        assertEquals("已选择00:10   大小:" + KbMbUtils.getPrintSize(source.length() / 18), chosen(edit));
    }

    @Test
    public void failedTrimSaysSoAndNextWorksAgain() throws Exception {
        File source = deviceVideo("Gone", 30, 480, 854);
        EditVideoActivity edit = openEditor(source);
        // The file went after the device listed it, so it cannot be cut.
        assertTrue(source.delete());
        View next = edit.findViewById(R.id.activity_edit_video_next_step_btn);

        // The first Next fails, because its source is gone.
        next.performClick();
        waitFor(() -> "裁剪失败".equals(ShadowToast.getTextOfLatestToast()));
        // The second Next must start a new trim and fail again, which shows that the button still
        // works after a failure.
        next.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("开始裁剪"));
        waitFor(() -> "裁剪失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    // ---- 3. publish ----

    @Test
    public void publishUploadsTheClipAndCoverAndRegistersTheVideo() throws Exception {
        logIn();
        File clip = clip("island", 12, false);
        File cover = cover("island", FRAMES[2]);
        PublishVideoActivity publish = openPublish(publishIntent("Island", clip, cover, 12000));
        assertEquals(Arrays.asList("风景", "动漫", "游戏"), categories(publish));
        // Picking position 1 loads that category's tags into the flow layout.
        pick(publish, 1);
        assertEquals(Arrays.asList("热血", "治愈", "搞笑"), tags(publish));
        tap(publish, 0, 1, 2);
        ((EditText) publish.findViewById(R.id.activity_publish_video_et_title)).setText("Island");
        publish.findViewById(R.id.activity_publish_video_publish_tv).performClick();
        // The screen finishes as soon as publishing starts; the upload goes on in the background,
        // so awaitPublished waits on the task record.
        waitFor(publish::isFinishing);

        // The key is the source path from publishIntent, not a hash.
        StandInServer.Video video = awaitPublished("Island", sourcePath("Island"));
        assertTrue(server.requests().toString().contains("GET http://test.videoapp.example/category/list/ANDROID/1.0"));
        assertTrue(server.requests().toString().contains("GET http://server.videoapp.example/user/upload/token/ANDROID/1.0?_key="));
        StandInServer.Category anime = category("动漫");
        assertEquals(anime.id, video.catId);
        // All three tags were tapped, so the value sent is every key of the category's tag map,
        // joined with commas in that map's order.
        assertEquals(String.join(",", anime.tags.keySet()), video.tags);
        // timeLong is in seconds, derived from the 12000 ms extra.
        assertEquals(12, video.timeLong);
        assertEquals(clip.length(), video.size);
        assertEquals(video.downrl, server.uploads().get(0).url);
        // Exactly the clip's bytes went to the URL the video was registered with.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), server.uploads().get(0).data);
        // The cover is the only image uploaded, and it is stored as the same bytes.
        assertEquals(Arrays.asList(video.imgurl), server.images());
        assertArrayEquals(Files.readAllBytes(cover.toPath()), server.file(video.imgurl));
    }

    @Test
    public void publishAsksForTitleCategoryThreeTagsAndACover() throws Exception {
        logIn();
        File clip = clip("dunes", 12, false);
        PublishVideoActivity publish = openPublish(publishIntent("Dunes", clip, cover("dunes", FRAMES[3]), 12000));
        View send = publish.findViewById(R.id.activity_publish_video_publish_tv);
        send.performClick();
        // The title is checked first, before the category and the tags.
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) publish.findViewById(R.id.activity_publish_video_et_title)).setText("Dunes");
        send.performClick();
        assertEquals("至少选择一个分类", ShadowToast.getTextOfLatestToast());
        // The tags chosen in one category do not count for another.
        pick(publish, 0);
        tap(publish, 0, 1, 2);
        pick(publish, 2);
        tap(publish, 0, 1);
        send.performClick();
        // The category shown is the third, with only two of its tags tapped, so there are too few
        // tags.
        assertEquals("至少选择三个标签", ShadowToast.getTextOfLatestToast());

        // The editor found no cover frame.
        PublishVideoActivity noCover = openPublish(publishIntent("Dunes", clip, null, 12000));
        ((EditText) noCover.findViewById(R.id.activity_publish_video_et_title)).setText("Dunes");
        pick(noCover, 0);
        tap(noCover, 0, 1, 2);
        noCover.findViewById(R.id.activity_publish_video_publish_tv).performClick();
        // A null cover is caught at submit time.
        assertEquals("封面路径不能为空", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Validation fails before any upload starts, so no upload token is ever requested.
        assertFalse(server.requests().toString().contains("/user/upload/token"));
    }

    @Test
    public void playIconPreviewsTheClipAndBackDeletesClipAndCover() throws Exception {
        File clip = clip("creek", 12, false);
        File cover = cover("creek", FRAMES[1]);
        PublishVideoActivity publish = openPublish(publishIntent("Creek", clip, cover, 12000));

        publish.findViewById(R.id.activity_publish_video_play_iv).performClick();
        // assertPlays checks that the preview is started for this clip and that it actually plays.
        assertPlays(clip, shadowOf(publish).getNextStartedActivity());

        publish.findViewById(R.id.iv_back).performClick();
        assertTrue(publish.isFinishing());
        // Leaving by back removes both the clip and the cover the editor made.
        assertFalse(clip.exists());
        assertFalse(cover.exists());
    }

    // ---- 4. my uploads ----

    @Test
    public void myUploadsFollowsTheUploadLiveAndPullShowsTheReview() throws Exception {
        logIn();
        MainActivity main = mePage();
        // big uses PCM key frames every 2 s, which makes the file large enough for the upload to
        // report several progress steps.
        publishClip(clip("harbour", 16, true), "Harbour");
        SketchActivity sketch = openMyUploads(main);
        assertEquals("Harbour", text(row(sketch), R.id.tv_name));

        List<Integer> shown = new ArrayList<>();
        // Each poll records a percentage it has not seen before, until the finished text shows.
        waitFor(() -> {
            Matcher uploading = UPLOADING.matcher(text(row(sketch), R.id.tv_state));
            if (uploading.matches() && !shown.contains(Integer.valueOf(uploading.group(1)))) {
                shown.add(Integer.valueOf(uploading.group(1)));
            }
            return "上传完成，等待审核".equals(text(row(sketch), R.id.tv_state));
        });
        // At least three distinct values, each higher than the one before, show that progress was
        // displayed live and never went backwards.
        assertTrue("progress shown " + shown, shown.size() >= 3);
        for (int i = 1; i < shown.size(); i++) {
            assertTrue("progress shown " + shown, shown.get(i) > shown.get(i - 1));
        }

        // The review status is changed on the server, and only a pull to refresh makes the list
        // fetch it.
        server.setVideoStatus(video("Harbour").id, StandInServer.PASSED);
        pull(sketch);
        waitFor(() -> "恭喜~您的视频已通过审核".equals(text(row(sketch), R.id.tv_state)));
    }

    @Test
    public void tapPausesTheUploadAndAnotherTapResumesIt() throws Exception {
        logIn();
        MainActivity main = mePage();
        File clip = clip("river", 16, true);
        publishClip(clip, "River");
        SketchActivity sketch = openMyUploads(main);
        // The wait for more than 0% ensures that the tap pauses an upload already in progress.
        waitFor(() -> percent(row(sketch)) > 0);

        row(sketch).performClick();
        waitFor(() -> text(row(sketch), R.id.tv_state).startsWith("任务已停止, 点击重试"));
        // The row's pause icon must carry upload_con's resource id, written as text, as its tag.
        assertEquals(String.valueOf(R.drawable.upload_con), row(sketch).findViewById(R.id.iv_pause).getTag());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(row(sketch), R.id.tv_state).startsWith("任务已停止, 点击重试"));
        // While paused, no upload reaches the server even after a second.
        assertTrue(server.uploads().isEmpty());

        row(sketch).performClick();
        waitFor(() -> "上传完成，等待审核".equals(text(row(sketch), R.id.tv_state)));
        // Resuming completes the upload, and the server holds the clip byte for byte at the
        // registered URL.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), server.file(video("River").downrl));
    }

    @Test
    public void coverTapPlaysTheClipAndEditModeDeletesTaskRecordAndFiles() throws Exception {
        logIn();
        MainActivity main = mePage();
        File clip = clip("lake", 12, false);
        File cover = cover("lake", FRAMES[4]);
        String key = publishClip(clip, cover, "Lake");
        // The task is finished first, so the deletion acts on a completed task.
        awaitPublished("Lake", key);
        SketchActivity sketch = openMyUploads(main);

        row(sketch).findViewById(R.id.iv_video).performClick();
        assertPlays(clip, shadowOf(sketch).getNextStartedActivity());

        TextView edit = sketch.findViewById(R.id.tv_edit);
        // Tapping edit switches the list into edit mode, and the button text changes to "完成".
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        waitFor(() -> row(sketch).findViewById(R.id.iv_action).getVisibility() == View.VISIBLE);
        row(sketch).findViewById(R.id.iv_action).performClick();
        // Once the only task is deleted, the empty view replaces the list.
        waitFor(() -> sketch.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
        assertEquals("当前没有上传任务", text(sketch.findViewById(R.id.rl_empty), R.id.tv_empty));
        assertFalse(clip.exists());
        assertFalse(cover.exists());
        assertNull(UploadMemCache.getInstance().getRecord(key));
        assertNull(ResInfoMemCache.getInstance().getRecord(key));
        // The database delete completes asynchronously, so it is waited for, unlike the two
        // caches.
        waitFor(() -> BaseDataDb.getInstance().syncFetchRecord(key) == null);
    }

    // ---- from the device list to a published record ----

    @Test
    public void videoGoesFromTheDeviceListToAPublishedRecord() throws Exception {
        logIn();
        File source = deviceVideo("Sunset", 30, 480, 854);
        // The list is built without an intent, as it would be when opened directly.
        LocalVideoListActivity list = Robolectric.buildActivity(LocalVideoListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();

        EditVideoActivity edit = openEditor(shadowOf(list).getNextStartedActivity());
        // Next is pressed without any drag, so the whole 30 s is kept and the cover box is still
        // on the first frame.
        edit.findViewById(R.id.activity_edit_video_next_step_btn).performClick();
        PublishVideoActivity publish = openPublish(nextStarted(edit));
        // Position 2 is "游戏", which is looked up again below to compare ids and tags.
        pick(publish, 2);
        tap(publish, 0, 1, 2);
        ((EditText) publish.findViewById(R.id.activity_publish_video_et_title)).setText("Sunset");
        publish.findViewById(R.id.activity_publish_video_publish_tv).performClick();

        StandInServer.Video video = awaitPublished("Sunset", source.getPath());
        StandInServer.Category game = category("游戏");
        assertEquals(game.id, video.catId);
        assertEquals(String.join(",", game.tags.keySet()), video.tags);
        assertEquals(30, video.timeLong);
        assertEquals(1, server.uploads().size());
        assertEquals(video.downrl, server.uploads().get(0).url);
        // The uploaded bytes must be the full 30 s video, since nothing was trimmed.
        assertEquals(30000, durationMs(server.uploads().get(0).data));
        assertEquals(Arrays.asList(video.imgurl), server.images());
        byte[] coverImage = server.file(video.imgurl);
        assertColor(FRAMES[0], BitmapFactory.decodeByteArray(coverImage, 0, coverImage.length));
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void logIn() {
        StandInServer.User user = server.users().get(0);
        UserUtils.setUserId(user.id);
        UserUtils.setToken(server.login(user.id));
    }

    /**
     * A video on the device: a real MP4 in Movies, listed in MediaStore (newest last added), and
     * what the device reports about it: size, length, seven frames, playback.
     */
    private File deviceVideo(String title, int seconds, int width, int height) throws IOException {
        File file = new File(sourcePath(title));
        file.getParentFile().mkdirs();
        // The frames here are grey, with a key frame every 5 s; the seven colours come only from
        // the shadow frames below.
        Mp4Maker.write(file, width, height, seconds, 5, false);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getPath());
        row.put(MediaStore.Video.Media.TITLE, title);
        // MediaStore's duration is in milliseconds.
        row.put(MediaStore.Video.Media.DURATION, seconds * 1000);
        row.put(MediaStore.Video.Media.SIZE, file.length());
        row.put(MediaStore.Video.Media.DATE_MODIFIED, modified++);
        deviceVideos.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);

        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        for (int i = 0; i < FRAMES.length; i++) {
            // Frame i is registered at i sevenths of the length, in microseconds. For 30 s, 30000
            // / 7 = 4285 ms, so frame 6 is at 25710 ms, registered as 25710000 µs.
            ShadowMediaMetadataRetriever.addFrame(source, i * (seconds * 1000 / 7) * 1000L, frame(FRAMES[i]));
        }
        playable(file, seconds * 1000);
        return file;
    }

    /**
     * A frame in one colour, as large as a thumbnail of the editor's strips (a seventh of the
     * screen's width, 56dp high): ThumbnailUtils returns such a frame itself instead of recycling
     * it, which matters because the shadow hands out the same Bitmap each time where a device
     * decodes a new one.
     */
    private static Bitmap frame(int color) {
        DisplayMetrics metrics = app().getResources().getDisplayMetrics();
        // For example, on a 360 dp screen at density 2, widthPixels is 720, which gives frames 102
        // × 112 px.
        Bitmap frame = Bitmap.createBitmap(metrics.widthPixels / 7, Math.round(56 * metrics.density), Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        // The filled bitmap is returned as an immutable copy.
        return frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The device plays the file: it is prepared 200 ms after it is opened. */
    private static void playable(File file, int durationMs) {
        // MediaInfo takes the duration and then the preparation delay, both in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 200));
    }

    /** The length of the MP4's first track, in ms. */
    private static long durationMs(byte[] mp4) throws IOException {
        Track track = MovieCreator.build(new MemoryDataSourceImpl(mp4)).getTracks().get(0);
        // The track's duration is in timescale units; for example, 10000 units at timescale 1000
        // gives 10000 ms.
        return track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
    }

    /** The editor, opened on the video as the device list gives it. */
    private EditVideoActivity openEditor(File source) throws Exception {
        VideoInfo picked = null;
        // The app's own getLocalVideos is used so that the VideoInfo is the one the list would
        // pass; if no entry has this path, picked stays null.
        for (VideoInfo video : LocalVideoListActivity.getLocalVideos(app())) {
            if (video.getFilePath().equals(source.getPath())) {
                picked = video;
            }
        }
        return openEditor(new Intent(app(), EditVideoActivity.class).putExtra("video", picked));
    }

    /** Opens the editor and waits until playback started and it shows the initial range. */
    private EditVideoActivity openEditor(Intent intent) throws Exception {
        ActivityController<EditVideoActivity> editor = Robolectric.buildActivity(EditVideoActivity.class, intent).setup();
        editors.add(editor);
        EditVideoActivity edit = editor.get();
        // The chosen-range text stays empty until the editor has set up the initial range.
        waitFor(() -> !chosen(edit).isEmpty());
        return edit;
    }

    private static String chosen(EditVideoActivity edit) {
        return ((TextView) edit.findViewById(R.id.activity_edit_video_chosen_time_tv)).getText().toString();
    }

    /** A finger drag along the middle of the view from x to x. */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten equal moves, 10 ms apart, are followed by ACTION_UP at 110 ms. From 0 to 100 the
        // moves land at x 10, 20, and so on up to 100.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // peek waits without consuming the intent; get then takes it off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A trimmed clip where the editor puts it: 480x854, one key frame in five, or big ones. */
    private static File clip(String name, int seconds, boolean big) throws IOException {
        File clip = new File(AppConfig.getInstance().getTempVideoDir(), name + "_cut.mp4");
        // big gives a key frame every 2 s made of PCM macroblocks, which makes the file much
        // larger; otherwise there is a grey key frame every 5 s.
        Mp4Maker.write(clip, 480, 854, seconds, big ? 2 : 5, big);
        playable(clip, seconds * 1000);
        return clip;
    }

    /** A cover image where the editor puts it. */
    private static File cover(String name, int color) throws IOException {
        File cover = new File(new File(AppConfig.getInstance().getRootDir(), "image"), name + ".jpg");
        cover.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cover);
        // JPEG at quality 90 does not keep colours exactly, which is why assertColor allows a
        // tolerance.
        frame(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return cover;
    }

    /** Where the device video of this title is; the key of its upload task. */
    private static String sourcePath(String title) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), title + ".mp4").getPath();
    }

    /** The publish screen as the editor opens it for a clip cut from the device video of this title. */
    private static Intent publishIntent(String title, File clip, File cover, int durationMs) {
        // A null cover is put as a null extra, so the screen sees no cover path.
        return new Intent(app(), PublishVideoActivity.class)
                .putExtra("cover", cover == null ? null : cover.getPath())
                .putExtra("oriFileMd5", sourcePath(title))
                .putExtra("trimVideoPath", clip.getPath())
                .putExtra("video_duration", durationMs);
    }

    /** Opens the publish screen and waits for its categories. */
    private static PublishVideoActivity openPublish(Intent intent) throws Exception {
        PublishVideoActivity publish = Robolectric.buildActivity(PublishVideoActivity.class, intent).setup().get();
        GridView grid = publish.findViewById(R.id.activity_publish_video_category_gv);
        waitFor(() -> grid.getChildCount() == 3);
        return publish;
    }

    private static List<String> categories(PublishVideoActivity publish) {
        GridView grid = publish.findViewById(R.id.activity_publish_video_category_gv);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void pick(PublishVideoActivity publish, int position) {
        GridView grid = publish.findViewById(R.id.activity_publish_video_category_gv);
        // The position is passed as both position and id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static List<String> tags(PublishVideoActivity publish) {
        TagFlowLayout tags = publish.findViewById(R.id.activity_publish_video_tag_fl);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            titles.add(text(tags.getChildAt(i), R.id.item_publish_video_tag_title));
        }
        return titles;
    }

    private static void tap(PublishVideoActivity publish, int... tagPositions) {
        TagFlowLayout tags = publish.findViewById(R.id.activity_publish_video_tag_fl);
        for (int position : tagPositions) {
            tags.getChildAt(position).performClick();
        }
    }

    /** Publishes the clip with a cover, in the first category with its first three tags; the task's key. */
    private String publishClip(File clip, String title) throws Exception {
        // The cover uses FRAMES[5], colour code 0xff00897b.
        return publishClip(clip, cover(title, FRAMES[5]), title);
    }

    private String publishClip(File clip, File cover, String title) throws Exception {
        Intent intent = publishIntent(title, clip, cover, 12000);
        PublishVideoActivity publish = openPublish(intent);
        // Position 0 with its first three tags passes every check of the form.
        pick(publish, 0);
        tap(publish, 0, 1, 2);
        ((EditText) publish.findViewById(R.id.activity_publish_video_et_title)).setText(title);
        publish.findViewById(R.id.activity_publish_video_publish_tv).performClick();
        waitFor(publish::isFinishing);
        // The returned key is the source path, which UploadMemCache uses as the record key.
        return intent.getStringExtra("oriFileMd5");
    }

    /** The video the stand-in registered with this title, once the task of this key has finished. */
    private StandInServer.Video awaitPublished(String title, String key) throws Exception {
        waitFor(() -> {
            UploadRecord record = UploadMemCache.getInstance().getRecord(key);
            // The record may not exist yet right after publishing, hence the null check before
            // reading its state.
            return record != null && record.state == TaskState.SUCC.state;
        });
        return video(title);
    }

    private StandInServer.Video video(String title) {
        for (StandInServer.Video video : server.videos()) {
            if (title.equals(video.title)) {
                return video;
            }
        }
        return null;
    }

    private StandInServer.Category category(String title) {
        for (StandInServer.Category category : server.categories()) {
            if (title.equals(category.title)) {
                return category;
            }
        }
        return null;
    }

    /** The home screen on its Me page. */
    private static MainActivity mePage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The view with id 101 moves to page 1, which holds the my-uploads entry.
        main.findViewById(101).performClick();
        return main;
    }

    private static SketchActivity openMyUploads(MainActivity main) throws Exception {
        main.findViewById(R.id.rl_my_upload).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SketchActivity.class.getName(), intent.getComponent().getClassName());
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        // The tests here publish one clip each, so the list is ready once it has one row.
        waitFor(() -> ((RecyclerView) sketch.findViewById(R.id.recyclerView)).getChildCount() == 1);
        return sketch;
    }

    /** The only row of the task list. */
    private static View row(SketchActivity sketch) {
        // getChildAt(0) is the first child currently laid out, which is the only task here.
        return ((RecyclerView) sketch.findViewById(R.id.recyclerView)).getChildAt(0);
    }

    /** The percentage an uploading row shows, or -1. */
    private static int percent(View row) {
        Matcher uploading = UPLOADING.matcher(text(row, R.id.tv_state));
        // The row's state text must match the whole pattern; any other state gives -1.
        return uploading.matches() ? Integer.parseInt(uploading.group(1)) : -1;
    }

    /** A finger pull down on the list, from its top; then waits till the header closes. */
    private static void pull(SketchActivity sketch) throws Exception {
        View frame = sketch.findViewById(R.id.ptr_list_view);
        View list = sketch.findViewById(R.id.recyclerView);
        long t = SystemClock.uptimeMillis();
        float x = frame.getWidth() / 2f;
        // The finger goes down 20 px below the frame's top and moves down 60 px per step, 600 px
        // in all, ending at y 620.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 20 + i * 60, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, 620, 0));
        // A non-zero translation shows that the header was really pulled out.
        assertTrue("the pull did not move the list", list.getTranslationY() != 0);
        // Translation returning to 0 means the refresh finished and the header closed.
        waitFor(() -> list.getTranslationY() == 0);
    }

    /** The started local preview plays the file. */
    private static void assertPlays(File file, Intent preview) throws Exception {
        assertEquals(LocalVideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview must be told that the file is local.
        assertTrue(preview.getBooleanExtra("local", false));
        assertEquals(file.getPath(), ((VideoInfo) preview.getSerializableExtra("video")).getFilePath());
        LocalVideoPreviewActivity player = Robolectric.buildActivity(LocalVideoPreviewActivity.class, preview).setup().get();
        IjkVideoView view = player.findViewById(R.id.small_videoview);
        // The wait covers the 200 ms preparation delay set by playable.
        waitFor(view::isPlaying);
    }

    private static void assertColor(int expected, Bitmap image) {
        // The centre pixel is sampled, away from the edges of the image.
        int actual = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // Shifts 0, 8 and 16 compare the blue, green and red bytes, each within 12, to allow for
        // JPEG loss; alpha is not compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue("colour " + Integer.toHexString(actual) + ", not " + Integer.toHexString(expected),
                    Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 12);
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // ---- the editor's strips ----

    @Test
    public void stripKeepsItsThumbnailsThroughAnotherLayoutPass() throws Exception {
        EditVideoActivity edit = openEditor(deviceVideo("Meadow", 30, 480, 854));
        VideoSeekBar cut = edit.findViewById(R.id.activity_edit_video_seek_bar_cut);
        // The wait lasts until thumbnail 5 is drawn, so every thumbnail has been loaded.
        waitFor(() -> strip(cut, 5) == FRAMES[5]);
        cut.requestLayout();
        // The extra layout pass must not clear the thumbnails already drawn.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Integer.toHexString(FRAMES[3]), Integer.toHexString(strip(cut, 3)));
    }

    @Test
    public void coverBoxDraggedPastTheEdgeStopsThere() throws Exception {
        EditVideoActivity edit = openEditor(deviceVideo("Glacier", 30, 480, 854));
        VideoSeekBar cover = edit.findViewById(R.id.activity_edit_video_seek_bar_cover);
        int box = cover.getWidth() / 7;
        // Far past the right edge, then back by one box: the box is on the sixth frame.
        drag(cover, box / 2f, cover.getWidth() * 2);
        // The second drag grabs the last box at its centre and moves it back by one box.
        drag(cover, cover.getWidth() - box / 2f, cover.getWidth() - box * 1.5f);
        edit.findViewById(R.id.activity_edit_video_next_step_btn).performClick();
        assertColor(FRAMES[5], BitmapFactory.decodeFile(nextStarted(edit).getStringExtra("cover")));
    }

    @Test
    public void rangeDraggedPastTheLeftEdgeKeepsItsLength() throws Exception {
        EditVideoActivity edit = openEditor(deviceVideo("Canyon", 30, 480, 854));
        VideoSeekBar cut = edit.findViewById(R.id.activity_edit_video_seek_bar_cut);
        // A third of the width stands for 10 s of the 30 s video.
        float third = cut.getWidth() / 3f;
        // Moving the left handle by a third makes the range 10 to 30 s, which is 20 s long.
        drag(cut, cut.getSliderWidth() / 2, cut.getSliderWidth() / 2 + third);
        assertTrue(chosen(edit), chosen(edit).startsWith("已选择00:20 "));
        // Grabbed in its middle and moved left in steps longer than the room left of it.
        drag(cut, 2 * third, 2 * third - 1000);
        assertEquals(0, cut.getLeftSX(), 0);
        assertTrue(chosen(edit), chosen(edit).startsWith("已选择00:20 "));
        assertEquals(20000, cut.getEndTime(), 1);
    }

    /** The colour in the middle of thumbnail i of a strip, as the strip draws it. */
    private static int strip(VideoSeekBar bar, int i) {
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        // The sample is at the centre of thumbnail i, at width/7 × i + width/14; for example, with
        // a width of 700 and i = 3, x is 350.
        return drawn.getPixel(bar.getWidth() / 7 * i + bar.getWidth() / 14, bar.getHeight() / 2);
    }

    // ---- publish and my uploads ----

    @Test
    public void categoryChosenAfterTheGridScrolledUnmarksTheCellChosenBefore() throws Exception {
        for (int i = 0; i < 60; i++) {
            // The 60 extra categories make the grid scroll, so its cells get recycled for other
            // positions.
            server.addCategory("C" + i, "a", "b", "c");
        }
        PublishVideoActivity publish = Robolectric.buildActivity(PublishVideoActivity.class,
                publishIntent("Many", new File("many.mp4"), null, 12000)).setup().get();
        GridView grid = publish.findViewById(R.id.activity_publish_video_category_gv);
        // More than eight cells means the grid has laid out enough cells to scroll through.
        waitFor(() -> grid.getChildCount() > 8);
        int gray = publish.getResources().getColor(R.color.color_gray_e8);
        int marked = publish.getResources().getColor(R.color.home_activity_top);

        choose(grid, 5);
        scrollTo(grid, 4);
        // Picking 4 must unmark 5.
        choose(grid, 4);
        assertEquals(gray, cellColor(grid, 5));
        int last = grid.getLastVisiblePosition();
        // The last visible cell is picked and then scrolled away from, so its cell may be reused
        // for another position.
        choose(grid, last);
        scrollTo(grid, 0);
        choose(grid, 0);
        assertEquals(marked, cellColor(grid, 0));
        scrollTo(grid, last);
        // Scrolled back, the earlier pick must show unmarked, even though a recycled cell is drawn
        // there.
        assertEquals(gray, cellColor(grid, last));
    }

    @Test
    public void pullDownOnAScrolledTaskListScrollsItBackUp() throws Exception {
        for (int i = 0; i < 12; i++) {
            ResDbInfo info = new ResDbInfo();
            info.oriFileMD5 = "task" + i;
            info.title = "Task " + i;
            // Twelve finished tasks are put straight into both caches, enough for the list to
            // scroll.
            ResInfoMemCache.getInstance().updateRecord(info);
            UploadRecord record = new UploadRecord();
            record.oriFileMd5 = info.oriFileMD5;
            record.state = TaskState.SUCC.state;
            UploadMemCache.getInstance().updateRecord(record);
        }
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class).setup().get();
        RecyclerView list = sketch.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() > 0);
        // The list is scrolled down 3000 px, and the offset reached is kept to compare with later.
        list.scrollBy(0, 3000);
        int scrolled = list.computeVerticalScrollOffset();
        assertTrue(scrolled > 0);

        View frame = sketch.findViewById(R.id.ptr_list_view);
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, 100 + i * 30, 0));
        }
        // The header must not show: the translation stays 0 while the offset shrinks.
        assertEquals(0, list.getTranslationY(), 0);
        assertTrue(list.computeVerticalScrollOffset() < scrolled);
        // The gesture is ended with ACTION_UP so the frame is not left in the middle of a pull.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private static void choose(GridView grid, int position) {
        // Child views are indexed from the first visible position, so the position is shifted to
        // find its cell.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    private static void scrollTo(GridView grid, int position) {
        grid.setSelection(position);
        // setSelection only requests the change, and idling the looper lets the grid lay out at
        // the new position.
        ShadowLooper.idleMainLooper();
        assertTrue(position >= grid.getFirstVisiblePosition() && position <= grid.getLastVisiblePosition());
    }

    private static int cellColor(GridView grid, int position) {
        // The cast assumes the cell's background is a ColorDrawable.
        return ((ColorDrawable) grid.getChildAt(position - grid.getFirstVisiblePosition()).getBackground()).getColor();
    }
}
