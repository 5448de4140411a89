/*
 * Opens the player from the first tile of the home grid and checks playback, comments sent as
 * danmaku, the HD download, the share sheet and the publisher link against the StandInServer
 * `server`. The @Before step registers every video URL with ShadowMediaPlayer at DURATION, so
 * Robolectric's clock decides where playback is, and idling the main looper by DURATION carries a
 * video through one full pass. The type set by network decides whether a WifiDialog asks first,
 * and logIn sets the two UserUtils values that count as signed in. openFromHome waits for playback
 * only when no WifiDialog came up, because nothing plays until that dialog is confirmed.
 */
package com.evdavan.lh.browse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.LoginActivity;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.activity.SpaceActivity;
import com.evdavan.lh.activity.VideoPreviewActivity;
import com.evdavan.lh.dialog.PermissionsDialog;
import com.evdavan.lh.dialog.ShareDialog;
import com.evdavan.lh.dialog.WifiDialog;
import com.evdavan.lh.media.IjkVideoView;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.utils.UserUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player (VideoPreviewActivity): playback, comments, HD download, share, the publisher. */
public class PlayerTest extends StandInTest {

    /**
     * Every registered source plays for 10 000 ms, which the player shows as 00:10 total.
     */
    private static final int DURATION = 10000;
    private StandInServer.Video sea; // "Sea at dawn": Lan's, two comments, first in the home grid

    @Before
    public void playableVideosOnWifi() {
        // ShadowMediaPlayer can't prepare a source that has no media info, so every served video
        // URL is registered before any test opens a player.
        for (StandInServer.Video v : server.videos()) {
            playable(v.downrl);
        }
        sea = server.videos().get(0);
        // Wi-Fi is the default so that the player starts without asking; tests that want the
        // dialog switch to mobile.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void videoFromHomeGridPlaysLoopsPausesSeeksAndCloses() throws Exception {
        VideoPreviewActivity player = openFromHome();
        assertEquals("Sea at dawn", text(player, R.id.tv_title));
        ImageView cover = player.findViewById(R.id.small_iv);
        View avatar = player.findViewById(R.id.activity_video_publisher_avatar);
        waitFor(() -> cover.getDrawable() != null && avatar.getVisibility() == View.VISIBLE);
        IjkVideoView video = player.findViewById(R.id.small_videoview);
        assertTrue(video.isPlaying());
        assertEquals("00:10", text(player, R.id.activity_video_total_time));
        waitFor(() -> !"00:00".equals(text(player, R.id.activity_video_elapsed_time)));

        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS); // past the end: it starts again
        assertTrue(video.isPlaying());
        // A position under half the duration after a full pass shows that playback wrapped back to
        // the start instead of stopping at the end.
        assertTrue(video.getCurrentPosition() < DURATION / 2);

