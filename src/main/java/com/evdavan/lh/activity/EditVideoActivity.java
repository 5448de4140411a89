/*
 * Shows a chosen video, lets the user pick a time range with one seek bar and a cover frame with
 * another, then trims that range into a new file and opens the publish screen. onCreate reads the
 * frame size from the file's metadata and decides whether the Next button may trim at all. Once
 * the player reports onPlay, the range handles are limited and a 1 s timer starts feeding playback
 * positions to the main thread. Those positions keep playback inside the range. Handle positions
 * in pixels are turned into milliseconds by scaling against the view width and the video duration.
 */
package com.evdavan.lh.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavan.lh.R;
import com.evdavan.lh.framework.AppConfig;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.media.IjkVideoView;
import com.evdavan.lh.media.PlayerManager;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.util.TimeUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.ImageUtils;
import com.evdavan.lh.utils.KbMbUtils;
import com.evdavan.lh.utils.TrimVideoUtils;
import com.evdavan.lh.view.EditVideoView;
import com.evdavan.lh.view.VideoSeekBar;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频剪切页面
 * 
 */
public class EditVideoActivity extends Activity implements VideoSeekBar.TouchFinishedListener, PlayerManager.PlayerStateListener, View.OnClickListener {
  private static final String TAG = "EditVideoActivity";

  private PlayerManager player;// 视频播放器
  private EditVideoView videoView; // 视频播放控件
  private VideoSeekBar videoSeekBar_cut;// 视频剪切控件
  private VideoSeekBar videoSeekBar_cover;// 视频封面选择控件
  private TextView chosen_time_tv;// 已选时长显示,大小显示
  /**
   * Length of the selected range in milliseconds, recomputed in onPlay and onTouchFinished and
   * passed on as "video_duration" when trimming succeeds.
   */
  private int chosen_time;// 已选时长/毫秒
  /**
   * Runs the progress task once a second from onPlay until onDestroy sets stopVideoProgressTask
   * and cancels it.
   */
  private Timer videoProgressTimer = new Timer();
  private Timer mTimer;
  private VideoInfo mVideoEntiry;
  private int mHeight;
  private int mRotation;
  private int mWidth;
  private long mTimelong;

  // 刷新播放进度的消息
  private static final byte UPDATE_VIDEO_PROGRESS = 1;
  private static final int DRAW_PROGRESS_LINE = 100;// 句柄标志-绘制滚动线条

  /**
   * Cleared in onCreate when the duration or frame size is too small; while false, Next only shows
   * a toast and never starts a trim.
   */
  private boolean canUpload = true;
  private String oriFileMd5;

  /**
   * Runs on the main thread; the timer task posts UPDATE_VIDEO_PROGRESS here once a second because
   * the view may only be touched from this thread.
   */
  private Handler progressHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case UPDATE_VIDEO_PROGRESS:
          int playPos = videoView.getCurrentPosition();
          changeVideoState(playPos);

