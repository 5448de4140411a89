package com.evdavan.lh.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.WindowManager;

/**
 * Drives an IjkVideoView for a screen and reports its state through PlayerStateListener.
 */
public class PlayerManager {
    private final Activity activity;
    private final IjkVideoView videoView;
    private PlayerStateListener playerStateListener;
    private boolean fullScreenOnly;

    /**
     * Hooks the view's events at once, so a source the view already opened is reported too.
     */
    public PlayerManager(Activity activity, IjkVideoView videoView) {
        this.activity = activity;
        this.videoView = videoView;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Prepared once per opened source, so onPlay is reported once per source and not
                // on a resume or a restart after completion.
                if (playerStateListener != null && PlayerManager.this.videoView.isPlaying()) {
                    playerStateListener.onPlay();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playerStateListener != null) {
                    playerStateListener.onComplete();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (playerStateListener != null) {
                    playerStateListener.onError();
                }
                return true;
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && playerStateListener != null) {
                    playerStateListener.onLoading();
                }
                return false;
            }
        });
    }

    public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
    }

    /**
     * The view's surface always fills it, which is "fillParent", the only type the screens use.
     */
    public void setScaleType(String scaleType) {
    }

    /**
     * Hides the status bar while playing full screen; a full-screen-only player keeps it hidden.
     */
    public void playInFullScreen(boolean fullScreen) {
        if (fullScreen || fullScreenOnly) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setPlayerStateListener(PlayerStateListener playerStateListener) {
        this.playerStateListener = playerStateListener;
    }

    /**
     * Opens the URL (closing what was open) and plays it once it is prepared.
     */
    public void play(String url) {
        videoView.setVideoPath(url);
        videoView.start();
    }

    public void playLocal(String path) {
        play(path);
    }

    /**
     * Resumes after pause, or plays again from the start after completion.
     */
    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void onPause() {
        videoView.pause();
    }

    public void onDestroy() {
        videoView.stopPlayback();
    }

    public interface PlayerStateListener {
        void onComplete();

        void onError();

        void onLoading();

        void onPlay();
    }
}