        click(player, R.id.activity_video_pause_btn);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_play_btn).getVisibility());
        click(player, R.id.activity_video_play_btn);
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_pause_btn).getVisibility());

        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // The tap lands 60 percent of the way along the track, the width left after the padding,
        // so the expected position is 6000 of the 10 000 ms; the 300 ms margin allows for playback
        // moving on after the seek.
        tap(seekBar, seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.6f);
        waitFor(() -> Math.abs(video.getCurrentPosition() - DURATION * 6 / 10) < 300);

        View info = player.findViewById(R.id.activity_video_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // Each tap on the root toggles the info panel between VISIBLE and INVISIBLE, not GONE.
        click(player, R.id.activity_video_root);
        assertEquals(View.INVISIBLE, info.getVisibility());
        click(player, R.id.activity_video_root);
        assertEquals(View.VISIBLE, info.getVisibility());

        click(player, R.id.fl_close);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aLoggedInUsersFirstFullPassIsReportedOnce() throws Exception {
        logIn(2, server.login(2));
        openFromHome();
        // One full pass on Robolectric's clock; the report can reach the server later, hence the
        // waitFor.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
        waitFor(() -> !server.playReports().isEmpty());
        // Both ids reach the server as strings in the report's fields.
        assertEquals(String.valueOf(sea.id), server.playReports().get(0).get("video_id"));
        assertEquals("2", server.playReports().get(0).get("user_id"));

        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS); // the second pass sends nothing
        // The sleep gives a second report, if one were sent, time to arrive before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(1, server.playReports().size());
    }

    @Test
    public void commentsRunAcrossThePlayerAndLoggedInUserSendsOne() throws Exception {
        logIn(2, server.login(2));
        VideoPreviewActivity player = openFromHome();
        DanmakuView danmaku = player.findViewById(R.id.activity_video_danmu_view);
        // Both of the video's stored comments must be on screen as danmaku at the same time, and
        // tv_comment shows their count.
        waitFor(() -> shown(danmaku).contains("So calm") && shown(danmaku).contains("Thanks!"));
        assertEquals("2", text(player, R.id.tv_comment));

        Dialog dialog = openCommentDialog(player);
        send(dialog, "Lovely colours");
        // This is checked right after the click with no wait, because the new comment is put on
        // screen without waiting for the server's answer.
        assertTrue(shown(danmaku).contains("Lovely colours"));
        assertFalse(dialog.isShowing());
        waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The newest stored comment carries the video's id, the signed-in user 2 and the video's
        // cover URL as its image.
        StandInServer.Comment stored = server.comments().get(server.comments().size() - 1);
        assertEquals("Lovely colours", stored.text);
        assertEquals(sea.id, stored.videoId);
        assertEquals(2, stored.userId);
        assertEquals(sea.imgurl, stored.image);
    }

    @Test
    public void commentDialogRefusesEmptyAndLongTextAndShowsPermissionsDialogOn104() throws Exception {
        // The server has no session for this key, but both values are set, so the dialog still
        // opens and the server decides.
        logIn(2, "a-key-the-server-does-not-know");
        VideoPreviewActivity player = openFromHome();
        Dialog dialog = openCommentDialog(player);
        int comments = server.comments().size();

        // Text that is only whitespace is refused with a toast, and nothing is sent.
        send(dialog, "   ");
        assertEquals("弹幕不能为空", ShadowToast.getTextOfLatestToast());
        // 26 characters are refused and 25 are accepted, so 25 is the longest allowed; the dialog
        // stays open after a refusal.
        send(dialog, "12345678901234567890123456");
        assertEquals("弹幕不能超过25字", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        send(dialog, "1234567890123456789012345");
        // The server's answer to the unknown key brings up a PermissionsDialog, whose text is
        // checked below, and no comment is stored.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PermissionsDialog);
        assertEquals("\u8bf7\u5148\u767b\u5f55", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        assertEquals(comments, server.comments().size());
    }

    @Test
    public void notLoggedInCommentAndPublisherOpenLogin() throws Exception {
        VideoPreviewActivity player = openFromHome();
        // Without a login, both the comment button and the publisher avatar start LoginActivity
        // instead of their own action.
        click(player, R.id.activity_video_send_danmu);
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        click(player, R.id.activity_video_publisher_avatar);
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publisherAvatarOpensTheirSpaceWhenLoggedIn() throws Exception {
        logIn(2, server.login(2));
        VideoPreviewActivity player = openFromHome();
        View avatar = player.findViewById(R.id.activity_video_publisher_avatar);
        waitFor(() -> avatar.getVisibility() == View.VISIBLE);
        avatar.performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(SpaceActivity.class.getName(), intent.getComponent().getClassName());
        // The publisher's id travels to SpaceActivity as a string extra named user_id.
        assertEquals(String.valueOf(sea.userId), intent.getStringExtra("user_id"));
    }

    @Test
    public void hdDownloadSavesFileStoresRowReportsAndOffersWallpaper() throws Exception {
        VideoPreviewActivity player = openFromHome();
        TextView button = player.findViewById(R.id.anim_btn);
        assertTrue(text(player, R.id.anim_btn).startsWith("下载高清"));
        // Recording starts before the click so that it catches the short-lived progress texts,
        // which a waitFor on the final text alone would miss.
        List<String> texts = record(button);

        button.performClick();
        waitFor(() -> "设为壁纸".equals(text(player, R.id.anim_btn)));
        assertTrue(texts.contains("下载中 100%"));
        // The download stores exactly one LitePal row, and its downrl and saved file must match
        // the served URL and bytes.
        List<VideoInfo> rows = DataSupport.findAll(VideoInfo.class);
        assertEquals(1, rows.size());
        assertEquals(sea.downrl, rows.get(0).getDownrl());
        assertArrayEquals(server.file(sea.downrl), Files.readAllBytes(new File(rows.get(0).getFilePath()).toPath()));
        // The download stat can reach the server after the button has changed, so it gets its own
        // wait.
        waitFor(() -> server.downloadStats().size() == 1);
    }

    @Test
    public void notOnWifiDialogsAskBeforePlayingAndDownloading() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        VideoPreviewActivity player = openFromHome();
        IjkVideoView video = player.findViewById(R.id.small_videoview);
        Dialog ask = ShadowDialog.getLatestDialog();
        // On a mobile network the player asks before starting and stays stopped until the dialog's
        // submit view is clicked.
        assertTrue(ask instanceof WifiDialog && ask.isShowing());
        assertFalse(video.isPlaying());
        ask.findViewById(R.id.tv_sumbit).performClick();
        waitFor(video::isPlaying);
        assertEquals(View.GONE, player.findViewById(R.id.activity_video_play_btn).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_pause_btn).getVisibility());

        click(player, R.id.anim_btn);
        Dialog askDownload = ShadowDialog.getLatestDialog();
        // A new WifiDialog, and no GET for the file in the request log, show that the download
        // waits for its own confirmation.
        assertTrue(askDownload != ask && askDownload instanceof WifiDialog);
        assertFalse(server.requests().contains("GET " + sea.downrl));
        askDownload.findViewById(R.id.tv_sumbit).performClick();
        waitFor(() -> "设为壁纸".equals(text(player, R.id.anim_btn)));
    }

    @Test
    public void failedDownloadCanBeRetriedAndTheDownloadedVideoReopensAsWallpaper() throws Exception {
        String served = sea.downrl;
        // The video now points at a path the server doesn't serve yet. Registering it as playable
        // keeps openFromHome's wait for playback working, even though the download will fail.
        sea.downrl = StandInServer.FILES + "/video/not-yet-there.mp4";
        playable(sea.downrl);
        VideoPreviewActivity player = openFromHome();
        click(player, R.id.anim_btn);
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));

        // Serving the original bytes at that path lets the second click succeed, which shows that
        // a failed download leaves the button ready to retry.
        server.putFile(sea.downrl, "video/mp4", server.file(served));
        click(player, R.id.anim_btn);
        waitFor(() -> "设为壁纸".equals(text(player, R.id.anim_btn)));
        String path = DataSupport.findAll(VideoInfo.class).get(0).getFilePath();

        // The local copy is registered with half the duration, so a 5000 ms duration on the new
        // player proves it reads the saved file rather than the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION / 2, 0));
        VideoPreviewActivity again = openFromHome();
        assertEquals("设为壁纸", text(again, R.id.anim_btn));
        assertEquals(DURATION / 2, ((IjkVideoView) again.findViewById(R.id.small_videoview)).getDuration()); // the local copy
    }

    @Test
    public void shareSendsTheAppPageToThePickedPlatformAndToastsTheResult() throws Exception {
        VideoPreviewActivity player = openFromHome();
        click(player, R.id.iv_share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareDialog && sheet.isShowing());

        // The qq view picks SHARE_MEDIA.QZONE, and ShareAction.getLastShare returns what was sent.
        sheet.findViewById(R.id.tv_share_qq).performClick();
        ShareAction share = ShareAction.getLastShare();
        assertEquals(SHARE_MEDIA.QZONE, share.getPlatform());
        assertEquals("http://cdn.example/game/app.apk", share.getMedia().toUrl());
        assertEquals("炫酷桌面：老虎视频桌面", share.getMedia().getTitle());
        assertEquals("这里有最炫酷的视频供你设置手机桌面", share.getMedia().getDescription());
        assertEquals(R.drawable.logo, share.getMedia().getThumbImage().getResId());
        // The result is reported by a toast after the share, hence the wait.
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    /** Starts the app, taps "Sea at dawn" in the home grid and opens the screen that tap starts. */
    private VideoPreviewActivity openFromHome() throws Exception {
        MainActivity home = BrowseTest.startHome();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // The grid must have laid-out children, not just adapter items, so that there is a real
        // view to click.
        waitFor(() -> grid.getChildCount() > 0);
        View first = grid.getChildAt(0);
        assertEquals("Sea at dawn", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        first.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        VideoPreviewActivity player = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        // While a WifiDialog is showing the video isn't started, so waiting for playback would
        // never end.
        if (!(ShadowDialog.getLatestDialog() instanceof WifiDialog)) {
            waitFor(((IjkVideoView) player.findViewById(R.id.small_videoview))::isPlaying);
        }
        return player;
    }

    private static void playable(String source) {
        // MediaInfo(DURATION, 0) gives a 10 000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    private static void network(int type) {
        // Only the active network changes: it becomes a connected network of the given
        // ConnectivityManager type, which decides whether the player asks first.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Leaves the signed-in state the login screen leaves. */
    private static void logIn(int userId, String key) {
        // Both values are needed: ApiHelperTest shows that UserUtils.isLogined is false when only
        // the token is set.
        UserUtils.setToken(key);
        UserUtils.setUserId(userId);
    }

    private static Dialog openCommentDialog(VideoPreviewActivity player) {
        click(player, R.id.activity_video_send_danmu);
        // Valid only when logged in; otherwise the click opens LoginActivity, and the latest
        // dialog would not be the comment dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.dialog_send_danmu_edit));
        return dialog;
    }

    private static void send(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.dialog_send_danmu_edit)).setText(text);
        dialog.findViewById(R.id.dialog_send_danmu_btn).performClick();
    }

    private static List<String> shown(DanmakuView view) {
        List<String> texts = new ArrayList<>();
        // Only danmaku on screen at this moment are listed, and String.valueOf turns a null text
        // into "null" rather than throwing.
        for (BaseDanmaku d : view.getCurrentVisibleDanmakus().getCollection()) {
            texts.add(String.valueOf(d.text));
        }
        return texts;
    }

    private static List<String> record(TextView view) {
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged fires once per change, so the returned list keeps growing into
                // a history of every text the view took, in order.
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static String text(VideoPreviewActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void click(VideoPreviewActivity player, int id) {
        player.findViewById(id).performClick();
    }

    /** A finger tap at x on the view. */
    private static void tap(View view, float x) {
        // DOWN and UP come 50 ms apart at one point, centred vertically, with no MOVE between
        // them.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
