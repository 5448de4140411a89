/*
 * Drives the app's local-video screens, live wallpaper, desktop sound and wallpaper stop controls
 * under Robolectric, checking started intents, LitePal rows, toasts, dialogs and MediaPlayer
 * shadow states. Tests open screens through start, which records each controller, and a create
 * listener set before each test collects every MediaPlayer made, so the newest player is the
 * list's last entry. Video files are tiny byte files registered with ShadowMediaPlayer as DURATION
 * ms long; download, device-video and PlayInfo rows are seeded before the screens open, so each
 * test seeds, then opens, then taps. After each test activities are torn down newest first and the
 * engines destroyed.
 */
package com.evdavan.lh.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.lh.DeviceVideos;
import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.LocalVideoAndDownloadActivity;
import com.evdavan.lh.activity.LocalVideoPreviewActivity;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.activity.SearchActivity;
import com.evdavan.lh.activity.SettingActivity;
import com.evdavan.lh.activity.VideoPreviewActivity;
import com.evdavan.lh.activity.fragment.DownVideoFragment;
import com.evdavan.lh.dialog.DeleteDialog;
import com.evdavan.lh.media.IjkVideoView;
import com.evdavan.lh.model.PlayInfo;
import com.evdavan.lh.model.SystemSetInfo;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.service.VideoLiveWallpaper;
import com.evdavan.lh.utils.AbSharedUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Issue 8: local files, downloaded and device videos, the local preview, the live wallpaper, its
 * desktop sound and stopping it.
 */
public class LocalVideoTest extends StandInTest {

