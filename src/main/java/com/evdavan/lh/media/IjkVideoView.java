/*
 * Plays one source at a time through a MediaPlayer that renders onto a SurfaceView child.
 * setVideoPath releases any old player, builds a new one wired to the private listeners and
 * prepares it asynchronously. The surface callbacks attach or detach the display as the surface
 * comes and goes, so path and surface may arrive in either order. mCurrentState tracks what the
 * player is and mTargetState what the caller asked for, which onPrepared uses to start deferred
 * playback. The prepared, completion and error listeners update both states before forwarding to
 * the caller's listener.
 */
package com.evdavan.lh.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The app's video view: a surface that plays one source through android.media.MediaPlayer.
 * States follow VideoView: getCurrentState() == STATE_PAUSED (4) means paused.
 */
public class IjkVideoView extends FrameLayout {
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED let calls reach the player; see
     * isInPlaybackState.
     */
    private int mCurrentState = STATE_IDLE;
    // What start()/pause() asked for while the source was still preparing.
    private int mTargetState = STATE_IDLE;
    /**
     * Null before the first setVideoPath and after release.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Kept from surfaceCreated to surfaceDestroyed, so a player made in between can be attached at
     * once.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Only carries the deferred error report; release removes whatever it still holds.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        // The callback keeps mSurfaceHolder and the player's display in step with the surface's
        // life.
        surfaceView.getHolder().addCallback(mSHCallback);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Chooses between the ijk player (false) and the platform player (true). The ijk native
     * player is not available, so both play through MediaPlayer and nothing changes here.
     */
    public void setUsingAndroidPlayer(boolean usingAndroidPlayer) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    /**
     * Opens the source (a file path or a URL) and prepares it asynchronously; start() may be
     * called at once and takes effect when it is prepared.
     */
    public void setVideoPath(String path) {
        // release(false) keeps mTargetState, so a start() called before the path is set still
        // plays the new source once it is prepared.
        release(false);
        mMediaPlayer = new MediaPlayer();
        // The internal listeners, not the caller's, go on the player, so the states are updated
        // before the caller hears of an event.
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        try {
            mMediaPlayer.setDataSource(path);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // Set only after prepareAsync returned without throwing.
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException ex) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Reported later on the main thread, as a player error would be.
            final MediaPlayer mp = mMediaPlayer;
            // Posting lets setVideoPath return before the caller's error listener runs; if
            // setVideoPath or stopPlayback runs first, release drops this report.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
        requestLayout();
        invalidate();
    }

    public void stopPlayback() {
        release(true);
    }

    private void release(boolean clearTargetState) {
        mHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            // The field is cleared after release, so isInPlaybackState turns false and later calls
            // skip the player.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            // stopPlayback clears the target so a later source does not start by itself;
            // setVideoPath keeps it.
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * Also restarts from the beginning after playback completed.
     */
    public void start() {
        // Before preparation only the target is recorded; onPrepared then calls start() again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // Pausing a player that is not playing, e.g. after completion, leaves mCurrentState as it
        // is but still records PAUSED as the target.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public int getDuration() {
        // Gives -1 while no source is prepared, and getCurrentPosition gives 0.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        // A seek before preparation is dropped, not deferred.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The state is set first so that the start() below passes isInPlaybackState.
            mCurrentState = STATE_PREPARED;
            if (mTargetState == STATE_PLAYING) {
                start();
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            // Handled here, so MediaPlayer does not report a completion after the error.
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Unhandled (false) when the caller set no info listener.
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                // The player is detached so it does not draw into a destroyed surface.
                mMediaPlayer.setDisplay(null);
            }
        }
    };
}
