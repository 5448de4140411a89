/*
 * Plays one video file full-screen in a loop and lets the user delete it or set it as the live
 * wallpaper. onCreate reads the VideoInfo ("video") and "local" extras before initView, because
 * initView starts playback of mVideoEntiry's file path straight away. The wallpaper action first
 * rewrites the PlayInfo table so it holds this video, then hands off to VideoLiveWallpaper. The
 * delete action removes both the database row and the file, then finishes with RESULT_OK.
 */
package com.evdavan.lh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.dialog.DeleteDialog;
import com.evdavan.lh.media.IjkVideoView;
import com.evdavan.lh.media.PlayerManager;
import com.evdavan.lh.model.PlayInfo;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.service.VideoLiveWallpaper;
import com.evdavan.lh.utils.AbAppUtil;

import java.io.File;

import org.litepal.crud.DataSupport;

public class LocalVideoPreviewActivity extends BaseActivity implements View.OnClickListener, PlayerManager.PlayerStateListener {
    private IjkVideoView small_videoview;
    private RelativeLayout rl_delete;
    private FrameLayout fl_close;
    private TextView tv_title;
    public VideoInfo mVideoEntiry;
    /**
     * Taken from the "local" extra. The delete control is made visible only when this is false;
     * otherwise its visibility is whatever the layout sets.
     */
    private boolean isLocalVideo = false;
    private PlayerManager player;
    /**
     * Raised when the wallpaper action runs and cleared again on the next onResume.
     */
    private boolean isSetToWallPaper = false;
    private TextView tv_anim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_preview);
        mVideoEntiry = (VideoInfo) getIntent().getSerializableExtra("video");
        isLocalVideo = getIntent().getBooleanExtra("local", false);
        initView();
    }


    private void initView() {
        small_videoview = (IjkVideoView) findViewById(R.id.small_videoview);
        rl_delete = (RelativeLayout) findViewById(R.id.rl_delete);
        fl_close = (FrameLayout) findViewById(R.id.fl_close);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_anim = (TextView) findViewById(R.id.tv_anim);
        rl_delete.setOnClickListener(this);
        tv_anim.setOnClickListener(this);
        fl_close.setOnClickListener(this);
        if (!isLocalVideo) {
            rl_delete.setVisibility(View.VISIBLE);
        }

        // The player is set to full-screen fill mode and given this activity as its state listener
        // before the file starts, so onComplete can restart it.
        player = new PlayerManager(this, small_videoview);
        player.setFullScreenOnly(true);
        player.setScaleType("fillParent");
        player.playInFullScreen(true);
        player.setPlayerStateListener(this);

        player.playLocal(mVideoEntiry.getFilePath());
    }

    private void savePlayInfo(VideoInfo videoInfo) {
        try {
            // The condition "1=1" matches every row, so the table is emptied first and ends up
            // holding at most the one PlayInfo saved below.
            DataSupport.deleteAll(PlayInfo.class, "1=1");
            PlayInfo playInfo = new PlayInfo();
            playInfo.setSize(mVideoEntiry.getSize());
            playInfo.setTimelong(mVideoEntiry.getTimelong());
            // Only the path comes from the argument; the other fields come from mVideoEntiry. The
            // only caller passes mVideoEntiry, so both refer to the same video.
            playInfo.setFilePath(videoInfo.getFilePath());
            playInfo.setTitle(mVideoEntiry.getTitle());
            playInfo.setDownrl(mVideoEntiry.getDownrl());
            playInfo.setVoice(mVideoEntiry.getVoice());
            playInfo.setImgurl(mVideoEntiry.getImgurl());
            playInfo.save();
        } catch (Exception ex) {
            // A failed save is only logged, and the wallpaper steps in onClick still run
            // afterwards.
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_close:
                finish();
                break;
            case R.id.rl_delete:
                DeleteDialog deleteDialog = new DeleteDialog(this, new DeleteDialog.OpereteListener() {
                    @Override
                    public void onCallBack(String obj) {
                        try {
                            // Removes the VideoInfo row of this one file, and then the file.
                            // RESULT_OK tells the caller its list changed. If anything throws,
                            // the screen stays open.
                            DataSupport.deleteAll(VideoInfo.class, "filePath=?", mVideoEntiry.getFilePath());
                            deleteFile(new File(mVideoEntiry.getFilePath()));
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                deleteDialog.show();
                break;
            case R.id.tv_anim:
                // The PlayInfo row is saved before the wallpaper is touched.
                savePlayInfo(mVideoEntiry);
                isSetToWallPaper = true;
                // The service is looked up by the fully qualified class name, so this string must
                // match the service class if that class moves. When the service is running, it is
                // given the new path, stopped, and then set again; otherwise it is set directly.
                if (AbAppUtil.isServiceRunning(this, "com.evdavan.lh.service.VideoLiveWallpaper")) {
                    VideoLiveWallpaper.setRefresh(this, mVideoEntiry.getFilePath());// 刷新壁纸
                    AbAppUtil.stopRunningService(this, "com.evdavan.lh.service.VideoLiveWallpaper");
                    VideoLiveWallpaper.setToWallPaper(this);
                } else {
                    VideoLiveWallpaper.setToWallPaper(this);
                }
                break;
        }
    }

    @Override
    public void onComplete() {
        // Starting again on completion makes the preview loop without end.
        player.start();
    }

    @Override
    public void onError() {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onPlay() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null)
            player.onDestroy();
    }

    public void deleteFile(File file) {
        // Only an existing regular file is removed; a directory or a missing path is left alone.
        // The boolean returned by delete is ignored.
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSetToWallPaper) {
        }
        isSetToWallPaper = false;
    }
}