          int videoTotal = videoView.getDuration();
          // Position scaled to pixels; for example 30000 ms of 60000 ms on a 1080 px view gives
          // 540 px for the progress line.
          float rightDis = ((float) playPos / (float) videoTotal) * videoView.getWidth();
          // 更新waveSeekBar进度
          Log.i(TAG, "rightDis:" + rightDis);
          videoSeekBar_cut.updateProgressLine(rightDis);
          break;
        default:
          break;
      }
    }
  };

  /**
   * Keeps looping playback inside the selected range: once the playing position, in pixels, passes
   * the right handle, it seeks back to the time under the left handle.
   */
  private void changeVideoState(int playPos) {

    if (videoView.isPlaying()) {
      int videoTotal = videoView.getDuration();
      float rightDis = ((float) playPos / (float) videoTotal) * videoView.getWidth();
      // Left handle pixel to milliseconds, e.g. 270 px on a 1080 px view of a 60000 ms video gives
      // 15000 ms.
      int startS = (int) (leftDis / (float) videoView.getWidth() * videoView.getDuration());
      // Only a position past the right edge triggers the seek; a position before the left edge is
      // left alone.
      if (rightDis > this.rightDis) {
        videoView.seekTo(startS);
      }
    }
  }

  /**
   * Set while a trim runs so repeated taps on Next cannot start a second trim; cleared on success
   * or on CUT_ERROR.
   */
  private boolean isOnTrim = false;

  private float leftDis = 0f;// 剪切框左侧距离0:左侧,如果拖动进度条并且剪切框向右滑动后,剪切框会从逻辑上产生一个左侧距离的变量
  private float rightDis = 0f;// 剪切框右侧距离0:左侧

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_video);

    /*
     * 获取视频信息
     */
    mVideoEntiry = (VideoInfo) this.getIntent().getSerializableExtra("video");
    // Stores the file path, not a digest; it is sent on to the publish screen unchanged.
    oriFileMd5 = mVideoEntiry.getFilePath();
    this.mTimer = new Timer();
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    mmr.setDataSource(mVideoEntiry.getFilePath());
    // 高度和宽度
    if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
      mHeight = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));// 用于获取视频帧的高度。
    }
    if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
      mWidth = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));// 用于获取视频帧的宽度。
    }

    if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) != null) {
      mRotation = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    }
    try {
      mmr.release();
    } catch (Exception e) {
      e.printStackTrace();
    }

    /*
     * 检测视频
     */
    mTimelong = Long.valueOf(mVideoEntiry.getTimelong());
    // The check uses raw metadata width and height without rotation; a 1080x1920 portrait file
    // passes, while a 640x480 file fails because its height is under 854.
    if (mTimelong < 3 || mHeight < 854 || mWidth < 480) {
      canUpload = false;
      AbToastUtil.showToast(EditVideoActivity.this, "视频尺寸不符合规则");
    }
    Log.d(TAG, "height -- " + mHeight + "width -- " + mWidth + "rotation -- " + mRotation);
    // initView must run first: it finds videoView, which the PlayerManager in initPlayer is built
    // around.
    initView();
    initPlayer();
  }

  @SuppressWarnings("deprecation")