    /**
     * Length in ms given to every registered media source; the looping test idles one and a half
     * times this to get past the end.
     */
    private static final int DURATION = 1000;
    /**
     * Filled in creation order by the listener set in watchPlayers; startWallpaper and the switch
     * test read the last entry as the newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<WallpaperService.Engine> engines = new ArrayList<>();
    /**
     * Controllers recorded by start, walked backwards after the test.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // The listener is set again before each test so players made while screens and engines
        // start land in this test's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Screens and engines end with the test, as the ones before a new start do on a device. */
    @After
    public void destroyActivitiesAndEngines() {
        // Walks from the last started activity to the first, taking each through pause, stop and
        // destroy.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        for (WallpaperService.Engine engine : engines) {
            engine.onDestroy();
        }
    }

    // ---- 1. Local files ----

    @Test
    public void localFilesOpenFromHomeAndMeAndTabsAndSwipesSwitchPages() {
        MainActivity main = start(MainActivity.class, null);
        // The download icon in the home header and the local-file row each start the local-files
        // screen; the first intent is kept to start that screen below.
        main.findViewById(R.id.item_home_top_iv_downlaod).performClick();
        Intent fromHome = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalVideoAndDownloadActivity.class.getName(), fromHome.getComponent().getClassName());
        main.findViewById(R.id.rl_local_file).performClick();
        assertEquals(LocalVideoAndDownloadActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Activity local = start(LocalVideoAndDownloadActivity.class, fromHome);
        ViewPager pager = local.findViewById(R.id.viewpager);
        // The right title tab selects page 1, the device videos, and the left one page 0, the
        // downloads.
        local.findViewById(R.id.tv_title_right).performClick();
        assertSelected(local, 1);
        local.findViewById(R.id.tv_title_left).performClick();
        assertSelected(local, 0);
        // -1 drags toward the next page, moving the pager from 0 to 1; 1 drags it back.
        swipe(pager, -1);
        assertSelected(local, 1);
        swipe(pager, 1);
        assertSelected(local, 0);
    }

    // ---- 2. Downloaded videos ----

    @Test
    public void downloadsListTheStoredFilesDropRowsOfLostOnesAndPlayATappedOne() throws Exception {
        // Two rows share one title, but only kept.mp4 is written to disk; lost.mp4 never exists.
        File kept = videoFile("kept.mp4");
        saveDownload("Harbour fog", kept);
        saveDownload("Harbour fog", new File(kept.getParentFile(), "lost.mp4"));
        LocalVideoAndDownloadActivity local = openLocalFiles();
        RecyclerView grid = grid(local, 0);
        // Opening the list shows one title and also deletes the row whose file is missing, leaving
        // only kept's path stored.
        assertEquals(Collections.singletonList("Harbour fog"), titles(grid));
        assertEquals(Collections.singletonList(kept.getPath()), storedPaths());

        tap(grid, 0);
        Intent play = shadowOf(local).getNextStartedActivity();
        assertEquals(LocalVideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(kept.getPath(), ((VideoInfo) play.getSerializableExtra("video")).getFilePath());
        // The default is true, so reading false proves the extra was set to false for a download.
        assertFalse(play.getBooleanExtra("local", true));
    }

    @Test
    public void downVideoFragmentAlsoDropsOnlyTheRowOfALostFile() throws Exception {
        File kept = videoFile("kept.mp4");
        saveDownload("Harbour fog", kept);
        saveDownload("Harbour fog", new File(kept.getParentFile(), "lost.mp4"));
        FragmentActivity host = start(FragmentActivity.class, null);
        // commitNow creates the fragment synchronously, so its pruning is done before the
        // assertion.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DownVideoFragment()).commitNow();
        assertEquals(Collections.singletonList(kept.getPath()), storedPaths());
    }

    @Test
    public void withOnlyLostFilesTheEmptyPanelShowsAndItsButtonCloses() throws Exception {
        // The only row points at a file that was never written.
        saveDownload("Lost", new File(Environment.getExternalStorageDirectory(), "lost.mp4"));
        LocalVideoAndDownloadActivity local = openLocalFiles();
        // The empty panel sits in the grid's parent, the page's own layout.
        View panel = ((View) grid(local, 0).getParent()).findViewById(R.id.ll_reload);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, grid(local, 0).getVisibility());
        assertTrue(storedPaths().isEmpty());
        // The panel's button finishes the whole screen, not just the page.
        panel.findViewById(R.id.btn_reload).performClick();
        assertTrue(local.isFinishing());
    }

    @Test
    public void aDownloadWhoseFileWentSinceSaysSoAndOpensTheOnlinePlayer() throws Exception {
        File file = videoFile("gone.mp4");
        saveDownload("Gone", file);
        LocalVideoAndDownloadActivity local = openLocalFiles();
        // The file is deleted after the list loaded, so the row still shows and only the tap finds
        // it gone.
        assertTrue(file.delete());
        tap(grid(local, 0), 0);
        assertEquals("文件已丢失，需要重新下载", ShadowToast.getTextOfLatestToast());
        Intent online = shadowOf(local).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), online.getComponent().getClassName());

        // The online player gets the same VideoInfo; its downrl is registered as playable and
        // Wi-Fi made active before that player opens.
        VideoInfo video = (VideoInfo) online.getSerializableExtra("video");
        playable(video.getDownrl());
        wifi();
        VideoPreviewActivity player = start(VideoPreviewActivity.class, online);
        IjkVideoView view = player.findViewById(R.id.small_videoview);
        waitFor(view::isPlaying);
        assertEquals("Gone", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
    }

    // ---- 3. Device videos ----

    @Test
    public void deviceVideosListMediaStoreFilesNewestFirstAndPlayATappedOne() throws Exception {
        File older = videoFile("older.mp4");
        File newer = videoFile("newer.mp4");
        // 100 and 200 are date-modified values; newer has the larger one, so it must list first.
        deviceVideos(older, 100, newer, 200);
        LocalVideoAndDownloadActivity local = openLocalFiles();
        // The device page asks for storage as soon as the screen opens, so the grant is answered
        // before switching to page 1.
        answerStoragePermission(local, PackageManager.PERMISSION_GRANTED);
        local.findViewById(R.id.tv_title_right).performClick();
        RecyclerView grid = grid(local, 1);
        // Titles come from the TITLE column, the file name without .mp4.
        assertEquals(Arrays.asList("newer", "older"), titles(grid));

        tap(grid, 0);
        Intent play = shadowOf(local).getNextStartedActivity();
        assertEquals(newer.getPath(), ((VideoInfo) play.getSerializableExtra("video")).getFilePath());
        LocalVideoPreviewActivity preview = start(LocalVideoPreviewActivity.class, play);
        // Runs the main looper's posted work so the player has started before isPlaying is read.
        ShadowLooper.idleMainLooper();
        assertTrue(((IjkVideoView) preview.findViewById(R.id.small_videoview)).isPlaying());
        // The delete row stays hidden for a device video.
        assertEquals(View.GONE, preview.findViewById(R.id.rl_delete).getVisibility());
    }

    @Test
    public void withStorageDeniedTheDevicePageShowsItsEmptyPanel() throws Exception {
        deviceVideos(videoFile("any.mp4"), 100, videoFile("other.mp4"), 200);
        LocalVideoAndDownloadActivity local = openLocalFiles();
        // Here the tab is never clicked; the denial alone must leave the device page empty.
        answerStoragePermission(local, PackageManager.PERMISSION_DENIED);
        RecyclerView grid = grid(local, 1);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, ((View) grid.getParent()).findViewById(R.id.ll_reload).getVisibility());
    }

    // ---- 4. Local preview ----

    @Test
    public void previewLoopsAndDeletingADownloadRemovesRowAndFileAndTheListReloads() throws Exception {
        File keep = videoFile("keep.mp4");
        File drop = videoFile("drop.mp4");
        saveDownload("Harbour fog", keep); // two users' videos with one title
        saveDownload("Harbour fog", drop);
        LocalVideoAndDownloadActivity local = openLocalFiles();
        // Taps the second row, which the path check below shows is drop.mp4.
        tap(grid(local, 0), 1);
        Intent play = shadowOf(local).getNextStartedActivity();
        assertEquals(drop.getPath(), ((VideoInfo) play.getSerializableExtra("video")).getFilePath());
        LocalVideoPreviewActivity preview = start(LocalVideoPreviewActivity.class, play);
        IjkVideoView view = preview.findViewById(R.id.small_videoview);
        ShadowLooper.idleMainLooper();
        assertTrue(view.isPlaying());
        // 1000 * 3 / 2 = 1500 ms, half a play past the 1000 ms end, so still playing means the
        // video looped.
        ShadowLooper.idleMainLooper(DURATION * 3 / 2, TimeUnit.MILLISECONDS); // past the end: it starts again
        assertTrue(view.isPlaying());

        preview.findViewById(R.id.rl_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof DeleteDialog && ask.isShowing());
        // tv_sumbit is the dialog's confirm button.
        ask.findViewById(R.id.tv_sumbit).performClick();
        // keep has the same title but a different path, and it must survive with its row, so the
        // delete goes by the played file rather than the title.
        assertFalse(drop.exists());
        assertTrue(keep.exists());
        assertEquals(Collections.singletonList(keep.getPath()), storedPaths());
        assertTrue(preview.isFinishing());

        // Hands the preview's result back to the list screen as a device would on return; the list
        // then reloads to the remaining row.
        shadowOf(local).receiveResult(play, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(Collections.singletonList("Harbour fog"), titles(grid(local, 0)));
    }

    @Test
    public void deletingTheLastDownloadLeavesTheEmptyPanel() throws Exception {
        saveDownload("Only", videoFile("only.mp4"));
        LocalVideoAndDownloadActivity local = openLocalFiles();
        tap(grid(local, 0), 0);
        Intent play = shadowOf(local).getNextStartedActivity();
        LocalVideoPreviewActivity preview = start(LocalVideoPreviewActivity.class, play);
        preview.findViewById(R.id.rl_delete).performClick();
        // Confirms the delete of the only download.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sumbit).performClick();

        // After the result arrives the reload finds no rows, so the panel replaces the grid.
        shadowOf(local).receiveResult(play, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        RecyclerView grid = grid(local, 0);
        assertEquals(View.VISIBLE, ((View) grid.getParent()).findViewById(R.id.ll_reload).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    // ---- 5. Set as wallpaper ----

    @Test
    public void previewSetAsWallpaperStoresPlayInfoAsksTheChooserAndTheWallpaperLoopsItSilently() throws Exception {
        File file = videoFile("wall.mp4");
        LocalVideoPreviewActivity preview = previewDownload("Wall", file);
        // tv_anim is the set-as-wallpaper control: it stores one PlayInfo row with the file and
        // title, then starts the live-wallpaper chooser.
        preview.findViewById(R.id.tv_anim).performClick();
        List<PlayInfo> rows = DataSupport.findAll(PlayInfo.class);
        assertEquals(1, rows.size());
        assertEquals(file.getPath(), rows.get(0).getFilePath());
        assertEquals("Wall", rows.get(0).getTitle());
        assertChooserAsked(preview);

        // startWallpaper plays the system's part after the user picks the wallpaper.
        MediaPlayer wallpaper = startWallpaper();
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(wallpaper).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(wallpaper).getState());
        assertTrue(wallpaper.isLooping());
        // A left volume of 0 is silent; voice_open was never set in this test.
        assertEquals(0f, shadowOf(wallpaper).getLeftVolume(), 0f);
    }

    @Test
    public void settingAnotherVideoWhileTheWallpaperRunsSwitchesItWithDesktopSoundOn() throws Exception {
        // Desktop sound is on before the first wallpaper starts, so its player runs at volume 1.
        AbSharedUtil.putBoolean(RuntimeEnvironment.getApplication(), "voice_open", true);
        previewDownload("First", videoFile("first.mp4")).findViewById(R.id.tv_anim).performClick();
        MediaPlayer first = startWallpaper();
        assertEquals(1f, shadowOf(first).getLeftVolume(), 0f);

        File second = videoFile("second.mp4");
        LocalVideoPreviewActivity preview = previewDownload("Second", second);
        preview.findViewById(R.id.tv_anim).performClick();
        // With the service listed as running, setting a second video ends the first player and a
        // newer one, last in players, plays the second file at volume 1.
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer now = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(second.getPath()), shadowOf(now).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(now).getState());
        assertEquals(1f, shadowOf(now).getLeftVolume(), 0f);
        assertChooserAsked(preview);
    }

    @Test
    public void theVideoDownloadedInThePlayerIsSetAsWallpaper() throws Exception {
        // The server's first video; its download URL is registered as playable and Wi-Fi made
        // active so the player can load it.
        StandInServer.Video sea = server.videos().get(0);
        playable(sea.downrl);
        wifi();
        SearchActivity search = start(SearchActivity.class, null);
        ((EditText) search.findViewById(R.id.ac_et_search)).setText(sea.title);
        RecyclerView found = search.findViewById(R.id.recyclerView);
        waitFor(() -> found.getChildCount() > 0);
        found.getChildAt(0).performClick();
        VideoPreviewActivity player = start(VideoPreviewActivity.class, shadowOf(search).getNextStartedActivity());
        TextView button = player.findViewById(R.id.anim_btn);
        // The first press downloads the video; the label turning to the set-as-wallpaper text
        // marks the download done.
        button.performClick();
        waitFor(() -> "设为壁纸".equals(button.getText().toString()));

        // The second press sets it: the PlayInfo row must carry the path the download stored.
        button.performClick();
        String downloaded = DataSupport.findAll(VideoInfo.class).get(0).getFilePath();
        assertEquals(downloaded, DataSupport.findAll(PlayInfo.class).get(0).getFilePath());
        assertChooserAsked(player);
    }

    // ---- 6. Desktop sound ----

    @Test
    public void homeVoiceButtonTogglesDesktopSoundAndTheRunningWallpaperFollows() throws Exception {
        // The wallpaper runs before the home screen opens, so the home button must reach an
        // already playing player.
        MediaPlayer wallpaper = runningWallpaper();
        MainActivity main = start(MainActivity.class, null);
        View voice = main.findViewById(R.id.item_voice_group_iv_voice);

        // Each click flips the sound and idling lets the change reach the wallpaper player; the
        // stored volume goes "1" then "0" while a single SystemSetInfo row is reused.
        voice.performClick();
        ShadowLooper.idleMainLooper();
        assertSound(true, voice, wallpaper);
        assertEquals("1", DataSupport.findAll(SystemSetInfo.class).get(0).getVolume());
        assertEquals("桌面声音已开启", ShadowToast.getTextOfLatestToast());

        voice.performClick();
        ShadowLooper.idleMainLooper();
        assertSound(false, voice, wallpaper);
        assertEquals("0", DataSupport.findAll(SystemSetInfo.class).get(0).getVolume());
        assertEquals("桌面声音已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DataSupport.findAll(SystemSetInfo.class).size());
    }

    @Test
    public void settingsSoundSwitchMovesTheHomeIconAndTheWallpaperVolume() throws Exception {
        MediaPlayer wallpaper = runningWallpaper();
        MainActivity main = start(MainActivity.class, null);
        View voice = main.findViewById(R.id.item_voice_group_iv_voice);
        SettingActivity settings = start(SettingActivity.class, null);
        View soundSwitch = settings.findViewById(R.id.sb_voice);

        // The settings switch flips the same setting; the home icon and the player's volume follow
        // it both ways.
        soundSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertSound(true, voice, wallpaper);
        soundSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertSound(false, voice, wallpaper);
    }

    // ---- 7. Stop the wallpaper ----

    @Test
    public void homeExitButtonStopsARunningWallpaperOrAsksToSetOneFirst() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        View exit = main.findViewById(R.id.item_voice_group_iv_exit);
        // No wallpaper service is listed as running yet, so the button only asks for one to be
        // set.
        exit.performClick();
        assertEquals("请先设置动态桌面", ShadowToast.getTextOfLatestToast());

        // Once startWallpaper lists the service as running, the same button stops it and its
        // player reaches END.
        MediaPlayer wallpaper = runningWallpaper();
        exit.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已关闭动态桌面", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(wallpaper).getState());
    }

    @Test
    public void settingsStopRowAsksThenStopsTheWallpaperAndGoesHome() throws Exception {
        MediaPlayer wallpaper = runningWallpaper();
        SettingActivity settings = start(SettingActivity.class, null);
        settings.findViewById(R.id.ll_stop).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定停止动态壁纸吗？", ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        // tv_cancle closes the dialog and leaves the player running.
        ask.findViewById(R.id.tv_cancle).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isShowing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(wallpaper).getState());

        settings.findViewById(R.id.ll_stop).performClick();
        // Confirming stops the player and starts the home screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sumbit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(wallpaper).getState());
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    // ---- helpers ----

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible; the controller is
        // kept so the @After method can tear it down.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** A small file in the app's download folder that ShadowMediaPlayer plays for DURATION ms. */
    private static File videoFile(String name) throws IOException {
        // Four bytes are enough: playback comes from the MediaInfo registered for the path, not
        // from the file's content.
        File file = new File(Environment.getExternalStorageDirectory(), "evdavan/download/video/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24});
        playable(file.getPath());
        return file;
    }

    private static void playable(String source) {
        // MediaInfo(DURATION, 0): 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** The row the player's HD download stores. */
    private static void saveDownload(String title, File file) {
        // downrl names the server's file of the same name, which the online player loads once the
        // local file is lost; size "4" matches the four bytes videoFile writes.
        VideoInfo video = new VideoInfo();
        video.setTitle(title);
        video.setFilePath(file.getPath());
        video.setDownrl(StandInServer.FILES + "/video/" + file.getName());
        video.setSize("4");
        video.save();
    }

    /**
     * Paths of every VideoInfo row, in the order findAll returns them.
     */
    private static List<String> storedPaths() {
        List<String> paths = new ArrayList<>();
        for (VideoInfo video : DataSupport.findAll(VideoInfo.class)) {
            paths.add(video.getFilePath());
        }
        return paths;
    }

    private LocalVideoAndDownloadActivity openLocalFiles() {
        return start(LocalVideoAndDownloadActivity.class, null);
    }

    /** Opens the downloads page with this one file and taps it. */
    private LocalVideoPreviewActivity previewDownload(String title, File file) {
        // Clears earlier downloads so this file is the only row to tap, even when one test calls
        // this twice.
        DataSupport.deleteAll(VideoInfo.class);
        saveDownload(title, file);
        LocalVideoAndDownloadActivity local = openLocalFiles();
        tap(grid(local, 0), 0);
        return start(LocalVideoPreviewActivity.class, shadowOf(local).getNextStartedActivity());
    }

    private static RecyclerView grid(LocalVideoAndDownloadActivity local, int page) {
        ViewPager pager = local.findViewById(R.id.viewpager);
        // Takes the page's fragment from the adapter and finds its grid in that fragment's view.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.recyclerView);
    }

    private static List<String> titles(RecyclerView grid) {
        // Idles first so the adapter's posted updates and layout are done; a position not laid out
        // would give a null holder.
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_title))
                    .getText().toString());
        }
        return titles;
    }

    private static void tap(RecyclerView grid, int position) {
        ShadowLooper.idleMainLooper();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Drags the pager most of its width: -1 towards the next page, 1 back. */
    private static void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            // Ten steps of width / 15 drag two thirds of the width, enough for the pager to settle
            // on the neighbouring page on release.
            pager.fakeDragBy(direction * pager.getWidth() / 15f);
        }
        pager.endFakeDrag();
        // Lets the settling scroll finish before the page is read.
        ShadowLooper.idleMainLooper();
    }

    /** The page shown and the tab backgrounds: the selected tab has its shape, the other none. */
    private static void assertSelected(Activity local, int page) {
        assertEquals(page, ((ViewPager) local.findViewById(R.id.viewpager)).getCurrentItem());
        View left = local.findViewById(R.id.tv_title_left);
        View right = local.findViewById(R.id.tv_title_right);
        View selected = page == 0 ? left : right;
        // getCreatedFromResId tells which drawable resource built the background.
        assertEquals(page == 0 ? R.drawable.shape_local_left : R.drawable.shape_local_right,
                shadowOf(selected.getBackground()).getCreatedFromResId());
        assertNull((page == 0 ? right : left).getBackground());
    }

    /** The device's video files in MediaStore: path and date modified, pairwise. */
    private static void deviceVideos(Object... fileAndDate) {
        // Registers DeviceVideos under the MediaStore authority, so resolver calls on MediaStore
        // URIs reach it.
        Robolectric.buildContentProvider(DeviceVideos.class).create(MediaStore.AUTHORITY);
        for (int i = 0; i < fileAndDate.length; i += 2) {
            File file = (File) fileAndDate[i];
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, file.getPath());
            // The title is the name without .mp4, e.g. newer.mp4 gives newer.
            values.put(MediaStore.Video.Media.TITLE, file.getName().replace(".mp4", ""));
            values.put(MediaStore.Video.Media.DURATION, DURATION);
            values.put(MediaStore.Video.Media.SIZE, file.length());
            // The varargs alternate files and boxed ints, e.g. (older, 100, newer, 200), so every
            // odd slot must be an Integer.
            values.put(MediaStore.Video.Media.DATE_MODIFIED, (Integer) fileAndDate[i + 1]);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** The user's answer to the storage request the device page makes when it opens. */
    private static void answerStoragePermission(Activity activity, int answer) {
        // Checks the request was for READ_EXTERNAL_STORAGE, then replies with the same request
        // code and the given result.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{answer});
    }

    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void assertChooserAsked(Activity activity) {
        // The next started activity must be the live-wallpaper change intent naming
        // VideoLiveWallpaper as the component.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(activity, VideoLiveWallpaper.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    /**
     * What the system does with the chosen wallpaper: creates the service and an engine on a
     * surface, and lists the service as running. Returns the player the engine made.
     */
    private MediaPlayer startWallpaper() {
        // The engine is made and given its surface by hand, create before surface created, as the
        // system would.
        VideoLiveWallpaper service = Robolectric.setupService(VideoLiveWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engines.add(engine);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // Lists the service as running, so code asking ActivityManager for running services finds
        // it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(service, VideoLiveWallpaper.class);
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // The engine's player is the newest one the create listener recorded.
        return players.get(players.size() - 1);
    }

    /** A wallpaper already set earlier (its PlayInfo row) and running. */
    private MediaPlayer runningWallpaper() throws IOException {
        // The PlayInfo row is saved first so the engine has a file to play.
        PlayInfo row = new PlayInfo();
        row.setTitle("Set before");
        row.setFilePath(videoFile("set-before.mp4").getPath());
        row.save();
        return startWallpaper();
    }

    private static void assertSound(boolean on, View homeIcon, MediaPlayer wallpaper) {
        // The default is !on, so a missing key fails the check whichever way on points.
        assertEquals(on, AbSharedUtil.getBoolean(RuntimeEnvironment.getApplication(), "voice_open", !on));
        assertEquals(on ? R.drawable.icon_voice_on : R.drawable.icon_voice_off,
                shadowOf(homeIcon.getBackground()).getCreatedFromResId());
        // Volume 1 for sound on, 0 for off.
        assertEquals(on ? 1f : 0f, shadowOf(wallpaper).getLeftVolume(), 0f);
    }
}
