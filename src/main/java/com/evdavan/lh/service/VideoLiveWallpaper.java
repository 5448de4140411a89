/*
 * Provides a live wallpaper whose engine loops a local video on the wallpaper surface. Each engine
 * registers a local-broadcast receiver when created and unregisters it when destroyed. The static
 * helpers send control intents on that channel, so they reach only engines alive in this process.
 * The surface drives playback: when it appears, the first PlayInfo row's file plays, and when it
 * goes, the player is released. Every play releases the current player first, so an engine holds
 * at most one MediaPlayer.
 */
package com.evdavan.lh.service;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;

import com.evdavan.lh.model.PlayInfo;
import com.evdavan.lh.utils.AbSharedUtil;

import org.litepal.crud.DataSupport;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Live wallpaper that plays the video of the PlayInfo row on the desktop in a loop, with sound
 * or silent as the "voice_open" setting says. The static calls reach the running engine by a
 * local broadcast.
 */
public class VideoLiveWallpaper extends WallpaperService {
    /**
     * This action string ties the static senders to each engine's receiver filter. The int under
     * KEY_ACTION picks the command, and a missing value reads as 0, which matches no case.
     */
    private static final String ACTION_VIDEO_CONTROL = "com.evdavan.lh.service.VideoLiveWallpaper.CONTROL";
    private static final String KEY_ACTION = "action";
    private static final String KEY_PATH = "path";
    private static final int ACTION_REFRESH = 1;
    private static final int ACTION_VOICE_NORMAL = 2;
    private static final int ACTION_VOICE_SILENCE = 3;
    private static final int ACTION_STOP = 4;

    /**
     * Asks the system's live wallpaper chooser to show this wallpaper.
     */
    public static void setToWallPaper(Context context) {
        // Opens the system chooser with this service preselected; the user still confirms the
        // change there.
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, VideoLiveWallpaper.class));
        context.startActivity(intent);
    }

    /**
     * The running wallpaper plays the file at path instead; an empty path stops it.
     */
    public static void setRefresh(Context context, String path) {
        Intent intent = new Intent(ACTION_VIDEO_CONTROL);
        intent.putExtra(KEY_ACTION, ACTION_REFRESH);
        // A null path or a missing file stops the video too, since play releases the player before
        // it checks the path.
        intent.putExtra(KEY_PATH, path);
        send(context, intent);
    }

    public static void voiceNormal(Context context) {
        send(context, new Intent(ACTION_VIDEO_CONTROL).putExtra(KEY_ACTION, ACTION_VOICE_NORMAL));
    }

    public static void voiceSilence(Context context) {
        send(context, new Intent(ACTION_VIDEO_CONTROL).putExtra(KEY_ACTION, ACTION_VOICE_SILENCE));
    }

    public static void setStop(Context context) {
        send(context, new Intent(ACTION_VIDEO_CONTROL).putExtra(KEY_ACTION, ACTION_STOP));
    }

    private static void send(Context context, Intent intent) {
        // Local broadcasts stay in this process and are delivered later on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Engine onCreateEngine() {
        // Each call builds a separate engine, for example one for the preview and one for the
        // desktop, each with its own player and receiver. A broadcast reaches all of them.
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        private MediaPlayer mMediaPlayer;
        private SurfaceHolder mHolder;

        private final BroadcastReceiver mControlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getIntExtra(KEY_ACTION, 0)) {
                    case ACTION_REFRESH:
                        play(intent.getStringExtra(KEY_PATH));
                        break;
                    case ACTION_VOICE_NORMAL:
                        // Volume commands change only the current player; the next play reads the
                        // saved setting again.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        break;
                    case ACTION_VOICE_SILENCE:
                        if (mMediaPlayer != null) {
                            mMediaPlayer.setVolume(0f, 0f);
                        }
                        break;
                    case ACTION_STOP:
                        releasePlayer();
                        break;
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Registered against the application context's LocalBroadcastManager, the same one
            // onDestroy unregisters from.
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mControlReceiver, new IntentFilter(ACTION_VIDEO_CONTROL));
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            mHolder = holder;
            // Only the first row is used. With no rows, the surface stays without video until a
            // refresh arrives.
            List<PlayInfo> playInfos = DataSupport.findAll(PlayInfo.class);
            if (!playInfos.isEmpty()) {
                play(playInfos.get(0).getFilePath());
            }
        }

        /**
         * Plays the file in a loop on the wallpaper's surface; an empty or missing file leaves
         * the wallpaper stopped.
         */
        private void play(String path) {
            // Releasing first means a refresh replaces the player rather than adding one, and an
            // invalid path still stops the old video.
            releasePlayer();
            // Without a surface, before onSurfaceCreated or after onSurfaceDestroyed, nothing
            // plays; the next surface starts the video from the stored row.
            if (mHolder == null || path == null || !new File(path).exists()) {
                return;
            }
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setSurface(mHolder.getSurface());
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setLooping(true);
                // Sound follows "voice_open", which defaults to off; false gives volume 0 on both
                // channels.
                float volume = AbSharedUtil.getBoolean(getApplicationContext(), "voice_open", false) ? 1.0f : 0f;
                mMediaPlayer.setVolume(volume, volume);
                // prepare() blocks the calling thread until the file is ready to play.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed open leaves no half-set-up player behind.
                releasePlayer();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (mMediaPlayer == null) {
                return;
            }
            // start() resumes from the paused position.
            if (visible) {
                mMediaPlayer.start();
            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the holder means a refresh that arrives before the next surface only
            // releases the player.
            mHolder = null;
            releasePlayer();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering keeps broadcasts from reaching an engine that has been destroyed.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mControlReceiver);
            releasePlayer();
        }

        private void releasePlayer() {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }
}