private void initPlayer() {
      player = new PlayerManager(this, videoView);
      player.setPlayerStateListener(this);
  }

  private void initView() {
    videoView = (EditVideoView) findViewById(R.id.activity_edit_video_videoview);

    // 滑块截取
    videoSeekBar_cut = (VideoSeekBar) findViewById(R.id.activity_edit_video_seek_bar_cut);
    videoSeekBar_cover = (VideoSeekBar) findViewById(R.id.activity_edit_video_seek_bar_cover);

    findViewById(R.id.activity_edit_video_next_step_btn).setOnClickListener(this);
    findViewById(R.id.activity_edit_video_back_iv).setOnClickListener(this);

    chosen_time_tv = (TextView) findViewById(R.id.activity_edit_video_chosen_time_tv);

    videoView.setVideoPath(mVideoEntiry.getFilePath());
    // 设置使用android默认的播放器播放
    videoView.setUsingAndroidPlayer(true);
    videoView.start();
    
    // The same file feeds both bars; the first argument tells them apart, and only the cut bar
    // gets touch-finished callbacks here.
    videoSeekBar_cut.setVideoUri(1, mVideoEntiry.getFilePath());
    videoSeekBar_cut.setTouchFinishedListener(this);

    videoSeekBar_cover.setVideoUri(2, mVideoEntiry.getFilePath());

  }

  @Override
  public void onTouchFinished(float newLeftDis, float newRightDis) {
    leftDis = newLeftDis;
    rightDis = newRightDis;
    // Seeks only when the left handle moved, so dragging just the right handle does not restart
    // playback from the start.
    if (newLeftDis != preLeftDis) {
      int startS = (int) (newLeftDis / (float) videoView.getWidth() * videoView.getDuration());
      videoView.seekTo(startS);
    }

    preLeftDis = newLeftDis;

    int duration = this.videoView.getDuration();
    int measuredWidth = videoSeekBar_cut.getWidth();// 视屏滚动条的长度
    // Range width over bar width times duration, e.g. (810 - 270) / 1080 of 60000 ms gives 30000
    // ms; the size estimate scales the file size the same way.
    chosen_time = Math.round((newRightDis - newLeftDis) / (float) measuredWidth * duration);
    long chosen_size = (long) ((newRightDis - newLeftDis) / (float) measuredWidth * mVideoEntiry.getSdSize());

    Log.i(TAG, "chosen_size:" + chosen_size);

    chosen_time_tv.setText("已选择" + TimeUtil.int_parse2MS(chosen_time) + "   大小:" + KbMbUtils.getPrintSize(chosen_size));

  }

  @Override
  public void onComplete() {
    videoView.start();
    Log.i(TAG, "===onComplete===");
  }

  @Override
  public void onError() {

  }

  @Override
  public void onLoading() {
    Log.i(TAG, "===onLoading===");
  }

  @Override
  public void onPlay() {
    Log.i(TAG, "===onPlay===");
    int duration = this.videoView.getDuration();
    int measuredWidth = videoSeekBar_cut.getMeasuredWidth();// 视屏滚动条的长度
    // Turns 10 s and 120 s into pixels. On a 60000 ms video and a 1080 px bar that gives 180 px
    // and 2160 px, so the maximum exceeds the bar. Set before the handles are read: a maximum
    // inside the bar pulls the right handle in.
    float minGap = (float) 10 * 1000 / (float) duration * (float) videoSeekBar_cut.getWidth();
    float maxGap = (float) 120 * 1000 / (float) duration * (float) videoSeekBar_cut.getWidth();
    videoSeekBar_cut.setMinGap(minGap);
    videoSeekBar_cut.setMaxGap(maxGap);
    // Handle positions are read only after the gaps are set, since setting them may move the right
    // handle.
    rightDis = videoSeekBar_cut.getRightSX();
    leftDis = videoSeekBar_cut.getLeftSX();
    preLeftDis = leftDis;
    float sliderWidth = videoSeekBar_cut.getSliderWidth();
    Log.i(TAG, "rightSX:" + rightDis);
    Log.i(TAG, "leftSX:" + leftDis);
    Log.i(TAG, "sliderWidth:" + sliderWidth);
    Log.i(TAG, "width:" + measuredWidth);
    Log.i(TAG, "duration:" + duration);
    // Adds the slider width so the range reaches the right edge of the right handle, e.g. (900 - 0
    // + 180) / 1080 of 60000 ms gives 60000 ms.
    float mili_second = (rightDis - leftDis + sliderWidth) / (float) measuredWidth * duration;
    Log.i(TAG, "mili_second:" + mili_second);
    chosen_time = Math.round(mili_second);

    chosen_time_tv.setText("已选择" + TimeUtil.int_parse2MS(chosen_time) + "   大小:" + KbMbUtils.getPrintSize((long) (mili_second / duration * mVideoEntiry.getSdSize())));

    // 启动进度条滚动的timer
    startVideoProgressTimer();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.activity_edit_video_back_iv:
        this.onBackPressed();
        break;
      // 下一步!剪切视频然后,跳转到视频发布页面
      case R.id.activity_edit_video_next_step_btn:
        HLog.info(TAG, "isOnTrim...." + isOnTrim + " go next");

        // A tap during a running trim is ignored without any message.
        if (isOnTrim == false) {
          if (canUpload) {
            doEditVideo();
          } else
            AbToastUtil.showToast(EditVideoActivity.this, "视频尺寸不符合规则");
        }
        break;
    }
  }

  private void doEditVideo() {
    TrimVideoUtils trimVideoUtils = TrimVideoUtils.getInstance();
    trimVideoUtils.setTrimCallBack(new TrimVideoUtils.TrimFileCallBack() {
      @Override
      public void trimCallback(boolean isNew, int startS, int endS, int vTotal, File sdCachePath, File videoFile) {
        Log.i(TAG, "startS:" + startS + "---endS:" + endS);
        cutHandler.sendEmptyMessage(CUT_COMPLETE);
      }

      @Override
      public void trimError(int eType) {
        cutHandler.obtainMessage(CUT_ERROR, "裁剪失败").sendToTarget();
      }
    });
    String videoPath = mVideoEntiry.getFilePath();
    // The timestamp keeps each output name distinct in the temp video directory.
    String savePath = AppConfig.getInstance().getTempVideoDir() + File.separator + System.currentTimeMillis() + "_cut.mp4";
    videoFile = new File(videoPath);
    trimFile = new File(savePath);
    // Same pixel-to-millisecond scaling as onPlay, including the slider width for the end, so the
    // trimmed range matches the displayed selected time.
    final int startS = Math.round(videoSeekBar_cut.getLeftSX() / (float) videoSeekBar_cut.getWidth() * videoView.getDuration());
    final int endS = Math.round((videoSeekBar_cut.getRightSX() + videoSeekBar_cut.getSliderWidth()) / (float) videoSeekBar_cut.getWidth() * videoView.getDuration());
    Log.i(TAG, "startS:" + startS);
    Log.i(TAG, "endS:" + endS);

    // Set before the thread starts so a second tap on Next is ignored even before the trim begins.
    isOnTrim = true;

    HLog.info(TAG, "isOnTrim...." + isOnTrim);

    // Trimming runs off the main thread; its callbacks may arrive on any thread, so they only post
    // to cutHandler, which shows toasts and changes screens on the main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          TrimVideoUtils.getInstance().startTrim(true, startS, endS, videoFile, trimFile);
        } catch (Exception e) {
          e.printStackTrace();
          // On an exception the callback is cleared, so trimCallback never fires for this run;
          // CUT_ERROR tells the user and frees Next.
          TrimVideoUtils.getInstance().setTrimCallBack(null);
          cutHandler.obtainMessage(CUT_ERROR, "裁剪失败").sendToTarget();
        }
      }
    }).start();

    Toast.makeText(EditVideoActivity.this, "开始裁剪 - 开始: " + startS + "毫秒, 结束: " + endS + "毫秒", Toast.LENGTH_LONG).show();
  }

  private TimerTask videoProgressTask;
  public boolean stopVideoProgressTask;

  @SuppressWarnings("deprecation")
private void startVideoProgressTimer() {
    videoProgressTask = new TimerTask() {
      @SuppressWarnings("deprecation")
	@Override
      public void run() {
        // Checked on every tick so the task stops itself once onDestroy sets the flag.
        if (stopVideoProgressTask) {
          cancel();
        } else {
          Message msg = Message.obtain();
          msg.what = UPDATE_VIDEO_PROGRESS;
          progressHandler.sendMessage(msg);
        }
      }
    };
    // No initial delay, then once every 1000 ms.
    videoProgressTimer.schedule(videoProgressTask, 0, 1000);
  }

  private Handler cutHandler = new Handler() {
    public void dispatchMessage(Message msg) {
      switch (msg.what) {
        case CUT_COMPLETE:
          Toast.makeText(EditVideoActivity.this, "裁剪成功", Toast.LENGTH_SHORT).show();
          doEditVideoSuccess();
          break;
        case CUT_ERROR:
          Toast.makeText(EditVideoActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
          // Cleared only here and after success, so a failed trim frees Next for another attempt.
          isOnTrim = false;
          break;
        case DRAW_PROGRESS_LINE:
          drawSeekBarProgressLine();
          break;
      }
    }
  };

  private void drawSeekBarProgressLine() {
    if (videoSeekBar_cut != null) {
      // Same milliseconds-to-pixels scaling as progressHandler, but against the cut bar's width.
      int startX = (int) ((float) videoView.getCurrentPosition() / (float) videoView.getDuration() * videoSeekBar_cut.getWidth());
      Log.i(TAG, "startX:" + startX);
      videoSeekBar_cut.updateProgressLine(startX);
    }
  }

  private File videoFile;// 剪切之前的 原始文件
  private float preLeftDis = 0f;// 上次的滑块位置
  private File trimFile;

  /**
   * 裁剪完成
   */
  private static final int CUT_COMPLETE = -12;
  /**
   * 裁剪错误
   */
  private static final int CUT_ERROR = -11;

  /**
   * 视频处理完成后,跳转到视频发布页面
   */
  private void doEditVideoSuccess() {
    Bitmap coverImage = videoSeekBar_cover.getCoverImage();
    // The cover is read from the cover bar at the moment trimming finishes, so the frame chosen
    // last is the one saved.
    String coverImagePath = ImageUtils.saveBitmap(coverImage, String.valueOf(System.currentTimeMillis()) + ".jpg");

    Intent intent = new Intent(EditVideoActivity.this, PublishVideoActivity.class);
    intent.putExtra("cover", coverImagePath);
    intent.putExtra("oriFileMd5", oriFileMd5);
    intent.putExtra("trimVideoPath", trimFile.getAbsolutePath());
    intent.putExtra("video_duration", chosen_time);
    startActivity(intent);
    finish();
    // finish only schedules destruction, so the flag is still cleared on this instance.
    isOnTrim = false;

  }

  // 销毁资源
  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "---onDestroy---");
    // 停止播放
    if (player != null) {
      player.onDestroy();
    }
    // Cancelled here together with the handlers and the progress timer, so no queued message
    // touches views after destruction.
    mTimer.cancel();
    // 清空 HANDLER
    cutHandler.removeCallbacksAndMessages(null);
    progressHandler.removeCallbacksAndMessages(null);

    // Set before cancelling so a task already running returns after a cancel call and posts
    // nothing.
    stopVideoProgressTask = true;
    videoProgressTimer.cancel();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (player != null) {
      player.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // 处于暂停状态时恢复播放
    if (videoView.getCurrentState() == IjkVideoView.STATE_PAUSED) {
    	player.start();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

}
